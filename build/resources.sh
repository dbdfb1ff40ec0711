#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources): compiles
# src/main/res with the unpacked AARs' res through Debian's aapt v1, writes the R classes and the
# resource package that Robolectric loads, and puts the AARs' classes into target/classes.
set -eu
cd "$(dirname "$0")/.."
T=$PWD/target; A=$T/aars; W=$T/aapt; G=$T/generated-sources/aapt
FW=/usr/share/android-framework-res/framework-res.apk
ALL=$(find "${1:-$HOME/.m2/repository}/org/robolectric/android-all" -name 'android-all-15-robolectric-14663667-2.jar' | head -1)
rm -rf "$W" "$G" "$A.x"; mkdir -p "$W/libs" "$W/ids/values" "$W/pub/values" "$W/ext/res/values" "$G" "$T/classes"

for f in "$A"/*.aar; do mkdir -p "$A.x/$(basename "$f" .aar)"; unzip -qo "$f" -d "$A.x/$(basename "$f" .aar)"; done
A=$A.x
# AAR classes (with META-INF/*.kotlin_module, which kotlinc needs) and the library res, fixed up
# for aapt v1. Material, navigation and appcompat go first, core last.
libs=(); pkgs=()
for d in $(ls -d "$A"/* | awk '/material|navigation/{print 0, $0; next} /appcompat/{print 1, $0; next} /\/core$/{print 3, $0; next} {print 2, $0}' | sort | cut -d' ' -f2); do
  n=$(basename "$d")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" = androidx.navigation.common ] || pkgs+=("$p")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$W/libs/$n"; libs+=(-S "$W/libs/$n")
  fi
done
find "$W/libs" -path '*/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +

# A small resource package named android for the framework entries newer than API 29 that the
# libraries name, pinned to their SDK 35 ids.
javap -cp "$ALL" -constants 'android.R$attr' 'android.R$color' > "$W/sdk.txt"
{ echo '<resources>'
  for a in $(grep -rhoE 'android:attr/lStar|android:lStar' "$W/libs" | sed 's/.*[:/]//' | sort -u); do
    id=$(grep -E " $a = " "$W/sdk.txt" | head -1 | sed 's/.*= \([0-9]*\);/\1/')
    printf '<attr name="%s" format="float"/><public type="attr" name="%s" id="0x%08x"/>\n' "$a" "$a" "$id"
  done
  for c in $(grep -rhoE '@android:color/system_[a-z0-9_]+' "$W/libs" | sed 's#.*/##' | sort -u); do
    id=$(grep -E " $c = " "$W/sdk.txt" | head -1 | sed 's/.*= \([0-9]*\);/\1/')
    printf '<color name="%s">#ff808080</color><public type="color" name="%s" id="0x%08x"/>\n' "$c" "$c" "$id"
  done
  echo '</resources>'; } > "$W/ext/res/values/values.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/ext/AndroidManifest.xml"
aapt package -f -x -M "$W/ext/AndroidManifest.xml" -S "$W/ext/res" -F "$W/android-ext.apk" 2>&1 | grep -v 'entry count inconsistent' || true

# aapt v1 cannot resolve an @id before its @+id: declare every @+id once.
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$W/libs" | sed 's#@+id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > "$W/ids/values/ids.xml"

res=(-S src/main/res "${libs[@]}" -S "$W/ids")
inc=(-I "$W/android-ext.apk" -I "$FW")
# First pass: learn the resource types. Second pass: the committed androidx.navigation.common.R
# keeps its attr ids, so those attrs are pinned to type 0x04 and one entry of each other type to
# 0x05, 0x06, ... (aapt v1 wants attr first).
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${inc[@]}" -F "$W/first.ap_"
{ echo '<resources>'
  sed -n 's/.*int \([A-Za-z]*\) = \([0-9]*\);/\1 \2/p' src/main/java/androidx/navigation/common/R.java | while read -r n v; do
    [ "$v" -gt 2130968576 ] && printf '<public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$v"
  done
  # TitleSeparator reads its styleable by index (0 the bar flag, 1 the title): left_bar goes first.
  echo '<public type="attr" name="left_bar" id="0x7f040000"/>'
  aapt dump resources "$W/first.ap_" > "$W/first.txt"; i=5
  for t in $(cat "$W/first.txt" | sed -n 's/.*spec resource 0x7f[0-9a-f]\{6\} [^:]*:\([a-z]*\)\/.*/\1/p' | awk '!s[$0]++' | grep -vx attr); do
    e=$(sed -n "s/.*spec resource 0x7f[0-9a-f]\{6\} [^:]*:$t\/\([^:]*\):.*/\1/p" "$W/first.txt" | head -1)
    printf '<public type="%s" name="%s" id="0x7f%02x0000"/>\n' "$t" "$e" "$i"; i=$((i + 1))
  done
  echo '</resources>'; } > "$W/pub/values/public.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$W/pub" "${res[@]}" "${inc[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$G" -F "$T/resources.ap_"
find "$G" -name R.java -exec sed -i '/^ *\/\*\*/,/\*\//d' {} +

# Robolectric reads its resources and manifest from here.
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=chemical.applications.pressures.vapour\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
