#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# 1. unpacks each AAR's classes (and libs/*.jar) into target/classes (test AARs: target/test-classes);
# 2. packages src/main/res with every AAR's res and the manifest into target/android/resources.ap_
#    with Debian's aapt, for Robolectric, and writes the library R classes to target/android/gen.
#    The app's own R.java stays the hand-written one (res/values/public.xml keeps its ids).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out"
mkdir -p "$out/aar" "$out/res" "$out/gen" target/classes target/test-classes

unpack() { # $1 folder of AARs, $2 classes folder
  for aar in "$1"/*.aar; do
    local name dir
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    rm -f "$2/module-info.class"
    [ "$2" = target/classes ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      cp -r "$dir/res" "$out/res/$name"
      # aapt v1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31).
      find "$out/res/$name" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's# android:lStar="[^"]*"##g' -e '/name="android:lStar"/d' {} +
      packages="${packages:+$packages:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  done
}
packages=""
unpack target/aar/main target/classes
unpack target/aar/test target/test-classes

# Attributes newer than framework-res.apk (API 29) are left out of the copy that aapt compiles.
sed -e 's# android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"

res_args=(-S src/main/res)
for dir in "$out"/res/*; do res_args+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$out/gen" --extra-packages "$packages" -F "$out/resources.ap_"
rm -f "$out/gen/com/lanrator/companion/R.java"
