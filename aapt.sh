#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, res for aapt),
# compiles src/main/res with them into the resource package Robolectric loads, and writes R.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
packages=android.support.design
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d $T/aar/$name
    # Robolectric's androidx.test AARs belong to the tests only
    if [[ $name = androidx.test.* ]]; then out=$T/test-classes; else out=$T/classes; fi
    [ -f $T/aar/$name/classes.jar ] && unzip -q -o $T/aar/$name/classes.jar -d $out -x 'META-INF/*'
    if [ -d $T/aar/$name/res ] && [ $out = $T/classes ]; then
        res+=(-S $T/aar/$name/res)
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$name/AndroidManifest.xml | head -1)
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages $packages \
    -F $T/avtools.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/avtools.ap_
android_custom_package=com.dortenia.avtools
PROPS
