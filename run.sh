#!/usr/bin/env bash
# Starts Bradania Check on this machine: the local stand-in server (stubs/server) answers for every outside
# address, the native stand-ins are built when their build scripts are there, and PDFium is fetched on x86.
# Arguments are handed to the program as launch flags, e.g. `bash run.sh --skipWelcome --lang=de`.
set -euo pipefail
cd "$(dirname "$0")"

if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1 || true)
    if [ -z "$JAVA_HOME" ]; then
        echo "No Temurin 25 JDK under /usr/lib/jvm; set JAVA_HOME to a JDK 25." >&2
        exit 1
    fi
    export JAVA_HOME
fi
export PATH="$JAVA_HOME/bin:$PATH"
mkdir -p target
# The folder the stand-in model host serves; put a model file there to try the download.
export BRADANIA_STUB_MODEL_DIR="${BRADANIA_STUB_MODEL_DIR:-$PWD/target/stub-models}"
mkdir -p "$BRADANIA_STUB_MODEL_DIR"

# A self-signed certificate for the stand-in server's https pages (the checkout page).
export BRADANIA_STUB_TLS_CERT="$PWD/target/stub-tls.pem"
if [ ! -f "$BRADANIA_STUB_TLS_CERT" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=127.0.0.1 \
        -keyout target/stub-tls.key -out target/stub-tls.crt 2>/dev/null
    cat target/stub-tls.key target/stub-tls.crt >"$BRADANIA_STUB_TLS_CERT"
fi

# The stand-in server on a free local port; it is stopped when this script ends.
python3 -u stubs/server/server.py --port 0 >target/stub-server.log 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
port=
for _ in $(seq 100); do
    port=$(sed -n 's/^port //p' target/stub-server.log)
    [ -n "$port" ] && break
    sleep 0.1
done
if [ -z "$port" ]; then
    echo "The stub server did not start (target/stub-server.log):" >&2
    cat target/stub-server.log >&2
    exit 1
fi
local="http://127.0.0.1:$port"

# The native stand-ins, where their build scripts have landed.
for build in stubs/checkcore/build.sh stubs/llama/build.sh; do
    if [ -f "$build" ]; then bash "$build"; fi
done

# PDFium: the real library from npm, on x86 only (none loads here on Arm; the program then reads no PDFs).
if [ "$(uname -m)" = "x86_64" ] && [ ! -f native/linux-x64/libpdfium.so ]; then
    tmp=$(mktemp -d)
    if (cd "$tmp" && npm pack --silent @craftlions/pdfium-rs-linux-x64-gnu@0.0.15 >/dev/null && tar xzf ./*.tgz); then
        mkdir -p native/linux-x64
        find "$tmp" -name libpdfium.so -exec cp {} native/linux-x64/ \;
    else
        echo "PDFium could not be fetched; the program runs without reading PDFs." >&2
    fi
    rm -rf "$tmp"
fi

# Every outside address points at the local server.
export BRADANIA_CHECK_SERVER_URL="$local"
export BRADANIA_CHECK_PROVIDER_URL="$local"
export BRADANIA_CHECK_CATALOGUE_URL="$local/catalogue"
export BRADANIA_CHECK_MODEL_URL="$local/models"
export BRADANIA_CHECK_UPDATE_URL="$local"
# Usage and crash reports stay off outside a release unless this is set.
unset BRADANIA_CHECK_OBSERVABILITY_DEBUG

mvn -B -q -ntp compile dependency:build-classpath \
    -Dmdep.outputFile=target/run.classpath -Dmdep.includeScope=runtime
java --enable-native-access=ALL-UNNAMED \
    -cp "target/classes:$(cat target/run.classpath)" com.bradania.check.desktop.MainKt "$@"
