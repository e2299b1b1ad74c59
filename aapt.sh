#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes, so they are
# on the compile and test class paths), then builds the resources with aapt: R classes for the app
# and each library in target/generated-sources/aapt, the resource table target/resources.ap_, and
# the file through which Robolectric finds them.
set -euo pipefail
t=target out=target/aar gen=target/generated-sources/aapt
rm -rf $out $gen
mkdir -p $out $gen $t/classes/com/android/tools
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # aapt v1 reads <item type="id"/>, not <id/>
  { grep -rl '<id name=' "$d"/res/values* || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g'
  res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.cardview.R is src/main/java/androidx/cardview/R.java, with fixed ids
  [ "$p" = androidx.cardview ] || pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $gen -F $t/resources.ap_
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.welsavio.eprescription
PROPS
