#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the build folder and the local Maven repository.
# Unzips the AARs that the build copied, puts their classes in the output folder (the test-only monitor's in
# the test output), links their res/ with src/main/res through Debian's aapt v1 into R classes for the app and
# every AAR package, and writes the file that tells Robolectric where the linked resources are.
set -euo pipefail
build=$1
repo=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$build/aar

# dotsindicator's POM imports a BOM that no reachable registry serves, so its AAR is copied alone by the
# dependency plugin 2.8, whose copy reads no POM (3.x reads it and fails)
dots=$repo/com/tbuonomo/dotsindicator/5.1.0/dotsindicator-5.1.0.aar
[ -f "$dots" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:2.8:copy -Dartifact=com.tbuonomo:dotsindicator:5.1.0:aar \
  -DoutputDirectory="$build" -Dmaven.repo.local="$repo"
cp -p "$dots" "$aars/dotsindicator.aar"

res=()
pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  out=$build/classes
  [ "$name" = monitor ] && out=$build/test-classes
  if [ ! -f "$out/.aar-$name" ] || [ "$aar" -nt "$out/.aar-$name" ]; then
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 can't read <id name="x"/> in values
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    fi
    mkdir -p "$out"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'; fi
    touch "$out/.aar-$name"
  fi
  [ "$name" = monitor ] && continue
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

gen=$build/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$build/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# the app's R moves out of its package folder, so that the pom's exclusion of the given R.java spares it
mkdir -p "$gen/app-r"
mv "$gen/com/lorvavex/mybuskaki/R.java" "$gen/app-r/R.java"

# Robolectric reads the linked resources and the manifest from here
mkdir -p "$build/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lorvavex.mybuskaki\n' \
  "$build/resources.ap_" "$root/src/main/AndroidManifest.xml" > "$build/test-classes/com/android/tools/test_config.properties"
