#!/bin/sh
# Unpacks the AARs that Maven copied into target/aars: their classes go into target/classes (so javac
# and Robolectric see them), their resources into one aapt run that writes R.java for the app and for
# each AAR package, and the resource APK that Robolectric reads (target/resources.ap_).
set -e
base=$1
target=$2
work=$target/aar
gen=$target/generated-sources/r
mkdir -p "$work" "$gen" "$target/classes"
res=""
pkgs=""
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    # aapt 1 rejects <id name="..."/> as a values item.
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$res -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.savedstate.R is part of the sources.
    if [ "$pkg" != "androidx.savedstate" ]; then
      pkgs="$pkgs:$pkg"
    fi
  fi
done
assets=""
if [ -d "$base/src/main/assets" ]; then
  assets="-A $base/src/main/assets"
fi
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res $assets \
  --auto-add-overlay --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
