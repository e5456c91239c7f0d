#!/usr/bin/env bash
# Unpacks the AndroidX aars that Maven copied to target/aar-files, puts their classes where javac
# and the tests find them, and makes R and the resource apk with Debian's aapt.
set -euo pipefail
target=$(realpath target)
rm -rf "$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=()
for f in "$target"/aar-files/*.aar; do
    d="$target/aar/$(basename "$f" .aar)"
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    # Debian's aapt can't read <id name="x"/>: spell it <item type="id" name="x"/>
    if [ -f "$d/res/values/values.xml" ]; then
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -f "$d/classes.jar" ]; then (cd "$target/classes" && jar xf "$d/classes.jar"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate
