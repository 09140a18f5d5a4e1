#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# - each AAR (a zip) is unpacked, and its classes.jar goes onto the class path (unzipped into target/classes);
# - aapt2 compiles every AAR's res/ and src/main/res, and links them against Debian's framework-res.apk into
#   R.java (the app's R and each library's R) and the resource package that Robolectric loads;
# - Robolectric finds them through com/android/tools/test_config.properties on the test class path;
# - gcc builds the JNI glue in src/main/c over Debian's libmp3lame into target/native/libnative.so.
# Usage: build/android.sh JAVA_HOME
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
out=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aars" "$out/classes" "$out/res-compiled" "$out/generated-sources/r" "$out/native" \
  "$out/test-classes/com/android/tools"

links=()
packages=()
for file in "$out"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  aar=$out/aars/$name
  [ -d "$aar" ] && [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
  [ -f "$aar/classes.jar" ] && (cd "$out/classes" && unzip -qo "$aar/classes.jar")
  if [ -d "$aar/res" ]; then
    [ -f "$out/res-compiled/$name.zip" ] || aapt2 compile --dir "$aar/res" -o "$out/res-compiled/$name.zip"
    links+=(-R "$out/res-compiled/$name.zip")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

rm -f "$out/res-compiled/app.zip"
aapt2 compile --dir src/main/res -o "$out/res-compiled/app.zip"
rm -rf "$out/generated-sources/r"
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml "${links[@]}" -R "$out/res-compiled/app.zip" \
  --auto-add-overlay --java "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.obbevel.callrecorder
PROPS

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" src/main/c/*.c -lmp3lame \
  -o "$out/native/libnative.so"
