#!/usr/bin/env bash
# Builds the stand-in for the native checking core (libCheckCore.so) from checkcore.cpp into
# native/<linux-x64|linux-arm64>/ under the repository root, where core/NativeFolders looks.
# Needs g++, Debian's header-only nlohmann-json3-dev and zlib1g-dev (to unzip .docx manuscripts), which it
# installs when missing.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"

case "$(uname -m)" in
    x86_64 | amd64) arch=x64 ;;
    aarch64 | arm64) arch=arm64 ;;
    *) echo "unsupported machine: $(uname -m)" >&2; exit 1 ;;
esac

if [ ! -f /usr/include/nlohmann/json.hpp ]; then
    apt-get update -qq && apt-get install -y -qq nlohmann-json3-dev >/dev/null
fi
if [ ! -f /usr/include/zlib.h ]; then
    apt-get update -qq && apt-get install -y -qq zlib1g-dev >/dev/null
fi

out="$root/native/linux-$arch"
mkdir -p "$out"
g++ -std=c++17 -O2 -fPIC -shared -fvisibility=hidden -Wall -Wextra -o "$out/libCheckCore.so" "$here/checkcore.cpp" -lz
echo "$out/libCheckCore.so"
