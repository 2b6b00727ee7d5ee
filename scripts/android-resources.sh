#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources: unzips each AAR that
# maven-dependency-plugin copied to target/aars, puts its classes on the class path
# (target/classes), makes R for the app and every library with Debian's aapt, and tells
# Robolectric where the manifest and the resources are.
set -euo pipefail

manifest=src/main/AndroidManifest.xml
aars=target/aars
gen=target/generated-sources/r
stamp=$gen/.stamp

if [ -f "$stamp" ] && [ -z "$(find pom.xml "$0" "$manifest" src/main/res -newer "$stamp" | head -n 1)" ]; then
    exit 0
fi

res_dirs=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*' 'module-info.class'
    done
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
    fi
done

rm -rf "$gen"
mkdir -p "$gen" target/test-classes/com/android/tools
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F target/resources.ap_ --extra-packages "$extra"

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/target/resources.ap_
EOF
touch "$stamp"
