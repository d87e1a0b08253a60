#!/bin/bash
# Android build steps Maven lacks (run by exec-maven-plugin in generate-sources, after the AARs are
# copied to target/aars/{compile,provided,test}): unpacks each AAR's classes onto the class path,
# compiles the app's and the libraries' resources with Debian's aapt into target/android/resources.ap_,
# compiles the libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
A=$T/android
mkdir -p "$A/aar" "$T/classes" "$T/test-classes/com/android/tools"

res=(); pkgs=()
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  out=$T/classes; [[ $scope == test ]] && out=$T/test-classes
  d=$A/aar/$(basename "$aar" .aar)
  if [[ ! -d $d ]]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [[ -f $j ]] && unzip -qo "$j" -d "$out"
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    # aapt1 and the API-29 framework-res cannot read some newer forms: patch the copy.
    if [[ -d $d/res ]]; then
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
  fi
  if [[ -d $d/res && -n $(ls -A "$d/res") && -s $d/R.txt ]]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done

# The manifest for aapt loses the attributes newer than API 29.
sed -E 's/android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//' \
  src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
rm -rf "$A/gen" && mkdir -p "$A/gen" "$A/assets"
aapt package -f -m --auto-add-overlay -M "$A/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$A/gen" -F "$A/resources.ap_"
rm "$A/gen/vn/fenverio/camai/R.java"   # the committed R.java stays
# ColorStateListItem_android_lStar went with the dropped lStar lines; ResourcesCompat still reads it.
find "$A/gen" -name R.java -exec sed -i -E \
  's/(public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\3;/' {} +
javac -nowarn -d "$T/classes" $(find "$A/gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_merged_assets=$A/assets
android_custom_package=vn.fenverio.camai
PROPS
