#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies, runs Debian's aapt over the app's and their resources
# (R classes + target/resources.ap_) and writes Robolectric's test_config.properties.
# Usage: resources.sh <KIDS_SHELL|BIZ_SHELL> <framework-res.apk> <build dir>   (run from the project root by Maven)
set -euo pipefail
build=$1 framework=$2 t=$3
top=$(pwd)
mkdir -p "$t/classes" "$t/test-libs" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S "$top/src/main/res") packages=()
for aar in "$t"/aars/*.aar "$t"/aars/*.apklib; do
    dir=${aar%.*}
    case "$aar" in *.apklib) dir=$t/aars/viewpagerindicator;; esac
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case "$(basename "$aar")" in
        androidx.*) unzip -q -o "$dir/classes.jar" -d "$t/test-libs"; continue;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
sed "s/\${app.build}/$build/" "$top/src/main/AndroidManifest.xml" > "$t/AndroidManifest.xml"
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" \
    -I "$framework" -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
# The project writes its own com.meldaro.kidsshell.Manifest.
rm -f "$t/generated-sources/r/com/meldaro/kidsshell/Manifest.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$t/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.meldaro.kidsshell
PROPS
