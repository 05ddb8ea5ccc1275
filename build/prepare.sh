#!/usr/bin/env bash
# Called by the poms, in the module's folder.
#   libs: unpacks the AARs that Maven copied to target/aar: classes.jar and libs/*.jar into target/classes,
#         res/ into target/aar-x/<name>/res, rewritten where aapt v1 does not read the newer forms.
#   app:  unpacks the tests' AARs into target/test-classes; Debian's aapt links src/main/res with the
#         libraries' resources against framework-res.apk: R (the app's and each library's) into
#         target/generated-sources/r, the linked resources into target/resources.ap_, and the
#         test_config.properties through which Robolectric finds them.
set -euo pipefail
T=target
unpack() { # aar-dir class-dest
  for aar in "$T"/aar/*.aar; do
    n=$(basename "$aar" .aar); d="$T/aar-x/$n"
    rm -rf "$d"; mkdir -p "$d" "$2"; unzip -qq -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d "$2" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 2>/dev/null
    done
    # Newer forms that aapt v1 does not read: <id name=…/> (it knows <item type="id">), a format given
    # again to a framework attribute, and @id/ references to ids that no file declares with @+id/.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
    fi
  done
}
stamp="$T/aar-x/.done"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar" -name '*.aar' -newer "$stamp")" ]; then
  if [ "$1" = libs ]; then unpack "$T/aar" "$T/classes"; else unpack "$T/aar" "$T/test-classes"; fi
  touch "$stamp"
fi
[ "$1" = libs ] && exit 0

repo=$(cd ../.. && pwd)
res=(-S "$repo/src/main/res")
pkgs=()
for d in ../android-libs/"$T"/aar-x/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f --auto-add-overlay -m -J "$T/generated-sources/r" -M "$repo/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$repo/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.lorrerel.app
PROPS
