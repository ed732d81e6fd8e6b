#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (androidx.test ones on the test class path), and makes R and the resource apk with Debian's aapt.
set -euo pipefail
base=$1; t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); pk=()
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  rm -rf "$d"; unzip -q -o "$a" -d "$d"
  case $n in androidx.test.*) out=$t/test-classes;; *) out=$t/classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # unzip exits 11 when a jar has no META-INF to leave out
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  case $n in androidx.test.*) continue;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pk+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --custom-package my.ajax.com \
  --extra-packages "$(printf '%s\n' "${pk[@]}" | sort -u | paste -sd:)"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=my.ajax.com
CFG
