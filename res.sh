#!/usr/bin/env bash
# Resources with Debian's aapt: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes in target/classes, links their res with the app's into target/res.apk, writes
# the libraries' R classes to target/gen (the app keeps its own src/main/java/.../R.java) and tells
# Robolectric where the apk is.
set -eu
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aars" "$t/gen"; mkdir -p "$t/aars" "$t/gen" "$t/classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d="$t/aars/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
m=$PWD/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M "$m" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/res.apk"
rm -f "$t/gen/com/garritec/hud/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.garritec.hud\n' \
  "$t/res.apk" "$m" > "$t/classes/com/android/tools/test_config.properties"
