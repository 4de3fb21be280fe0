#!/usr/bin/env bash
# Prepares what the Maven build needs from the Android libraries: unpacks the support-library AARs
# (their classes go to aar-classes, kept apart from target/classes), runs Debian's aapt over the
# app's res/ and theirs to make R.java for every package and the resource apk Robolectric loads,
# relocates the Kotlin Android Extensions plugin for the unshaded compiler, and writes the
# Robolectric test config. Called by pom.xml with the project's base and build directories.
set -euo pipefail
base=$1 out=$2/android
unpack() { # $1 aar dir, $2 classes dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
  done
}
unpack "$out/aars" "$out/aar-classes"
unpack "$out/test-aars" "$out/test-aar-classes"

res=(-S "$base/src/main/res") pkgs=()
for dir in "$out"/aars/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$2/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$2/generated-sources/r" -F "$out/resources.ap_"

tools=$out/tools
if [ ! -f "$tools/kae.jar" ]; then
  echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > "$tools/rules.txt"
  java -cp "$tools/*" com.eed3si9n.jarjar.Main process "$tools/rules.txt" \
    "$tools/kotlin-android-extensions.jar" "$tools/kae.jar"
fi

mkdir -p "$out/test-config/com/android/tools"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.telnonix.downloadmanager
PROPS
