#!/bin/bash
# usage: android-res.sh <basedir> <build dir> <app package>
# Reads target/aars.txt (the AAR files of the main scopes, ':'-separated, written by
# maven-dependency-plugin:build-classpath), unpacks each AAR into target/aar/<name>, puts its
# classes.jar (and libs/*.jar) into target/classes, links the app's res and the AARs' res with
# Debian's aapt into target/app.ap_, writes R.java for the app and each AAR package into
# target/generated-sources/r, and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
base=$1; out=$2; pkg=$3
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rdir=$out/generated-sources/r
rm -rf "$out/aar" "$rdir"; mkdir -p "$out/aar" "$rdir" "$out/classes"
S=(-S "$base/src/main/res"); extra=()
IFS=: read -r -a aars < <(cat "$out/aars.txt"; echo)
for a in "${aars[@]}"; do
  [ -n "$a" ] || continue
  d=$out/aar/$(basename "$a" .aar); mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out/classes" && jar xf "$j")   # on the compile and the test class path
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) knows <item type="id" name="x"/> but not the newer <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
  fi
  # an AAR with a non-empty R.txt has code that reads <its package>.R: generate that R too
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$out/classes/META-INF"
args=(package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${S[@]}"
      -I "$fw" -J "$rdir" -F "$out/app.ap_")
[ ${#extra[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
echo "aapt ${args[*]}"
aapt "${args[@]}"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_custom_package=$pkg
PROPS
