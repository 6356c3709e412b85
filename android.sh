#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes) and links all resources and assets with Debian's aapt into R classes
# and target/resources.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes
for f in target/aars/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../../aars/$(basename "$f")")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd target/classes && jar xf "../../$j"); done
done
# aapt reads neither <id name=...> nor a format on a framework attribute
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g; s/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' {} +
res=(); for d in target/aar/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
own=com.ixsalia.db:com.ixsalia.vip:com.ixsalia.meituan:com.ixsalia.eleme:com.ixsalia.takeaway:com.ixsalia.util:com.ixsalia.wallet:com.ixsalia.opentable:com.ixsalia.infrastructure:com.ixsalia.payment:com.ixsalia.promotion:com.ixsalia.commission
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$own:$pkgs"
