#!/usr/bin/env bash
# Puts the Android libraries (AARs copied by maven-dependency-plugin) on the class path, compiles the
# app's resources with theirs through Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/r-src"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x" "$T/r-src" "$T/assets"
res_args=() packages=()
for kind in main test; do
  out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
  for aar in "$T/aar/$kind"/*.aar; do
    d="$T/aar/x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$kind" = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 knows no <id name=> shorthand; framework-res.apk (API 29) lacks lStar and v31 attributes.
      rm -rf "$d"/res/values-v31
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      res_args+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/r-src" --extra-packages "$extra"
# The app's own R stays src/main/java/space/talnobex/invest/R.java; public.xml pins its ids.
rm -f "$T/r-src/space/talnobex/invest/R.java"
find "$T/r-src" -name R.java > "$T/r-src/files.txt"
javac -nowarn -d "$T/classes" @"$T/r-src/files.txt"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=space.talnobex.invest
PROPS
