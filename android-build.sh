#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AAR libraries that Maven copied to target/aars,
# puts their classes into target/classes, and builds the app's resources and the R classes of the
# app and of every library with Debian's aapt, for Robolectric to read.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r && mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=(-S ../src/main/res) packages=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -x 'META-INF/*' -d classes || [ $? -eq 11 ]
    unzip -qo "$jar" 'META-INF/*.kotlin_module' 'META-INF/services/*' -d classes 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    # This aapt reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    find "$d/res" -name '*.xml' -exec sed -i -E 's/ android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
manifest=$(realpath ../src/main/AndroidManifest.xml)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --custom-package com.lorririx.signage --extra-packages "$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)" \
  -J generated-sources/r -F resources.apk
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath resources.apk)
android_merged_manifest=$manifest
android_custom_package=com.lorririx.signage
PROPS
