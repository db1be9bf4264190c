#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android libraries that the dependency
# plugin copied to target/libs, puts their classes on the class path (target/classes), and links
# the app's resources with theirs through Debian's aapt, giving R (app and library packages), the
# resource package that Robolectric loads, and Robolectric's test_config.properties.
# Usage: tools/prepare-android.sh <framework-res.apk> [build directory, default target]
set -euo pipefail
frameworkRes=$1
target=${2:-target}
mkdir -p "$target/classes" "$target/aar" "$target/assets" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"

resArgs=(-S src/main/res)
packages=()
for lib in "$target"/libs/*; do
  name=$(basename "$lib"); name=${name%.*}
  case "$lib" in
    *.jar) unzip -qo "$lib" -d "$target/classes" ;;
    *.aar)
      dir="$target/aar/$name"
      rm -rf "$dir"; unzip -qo "$lib" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
      [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
      if [ -d "$dir/res" ]; then
        resArgs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi ;;
  esac
done

# aapt 1 mends of the library copies: an android: attribute that a declare-styleable re-declares
# with a format, and ids that material's layouts name before they are defined.
values="$target/aar/constraintlayout/res/values/values.xml"
sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' "$values"
grep -rl -E '@id/material_(clock_period_am_button|timepicker_ok_button)' "$target/aar/material/res" \
  | xargs -r sed -i -E 's#@id/material_(clock_period_am_button|timepicker_ok_button)#@+id/material_\1#g'

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${resArgs[@]}" -A "$target/assets" \
  -I "$frameworkRes" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

target=$(cd "$target" && pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.galsatro.callerid
PROPS
