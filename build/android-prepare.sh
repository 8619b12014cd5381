#!/usr/bin/env bash
# Runs at generate-sources (exec-maven-plugin). Maven puts no AAR on a class path, so each AAR
# that copy-dependencies left in target/aar is unpacked, its classes.jar (and libs/*.jar) go into
# target/classes, and Debian's aapt links the app's res/, stubs/res and every AAR's res/ into
# target/resources.ap_, writing R for the app and for each library package. Robolectric finds
# the result through com/android/tools/test_config.properties on the test class path.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
aars="$target/aar"
gen="$target/generated-sources/r"
classes="$target/classes"
mkdir -p "$gen" "$classes" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res" -S "$base/stubs/res")
packages=com.kk.android.lockpattern
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # unzip exits 11 when a jar has no META-INF to leave out
      [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done

"${AAPT:-aapt}" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}" \
  -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.inno.imagelockerpro
PROPS
