#!/bin/bash
# What the Android Gradle plugin would do, in the plainest way: puts the AARs' classes on the class
# paths (main ones in target/classes, test-only ones in target/test-classes) and links the app's and
# the libraries' resources with aapt into target/resources.ap_, with R sources for the libraries.
set -euo pipefail
target=$1
base=$(dirname "$target")
gen=$target/generated-sources/r
rm -rf "$target/aar/x" "$gen"
mkdir -p "$target/aar/x" "$gen" "$target/classes" "$target/test-classes"
res=()
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/x/$name
    [ -d "$dir" ] && continue
    classes=$target/classes
    case $aar in */aar/test/*) classes=$target/test-classes ;; esac
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$classes" = "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>, and knows no API 31 attributes.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        rm -rf "$dir/res/values-v31"
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # src/main/java holds its own androidx.coordinatorlayout.R.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.coordinatorlayout ]; then
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$extra" -F "$target/resources.ap_"
# src/main/java holds its own live.clipkat.app.R, with its ids pinned by res/values/public.xml.
rm -rf "$gen/live"
