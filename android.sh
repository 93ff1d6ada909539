#!/bin/bash
# Maven's part of an Android build: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes and makes R (and target/app.ap_, the
# resources that Robolectric loads) with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=()
pkgs=()
for a in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/app.ap_" -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
