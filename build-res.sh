#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# copied every AAR into <target>/aar/.
# usage: build-res.sh <project.build.directory> <package of R>
set -euo pipefail
T=$1; PKG=$2
B=$(cd "$(dirname "$0")" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
MAN=$B/src/main/AndroidManifest.xml
GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S "$B/src/main/res"); assets=(); pkgs=()
if [ -d "$B/src/main/assets" ]; then assets+=(-A "$B/src/main/assets"); fi
for a in "$T"/aar/*.aar; do
  d=${a%.aar}/; rm -rf "$d"; unzip -qo "$a" -d "$d"
  # AAR classes -> target/classes (already on javac's and surefire's classpath)
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d"res ]; then
    # aapt2-only shorthand <id name="x"/> -> aapt1 <item type="id" name="x"/>
    find "$d"res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "${d}res")
  fi
  if [ -d "$d"assets ]; then assets+=(-A "${d}assets"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$PKG" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay \
  -M "$MAN" -I "$FW" "${res[@]}" "${assets[@]}" \
  -J "$GEN" --custom-package "$PKG" --extra-packages "$extra" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOC
android_merged_manifest=$MAN
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOC
