#!/usr/bin/env bash
# Unpacks the classes.jar of each AAR that Maven copied under target/aar (main/ for the app's,
# all/ with the test-only ones too) into target/classes or target/test-classes, keeping the
# Kotlin module files that top-level functions need.
set -euo pipefail
cd "$(dirname "$0")/.."
aar=target/aar
mkdir -p target/classes target/test-classes

for f in $aar/all/*.aar; do
  name=$(basename "$f" .aar) out=$aar/unpacked/$(basename "$f" .aar)
  rm -rf "$out" && mkdir -p "$out"
  unzip -q -o "$f" -d "$out"
  dest=target/test-classes
  [ -f "$aar/main/$name.aar" ] && dest=target/classes
  if [ -f "$out/classes.jar" ]; then
    unzip -q -o "$out/classes.jar" -d "$dest"
  fi
done
