#!/bin/bash
# Unpacks the support library's AARs (classes into target/classes, test-only ones into
# target/test-classes) and has aapt build R and the resource APK that Robolectric loads.
set -e
cd "$(dirname "$0")"
FRAMEWORK_RES="$1"
T=target
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/test-classes $T/generated-sources/r
RES_ARGS=""
PACKAGES=""
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ "$out" = "$T/classes" ]; then
    [ -d "$dir/res" ] && RES_ARGS="$RES_ARGS -S $dir/res"
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      PACKAGES="$PACKAGES${PACKAGES:+:}$pkg"
    fi
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  -S src/main/res $RES_ARGS --extra-packages "$PACKAGES" -J $T/generated-sources/r -F $T/app.ap_
