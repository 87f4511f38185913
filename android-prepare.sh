#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: puts the classes of the AARs that Maven copied
# to target/aar/{main,test} on the class path, and links the AARs', Capacitor's and the app's
# resources with Debian's aapt2 into R classes and target/app.apk, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar/x" "$T/aar/flat" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/aar/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=com.getcapacitor.android flats=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  x=$T/aar/x/$(basename "$aar" .aar) out=$T/classes
  [[ $aar == */test/* ]] && out=$T/test-classes
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ -s "$x/R.txt" ]; then
    # androidx.core's android:lStar is newer than Debian's framework: a local float attr stands in.
    v=$x/res/values/values.xml
    [ ! -f "$v" ] || sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$v"
    [ ! -d "$x/res" ] || { aapt2 compile --dir "$x/res" -o "$x.zip"; flats+=(-R "$x.zip"); }
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  fi
done
aapt2 compile --dir "$CAP/res" -o "$T/aar/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/aar/flat/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${flats[@]}" -R "$T/aar/flat/capacitor.zip" -R "$T/aar/flat/app.zip" \
  -A "$CAP/assets" -o "$T/app.apk" --java "$T/generated-sources/r" --extra-packages "$pkgs"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$CAP/assets
android_custom_package=com.obmevex.shoppulse
PROPS
