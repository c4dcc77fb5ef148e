#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs and jars in target/libs where javac and
# surefire see them, and has aapt write every R.java and the resource package with the assets
# (target/app.apk) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
out=$PWD/target
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
mkdir -p $out/aar $out/classes/com/android/tools $out/generated-sources/r $out/lstar/res/values
for lib in $out/libs/*; do
  if [[ $lib != *.aar ]]; then
    unzip -qo "$lib" -d $out/classes
    continue
  fi
  dir=$out/aar/$(basename "$lib" .aar)
  rm -rf "$dir"
  unzip -qo "$lib" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $out/classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then
    # aapt 10 does not read the <id name="x"/> shorthand.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done
rm -rf $out/classes/META-INF

# Some AARs use android:lStar, which Debian's framework-res lacks: a package holding only that
# attribute, at its real id, stands in for it.
echo '<manifest package="android"/>' > $out/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $out/lstar/res/values/public.xml
aapt package -f -x -M $out/lstar/AndroidManifest.xml -S $out/lstar/res -F $out/lstar.apk

rm -rf $out/assets
mkdir -p $out/assets
cp -r $cap/assets/. src/main/assets/. $out/assets/
cp node_modules/@capacitor/core/dist/capacitor.js $out/assets/public/
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I $out/lstar.apk -I /usr/share/android-framework-res/framework-res.apk -A $out/assets \
  -J $out/generated-sources/r -F $out/app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  $out/app.apk $PWD/src/main/AndroidManifest.xml com.ixvatra.translatorfloat \
  > $out/classes/com/android/tools/test_config.properties
