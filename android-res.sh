#!/bin/bash
# Run by the build (maven-antrun-plugin): unpacks the AARs that maven-dependency-plugin copied,
# their classes onto the class path (androidx.test's onto the tests' alone), and links the app's
# res with theirs by aapt into R and target/app.apk, the resource apk that Robolectric loads.
set -e
cd target
res=()
for aar in $(find aar -name '*.aar'); do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    classes=classes
    case $aar in aar/androidx/test/*) classes=test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.apk
