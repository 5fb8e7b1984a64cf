#!/bin/bash
# Makes R.java and the resources apk with Debian's aapt, from src/main/res and the AARs' res,
# and puts the AARs' classes into the build (test-scope AARs, androidx.test, into the test classes).
# Usage: aapt.sh <copied aars> <R.java dir> <resources apk> <classes dir> <test classes dir>
set -e
AARS=$1; GEN=$2; APK=$3; CLASSES=$4; TEST_CLASSES=$5
RES=(-S src/main/res)
EXTRA=
mkdir -p "$GEN" "$CLASSES" "$TEST_CLASSES"
for file in "$AARS"/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    into=$CLASSES
    case $(basename "$aar") in androidx.test.*) into=$TEST_CLASSES ;; esac
    [ -f "$aar/classes.jar" ] && (cd "$into" && jar xf "$aar/classes.jar" && rm -rf META-INF)
    [ "$into" = "$TEST_CLASSES" ] && continue
    if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
        RES+=(-S "$aar/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
        EXTRA="$EXTRA${EXTRA:+:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay ${EXTRA:+--extra-packages $EXTRA} -J "$GEN" \
    -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$APK"
# The first commit's own Manifest.java is the one compiled.
rm -f "$GEN/com/branetra/news/Manifest.java"
# Tells Robolectric where the manifest, resources and assets are.
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$APK
android_custom_package=com.branetra.news
PROPS
