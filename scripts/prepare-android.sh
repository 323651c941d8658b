#!/bin/sh
# Run by the build (generate-sources). Unpacks the AARs that Maven copied to target/aars, puts
# their classes into target/classes (so they are on the compile and test class path) and runs
# Debian's aapt over the app's and the libraries' resources. aapt writes R for the app and for
# each library package, and target/resources.ap_, the resource package Robolectric loads.
set -e
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar $out/classes $out/generated-sources/r
res=""
packages=""
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $out/classes
    fi
    if [ -d "$dir/res" ]; then
        res="$res -S $dir/res"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay -J $out/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F $out/resources.ap_ --extra-packages "${packages#:}"
