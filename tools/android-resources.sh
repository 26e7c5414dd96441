#!/usr/bin/env bash
# Builds what Maven can't: unpacks the AARs that target/aars.txt lists (their classes into
# target/aar-classes, for javac and the tests), runs Debian's aapt over the app's res and the AARs'
# res (R.java for the app and for each library package, and the compiled resources), and writes
# the test_config.properties that points Robolectric at the manifest and those resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "aapt and android-framework-res are needed: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$target/aar" "$target/aar-classes" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/aar-classes" "$target/generated-sources/aapt" "$target/aapt-test-config/com/android/tools"
res_args=(-S "$base/src/main/res")
packages=()
IFS=: read -r -a aars < "$target/aars.txt" || true   # one line, no newline at its end
for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    version_dir=$(dirname "$aar"); artifact_dir=$(dirname "$version_dir")
    group=$(dirname "$artifact_dir" | sed 's|.*/repository/||; s|/|.|g')
    dir="$target/aar/$group-$(basename "$artifact_dir")"   # the groupId keeps android.arch's twins apart
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/aar-classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/aapt" ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.ap_"
cat > "$target/aapt-test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=pt.telnotec.accesscontrolapp
PROPS
