#!/usr/bin/env bash
# Developer check: makes R in a private folder and compiles the whole tree there, printing javac's errors.
# Safe to run while Maven or another check runs. Usage: bash tools/check.sh
set -uo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
cd "$base"
[ -f target/classpath.txt ] || { echo "run mvn once first"; exit 2; }
bash tools/android-resources.sh "$tmp" || echo "aapt failed: compiling without R"
mkdir -p "$tmp/generated-sources/r"
find src/main/java "$tmp/generated-sources/r" -name '*.java' > "$tmp/files"
mkdir -p "$tmp/out"
javac -nowarn -Xmaxerrs 2000 -encoding UTF-8 -proc:none -d "$tmp/out" \
    -cp "target/aar-classes:$(cat target/classpath.txt)" @"$tmp/files" 2>&1 | grep -v '^Note:'
echo "check done"
