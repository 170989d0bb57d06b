#!/bin/bash
# Run by exec-maven-plugin (process-sources) after maven-dependency-plugin copied the AARs to target/dependency:
# unpacks them, puts their classes into target/classes, runs aapt (R.java + resource apk), writes Robolectric's config.
set -euo pipefail
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"; mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES="-S src/main/res"; [ -d src/main/assets ] && RES="$RES -A src/main/assets"; PKGS=""
for f in "$T"/dependency/*.aar; do
  d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  case $p in androidx.*|com.google.android.gms.*) continue;; esac   # classes only: keep their resources out of aapt
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  [ -n "$(ls -A "$d/assets" 2>/dev/null)" ] && RES="$RES -A $d/assets"
  PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $RES --extra-packages "${PKGS#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.valtedor.valtedor
P
