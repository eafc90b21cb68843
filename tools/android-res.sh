#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt: the app's manifest, res/ and assets, with the res/ of
# every AAR in the graph; unpacks the AARs' classes into target/classes and tells Robolectric where it all is.
set -euo pipefail
APP_PKG=tv.overcast.player MANIFEST=src/main/AndroidManifest.xml RES=src/main/res ASSETS=src/main/assets
FW=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target; A=$T/aars; C=$T/classes; G=$T/generated-sources/aapt; X=$T/compat-attrs
rm -rf "$A" "$G" "$X"; mkdir -p "$A" "$G" "$X/res/values" "$C/com/android/tools"
if command -v unzip >/dev/null; then unz() { unzip -qqo "$1" -d "$2" "${@:3}" 2> >(grep -v 'not matched' >&2); }
else unz() { (cd "$2" && jar xf "$1"); }; fi   # slower fallback
res=(); pkgs=()
IFS=: read -ra aars < "$T/aars.txt" || true   # no final newline
for aar in "${aars[@]}"; do
  d="$A/$(basename "$aar" .aar)"; mkdir -p "$d"; unz "$aar" "$d" -x 'jni/*'
  if [ -f "$d/classes.jar" ]; then unz "$d/classes.jar" "$C"; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$A"/*/res/values*/*.xml
# framework attrs newer than API 29 (name:format:id)
NEW_ATTRS="lStar:float:0x01010647 enableOnBackInvokedCallback:boolean:0x0101066c"
echo '<manifest package="android"/>' > "$X/AndroidManifest.xml"
{ echo '<resources>'; for a in $NEW_ATTRS; do IFS=: read -r n f i <<< "$a"
  echo "<attr name=\"$n\" format=\"$f\"/><public type=\"attr\" name=\"$n\" id=\"$i\"/>"; done
  echo '</resources>'; } > "$X/res/values/attrs.xml"
aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -F "$X.apk"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$RES" "${res[@]}" -A "$ASSETS" \
  -I "$FW" -I "$X.apk" -F "$T/resources.ap_" -J "$G" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  2> >(grep -v -e 'ResourceType W' -e 'Package not found for resource #0101' >&2)
rm "$G/${APP_PKG//.//}/R.java"   # hand-written R stays
javac -nowarn -d "$C" $(find "$G" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/$MANIFEST" "$T/resources.ap_" "$APP_PKG" > "$C/com/android/tools/test_config.properties"
