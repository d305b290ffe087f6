#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that copy-dependencies put in
# target/aar (classes into target/aar-classes and target/classes, resources into target/aar-res),
# makes R and the resource APK with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
out="${1:-$t}"
mkdir -p "$t/aar-classes" "$t/aar-res" "$t/classes" "$t/test-classes/com/android/tools" "$out/generated-sources/r"

packages=()
res_args=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-res/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            (cd "$t/aar-classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
        fi
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i 's|<id name="\([^"]*\)"[^/>]*/>|<item type="id" name="\1"/>|g; s|<id name="\([^"]*\)"[^>]*></id>|<item type="id" name="\1"/>|g' \
                "$dir/res/values/values.xml"
        fi
    fi
    # Resources of AndroidX and Material only: the old support library and play services add none the code uses.
    case "$name" in
        support-*|play-services-*|runtime-*|monitor-*|volley-*|espresso-*) continue ;;
    esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages+=("$pkg")
    fi
done
cp -r "$t/aar-classes/." "$t/classes/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$extra"

[ "$out" = "$t" ] || exit 0
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.mitanix.dimelosdk
PROPS
