#!/usr/bin/env bash
# Stand-in for the game's own client build: makes a client build folder as the release tool's
# publish reads it, with a client jar compiled from the stand-in sources beside this script, a
# placeholder Java 21 runtime and a small cache bundle.
# Usage: make-client-build.sh <out-folder> [client.version] [cache.version]   (defaults 1 and 1)
set -euo pipefail

if [ $# -lt 1 ] || [ $# -gt 3 ]; then
    echo "usage: $0 <out-folder> [client.version] [cache.version]" >&2
    exit 2
fi
out=$1
client_version=${2:-1}
cache_version=${3:-1}
if ! [[ $client_version =~ ^[0-9]+$ ]]; then
    echo "client.version must be a whole number: $client_version" >&2
    exit 2
fi
if ! [[ $cache_version =~ ^[0-9]+(\.[0-9]+)*$ ]]; then
    echo "cache.version must be a number such as 3 or 3.1 (the launcher compares it as one): $cache_version" >&2
    exit 2
fi

here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
bin=""
if [ -n "${JAVA_HOME:-}" ]; then
    bin="$JAVA_HOME/bin/"
fi
release="lib-$client_version"
bundle="cache-$cache_version.zip"

mkdir -p "$out"
out=$(cd "$out" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

# Client jar and its checksum list.
rm -rf "${out:?}/$release"
mkdir -p "$out/$release" "$work/classes"
"${bin}javac" --release 17 -d "$work/classes" \
    "$here/src/net/runelite/client/RuneLite.java" \
    "$here/src/org/necrotic/client/cache/CacheInstaller.java"
"${bin}jar" cf "$out/$release/azura-client-1.0.jar" -C "$work/classes" .
(cd "$out/$release" && sha256sum -- *.jar > SHA256SUMS.txt)

# Placeholder runtime: a Windows javaw.exe for publish, a java script for Linux installs.
rm -rf "$out/runtime"
mkdir -p "$out/runtime/bin"
echo 'JAVA_VERSION="21.0.5"' > "$out/runtime/release"
echo "placeholder: not a real Windows Java runtime" > "$out/runtime/bin/javaw.exe"
cat > "$out/runtime/bin/java" <<'JAVA'
#!/bin/sh
# Stand-in for a Java 21 runtime's java binary: it only answers -version.
if [ "$1" = "-version" ]; then
    echo 'openjdk version "21.0.5" 2024-10-15' >&2
    exit 0
fi
echo "placeholder runtime: only -version is supported" >&2
exit 1
JAVA
chmod +x "$out/runtime/bin/java"

# Cache bundle with a couple of small files.
mkdir -p "$work/cache/maps"
echo "stand-in cache index for version $cache_version" > "$work/cache/main_file_cache.idx"
echo "stand-in map data" > "$work/cache/maps/region-0.dat"
rm -f "$out/$bundle"
"${bin}jar" cfM "$out/$bundle" -C "$work/cache" .
cache_sha=$(sha256sum "$out/$bundle" | cut -d' ' -f1)

cat > "$out/client-release.properties" <<PROPS
format=1
libraries=$release
client.version=$client_version
cache.bundle=$bundle
cache.version=$cache_version
cache.sha256=$cache_sha
PROPS

echo "Client build written to $out"
echo "  client-release.properties"
echo "  $release/azura-client-1.0.jar"
echo "  $release/SHA256SUMS.txt"
echo "  runtime/release, runtime/bin/javaw.exe, runtime/bin/java"
echo "  $bundle"
