#!/usr/bin/env bash
# Build steps Maven has no plugin for: opens the AARs that the dependency plugin copied, runs
# aapt for R and the resource apk that Robolectric reads, and builds the engine with gcc.
# Called by maven-antrun-plugin in generate-sources, from the project root, with java.home.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
t=target
rm -rf $t/aar/open $t/generated-sources/r
mkdir -p $t/aar/open $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native
res_args=()
packages=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/open/$name
  mkdir -p "$dir"
  (cd "$dir" && "$java_home/bin/jar" xf "../../test/$name.aar")
  # Test-only AARs (those Robolectric brings) go on the test class path alone.
  out=$t/test-classes
  [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && "$java_home/bin/jar" xf "$OLDPWD/$j")
  done
  rm -rf "$out/META-INF"
  if [ "$out" = $t/classes ] && [ -f "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$extra"
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
gcc -O2 -Wall -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
  -o $t/native/libexample.so src/main/c/*.c
