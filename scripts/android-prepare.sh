#!/usr/bin/env bash
# Unpacks the AARs listed by maven-dependency-plugin (target/aars.txt): their classes go into
# target/classes, their res folders are patched for Debian's aapt v1 and packaged with ours into
# target/resources.ap_, R classes are generated, and Robolectric's test_config.properties is written.
set -euo pipefail
out=$(realpath "$1")
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars="$out/aars"
mkdir -p "$aars" "$out/classes/com/android/tools" "$out/generated-sources/r"
res_args=()
packages=org.galralix.profile
for aar in $(grep -o '/[^ ]*\.aar' "$out/aars.txt" | sort -u); do
  dir="$aars/$(basename "$aar" .aar)"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits 11 for a jar that holds only a manifest.
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects <id name=".."/> and the API 31 attribute android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" --min-sdk-version 21 --target-sdk-version 34 \
  --custom-package org.galralix.core --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=org.galralix.app
PROPS
