#!/usr/bin/env bash
# Build step run by Maven (maven-antrun-plugin): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the class path, links the app's and the AARs' resources with
# Debian's aapt and tells Robolectric where the manifest and the resources are.
#   tools/aapt.sh main   (generate-sources)        tools/aapt.sh test   (generate-test-resources)
set -euo pipefail
T=target
unpack() { # aar, folder, classes-dir
  mkdir -p "$2" "$3"
  unzip -qo "$1" -d "$2"
  for j in "$2"/classes.jar "$2"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$3"; done
  return 0
}
if [ "$1" = test ]; then
  for aar in $T/aars-test/*.aar; do
    [ -e "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/aar-test/$(basename "$aar" .aar)" $T/test-classes
  done
  exit 0
fi

res=(-S src/main/res)
pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unpack "$aar" "$d" $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 reads no aapt2 shorthand <id name="x"/>
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
sed 's/\${packageName}/com.evrenia.app/g; s/\${applicationId}/com.evrenia.app/g' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
gen=$T/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-crunch -M $T/AndroidManifest.xml \
  -I $T/framework/framework.jar "${res[@]}" --extra-packages "$extra" -J "$gen" -F $T/resources.ap_
# The hand-written src/main/java/com/evrenia/app/R.java stays the app's R (ids pinned in public.xml).
rm -f "$gen/com/evrenia/app/R.java"
cfg=$T/test-classes/com/android/tools
mkdir -p $cfg
cat > $cfg/test_config.properties <<CFG
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evrenia.app
CFG
