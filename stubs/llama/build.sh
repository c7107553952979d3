#!/bin/sh
# Builds the bradania_llama stand-in (bradania_llama.c beside this script) into
# native/<linux-x64|linux-arm64>/libbradania_llama.so under the repository root, where NativeFolders looks.
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
case "$(uname -m)" in
    x86_64 | amd64) platform=linux-x64 ;;
    aarch64 | arm64) platform=linux-arm64 ;;
    *) echo "build.sh: no platform folder for $(uname -m)" >&2; exit 1 ;;
esac
mkdir -p "$root/native/$platform"
gcc -std=c11 -D_GNU_SOURCE -O2 -Wall -Wextra -shared -fPIC \
    -o "$root/native/$platform/libbradania_llama.so" "$here/bradania_llama.c"
echo "built $root/native/$platform/libbradania_llama.so"
