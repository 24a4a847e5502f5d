#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the support library aars (their classes into
# target/classes, the test aars' into target/test-classes), runs Debian's aapt for the app's and the
# libraries' R classes and the resource apk, and writes the config Robolectric reads it from.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
t=$root/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
rm -rf "$t/aars/unpacked"

res=()
packages=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  dir=$t/aars/unpacked/$(basename "$aar" .aar)
  python3 -m zipfile -e "$aar" "$dir"
  case "$aar" in
    */main/*) classes=$t/classes
              if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
              packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
    *) classes=$t/test-classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then python3 -m zipfile -e "$dir/classes.jar" "$classes"; fi
done

aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.teltabex.bts.ringtones
PROPS
