#!/usr/bin/env bash
# Packages the manifest, the app's res/ and assets/ and every library's res/ with Debian's aapt
# (v1) into target/resources.ap_, the resource file Robolectric reads, and writes the R classes of
# the libraries. The committed R.java files (com.gallenex.app, androidx.navigation.common) win:
# their ids are pinned by res/values/public.xml and checked here against the packaged table.
set -euo pipefail
main=$1 aars=$2 target=$3
framework=/usr/share/android-framework-res/framework-res.apk
rdir="$target/generated-sources/r"
work="$target/aapt"
rm -rf "$rdir" "$work" && mkdir -p "$rdir" "$work"

# Framework attributes (and flags) newer than API 29 that the manifest and libraries use, declared at their real ids in a
# second tiny "android" package.
mkdir -p "$work/android-extra/res/values"
cat > "$work/android-extra/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/android-extra/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="dataExtractionRules" format="reference"/>
  <attr name="lStar" format="float"/>
  <attr name="foregroundServiceType"><flag name="dataSync" value="0x01"/><flag name="mediaPlayback" value="0x02"/><flag name="phoneCall" value="0x04"/><flag name="location" value="0x08"/><flag name="connectedDevice" value="0x10"/><flag name="mediaProjection" value="0x20"/><flag name="camera" value="0x40"/><flag name="microphone" value="0x80"/></attr>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$work/android-extra/AndroidManifest.xml" -S "$work/android-extra/res" \
  -F "$work/android-extra.apk"

res_args=(-S "$main/res")
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$main/assets" ] && asset_args=(-A "$main/assets")

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$work/android-extra.apk" -I "$framework" \
  --custom-package com.gallenex.app --extra-packages "$extra" \
  -J "$rdir" -F "$target/resources.ap_"

# Every id of a committed R.java must hold in the packaged table; then the committed file wins.
ids() { awk '/static final class/ {c=$5} /public static int [A-Za-z_0-9]+ *= *0x/ {gsub(/[ ;]/,""); sub(/publicstaticint/,""); print c"."$0}' "$1" | sort; }
for committed in com/gallenex/app/R.java androidx/navigation/common/R.java; do
  generated="$rdir/$committed"
  missing=$(comm -23 <(ids "$main/java/$committed") <(ids "$generated"))
  if [ -n "$missing" ]; then
    echo "Packaged ids differ from the committed $committed:" >&2
    echo "$missing" >&2
    exit 1
  fi
  rm "$generated"
done

# Robolectric reads the packaged resources and the manifest through this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.gallenex.app
PROPS
