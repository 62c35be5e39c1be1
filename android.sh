#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes in target/classes, and has aapt make R for the app and every library
# package, the resources file, and Robolectric's test_config.properties.
# Usage: bash android.sh FRAMEWORK_RES_APK
set -eu
cd "$(dirname "$0")"
root=$PWD
t=$root/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=()
packages=()
for f in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$1" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=obrevex.hvddeveloper.panoramacropforinstagram
EOF
