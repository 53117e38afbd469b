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
  # Debian's aapt reads no <id> tag: the same id as an item.
  # Nor does it know attributes newer than its API 29 framework-res.apk (android:lStar).
  [ -f "$out/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g; /android:lStar/d' "$out/res/values/values.xml"
  dest=target/test-classes
  [ -f "$aar/main/$name.aar" ] && dest=target/classes
  if [ -f "$out/classes.jar" ]; then
    unzip -q -o "$out/classes.jar" -d "$dest"
  fi
done

# Links the app's res with each AAR's res by Debian's aapt into target/resources.ap_, and writes R
# for every AAR package (their classes use them); the app's own R.java is the committed one.
res=() packages=()
for dir in $aar/unpacked/*; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
done
gen=target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen" target/aapt
# framework-res.apk is API 29, older than dataExtractionRules (API 31): aapt gets the manifest
# without it, and Robolectric reads the full src/main/AndroidManifest.xml.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > target/aapt/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-version-vectors -M target/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -m -J "$gen"
rm -f "$gen/dev/fenbetra/emotion/R.java"
