#!/bin/bash
# Android side of the Maven build (generate-sources): unpacks the classes of the AAR libraries into the build's class
# folders (as an APK bundles them; test-only AARs into test-classes), then links the app's resources and the AARs'
# resources with Debian's aapt against framework-res.apk into R.java for every package and the resource apk that
# Robolectric reads (found through com/android/tools/test_config.properties on the test class path).
set -e
target=$1
base=$(pwd)
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$target/aar-x" "$target/generated-sources/r" "$target/assets"
mkdir -p "$target/aar-x" "$target/assets" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
res_dirs=()
packages=()
for scope in main test; do
  [ "$scope" = main ] && classes="$target/classes" || classes="$target/test-classes"
  for aar in "$target"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    dir="$target/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$scope" = main ] && [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
# Resources of the stand-ins under stubs/ (stubs/res/<package>/): linked as library packages of their own.
for dir in "$base"/stubs/res/*/; do
  [ -d "$dir" ] || continue
  res_dirs+=(-S "$dir")
  packages+=("$(basename "$dir")")
done
# The app's assets and the AARs' assets, merged as an APK holds them.
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_dirs[@]}" -A "$target/assets" ${extra:+--extra-packages "$extra"} \
  -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.selnovio.fiberizer
PROPS
