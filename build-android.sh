#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): opens the AndroidX/media3/Glide AARs, puts their classes on
# the class paths, compiles the resources with Debian's aapt 1 and tells Robolectric where they are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

for aar in "$aars"/*/*/*.aar; do
  dir=$(dirname "$aar")
  [ -f "$dir/AndroidManifest.xml" ] || unzip -q -o "$aar" -d "$dir"
done
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for jar in "$aars"/$scope/*/classes.jar "$aars"/$scope/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$out" 2>/dev/null || true
  done
done

# aapt 1 reads neither <id name="x"/> nor a format on an android: attr inside a declare-styleable.
res_args=() packages=()
for dir in "$aars"/main/*/; do
  [ -d "$dir/res" ] || continue
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$target/generated-sources/aapt" --extra-packages "$extra" \
  -F "$target/resources.ap_"
# The app's own R is the committed one.
rm -f "$target/generated-sources/aapt/com/belbenix/unitvpro/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.belbenix.unitvpro
EOF
