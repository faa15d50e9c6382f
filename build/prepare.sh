#!/usr/bin/env bash
# Build step Maven has no plugin for: puts the classes of the AARs that Maven copied into
# target/aars on the class paths, and compiles src/main/res with Debian's aapt into the
# resource file that Robolectric loads (named in test_config.properties).
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
unpack() {  # $1 folder of AARs, $2 class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    unzip -qo "$aar" classes.jar -d "$tmp" 2>/dev/null || true
    [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$2"
    rm -rf "$tmp"
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

mkdir -p "$target/test-classes/com/android/tools"
aapt package -f -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  $( [ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets") -I "$framework" -0 otf -0 ttf -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.seldalin.tv
PROPS
