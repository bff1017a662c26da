#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin) in target/: unpacks the AARs that maven-dependency-plugin copied
# to target/aar, puts their classes on the class paths, makes R and the resource APK with Debian's aapt,
# and tells Robolectric where the manifest and the resources are.
# Usage: build-android.sh PROJECT_DIR FRAMEWORK_RES_APK
set -eu
base=$1 framework=$2
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=()
for aar in $(ls aar/*/*.aar | sort); do
    dir=${aar%.aar}; scope=${aar#aar/}; scope=${scope%%/*}
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    out=classes; [ "$scope" = test ] && out=test-classes
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'; fi
    if [ "$scope" != test ] && [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -J generated-sources/r -F resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.constraint
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" \
    > test-classes/com/android/tools/test_config.properties
