#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars (classes into target/classes,
# Robolectric's androidx.test ones into target/test-classes) and makes R and target/resources.ap_ with aapt.
set -e
cd "$(dirname "$0")/.."
out=target
mkdir -p $out/aar $out/classes $out/test-classes $out/generated-sources/r
res=()
pkgs=()
for aar in $out/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    case $name in
        androidx.test*) dest=$out/test-classes ;;
        *) dest=$out/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $out/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -F $out/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
