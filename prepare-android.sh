#!/bin/bash
# Unpacks the AAR dependencies that Maven copied to target/aar-files: their classes go into
# target/classes, their resources are compiled with the app's manifest by Debian's aapt into
# target/resources.ap_ (read by Robolectric) and R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes
for f in target/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  unzip -q -o "$f" -d "target/aar/$n"
  if [ -s "target/aar/$n/classes.jar" ]; then unzip -q -o "target/aar/$n/classes.jar" -d target/classes || [ $? = 1 ]; fi
done
# aapt 1 knows neither <id> tags nor android:lStar (API 31)
sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' target/aar/*/res/values/values.xml
res=(); pkgs=""
for d in target/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m -S src/main/res --auto-add-overlay --non-constant-id -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -F target/resources.ap_
