#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the aar libraries into the
# class path (the output folder), and makes R and the resource apk with Debian's aapt.
# Usage: android.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
classes=$out/classes gen=$out/generated-sources/r assets=$out/assets
mkdir -p "$classes" "$gen" "$assets" "$out/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$out"/aars/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt (v1) knows ids only as <item type="id">
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ -f "$root/stubs/ffmpeg" ] && cp "$root/stubs/ffmpeg" "$assets/ffmpeg"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 18 \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -A "$assets" -I "$framework" \
  -J "$gen" -F "$out/app.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$assets
android_resource_apk=$out/app.ap_
android_custom_package=com.evnotor.camera
PROPS
