#!/usr/bin/env bash
# Runs from Maven's generate-sources phase, after the androidx AARs are copied to target/aars.
# Maven puts no AAR on a class path: each is unpacked, its classes.jar opened into target/classes
# (androidx.test's monitor and espresso-idling-resource, which Robolectric brings, into
# target/test-classes). Then one run of Debian's aapt over src/main/res and every AAR's res makes
# all R classes (the app's, the library's and each AAR package's) and the resource APK that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res=()
packages=obverix.CashDrawerTriggerLibrary
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  case $name in
    monitor-*|espresso-idling-resource-*) out=$t/test-classes ;;
    *) out=$t/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <item type="id" name="x"/>, not the <id name="x"/> shorthand.
    find "$dir/res" -name '*.xml' -path '*values*' -exec \
      sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -J "$t/generated-sources/r" \
  -F "$t/resources.ap_"
