#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aar, makes R and resources.ap_ with aapt, and puts the
# AARs' classes where javac and surefire find them. Run by maven-antrun-plugin (see pom.xml).
set -euo pipefail
target=$1
aar=$target/aar
res=(-S src/main/res)
packages=net.rdrei.android.dirchooser
for scope in runtime test; do
    for f in "$aar/$scope"/*.aar; do
        name=$(basename "$f" .aar)
        [ "$scope" = test ] && [ -e "$aar/runtime/$name.aar" ] && continue
        dir=$aar/unpacked/$name
        mkdir -p "$dir"
        unzip -q -o "$f" -d "$dir"
        if [ "$scope" = runtime ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            packages=$packages:$package
            classes=$target/classes
        else
            classes=$aar/test-classes
        fi
        mkdir -p "$classes"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
