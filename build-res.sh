#!/usr/bin/env bash
# Unpacks the aars (classes into target/classes, test-only ones into target/test-classes), then runs Debian's aapt on the app's and the
# libraries' res/ to generate R and the packaged resources Robolectric loads.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r $t/classes/com/android/tools
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $t/classes
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# aars only the tests use (Robolectric's androidx.test) go onto the test classpath
mkdir -p $t/test-classes
for aar in $t/test-aars/*.aar; do
  if [ ! -f "$t/aars/$(basename "$aar")" ]; then
    unzip -qo "$aar" classes.jar -d $t/test-aars/x && unzip -qo $t/test-aars/x/classes.jar -x 'META-INF/*' -d $t/test-classes
  fi
done
extra=$(IFS=:; echo "com.zalrivel.topviewer.google:${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.zalrivel.topviewer \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# the project keeps its own copy of the google package's Manifest class
rm -f $t/generated-sources/r/com/zalrivel/topviewer/google/Manifest.java
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zalrivel.topviewer
PROPS
