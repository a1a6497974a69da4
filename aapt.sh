#!/bin/bash
# Unpacks the support libraries' AARs, puts their classes on the class path and compiles res/ with
# their resources into R classes and the resource package that Robolectric loads.
# Argument: the build directory (default target).
set -e
cd "$(dirname "$0")"
t=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
res="" pkgs=""
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  mkdir -p "$d" "$t/classes"
  (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "${pkgs#:}"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.obbevik.taylorswift
P
