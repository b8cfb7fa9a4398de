#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that copy-dependencies put under target/aar,
# puts their classes on the class path (target/classes, test AARs: target/test-classes) and makes R
# for the app and every library package with aapt.
set -euo pipefail
T=target
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $T/aar/unpacked $T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=(); pkgs=()
for kind in main test; do
  [ $kind = main ] && out=$T/classes || out=$T/test-classes
  for a in $(find $T/aar/$kind -name '*.aar' 2>/dev/null | sort); do
    d=$T/aar/unpacked/$kind/$(basename $a .aar)
    mkdir -p $d && unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
      if [ -f $j ]; then unzip -qo $j -d $out -x 'META-INF/*'; fi
    done
    if [ $kind = main ]; then
      if [ -d $d/res ]; then res+=(-S $d/res); fi
      pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$FRAMEWORK_RES" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
