#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar-files,
# puts their classes in target/classes, and lets Debian's aapt make R.java (the app's, genesis_core's
# and each AAR's) and the binary resources that Robolectric loads.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools

res_args=()
packages="com.solrinix.genesis_core"
for f in $t/aar-files/*.aar; do
    name=$(basename "$f" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$f" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
        # aapt1 does not know <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # src/main/java holds androidx.viewpager's R
        [ "$pkg" != "androidx.viewpager" ] && packages="$packages:$pkg"
    fi
done

# Material's time picker layouts do not link with this aapt; nothing here uses them.
ignore='!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~'
for l in material_clock_period_toggle material_clock_period_toggle_land material_timepicker_dialog \
         material_textinput_timepicker material_clock_display material_timepicker material_time_input \
         material_clockface_view material_chip_input_combo material_timepicker_textinput_display \
         material_clock_display_divider material_radial_view_group; do
    ignore="$ignore:!$l.xml"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages "$packages" --ignore-assets "$ignore"

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.solrinix.gensaleorders
EOF
