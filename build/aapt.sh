#!/usr/bin/env bash
# Runs in generate-sources: unpacks the .aar libraries, puts the unpacked libraries' classes.jar on the compile path (by
# extracting them into target/classes), generates R with Debian's aapt from the app's and the
# libraries' res/, packs the resources for Robolectric and writes its test_config.properties.
# androidx.core's R is src/main/java/androidx/core/R.java, so core is left out of --extra-packages.
set -euo pipefail
framework_res=$1
root=$(pwd)
target=$root/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$target/aar/$name
    [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
    case $name in monitor|espresso-idling-resource) continue ;; esac   # tests only (surefire)
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$target/classes"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
        res_args+=(-S "$aar/res")
        [ "$package" = androidx.core ] || packages+=("$package")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework_res" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=dk.torrodex.android.babymonitor
PROPS
