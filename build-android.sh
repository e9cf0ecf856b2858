#!/usr/bin/env bash
# Called by the Maven build (generate-sources) in target/: Maven puts no AAR on a class path, so each
# AAR's classes.jar is unzipped into the classes folders (test-scoped AARs into test-classes), and
# their resources go beside the app's into R and the resource package, as an Android build merges
# them. Debian's aapt knows no <id> tag and no attribute newer than API 29.
# Usage: build-android.sh PROJECT_DIR FRAMEWORK_RES_APK
set -e
src=$1/src/main
rm -rf aar/res aar/jar
mkdir -p generated-sources/r aar/res
for scope in main:classes test:test-classes; do
  for a in aar/${scope%%:*}/*.aar; do
    unzip -qo "$a" classes.jar -d aar/jar
    unzip -qo aar/jar/classes.jar -d "${scope#*:}"
  done
done
for a in aar/main/*.aar; do
  unzip -qo "$a" 'res/*' AndroidManifest.xml -d "aar/res/$(basename "$a" .aar)" || true
done
sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' aar/res/*/res/values/values.xml
libs=() packages=()
for lib in aar/res/*/; do
  [ -d "$lib/res" ] || continue
  libs+=(-S "$lib/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r \
  -M "$src/AndroidManifest.xml" -S "$src/res" "${libs[@]}" -A "$src/assets" -I "$2" -F resources.ap_
