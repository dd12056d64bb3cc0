#!/usr/bin/env bash
# The Android steps Maven has no plugin for; run by exec-maven-plugin in generate-sources.
#  1. explode every AAR that maven-dependency-plugin copied to target/aar/main (compile scope)
#     and target/aar/all (all scopes: those not in main are the test ones);
#     their classes.jar (and libs/*.jar) go into target/classes or target/test-classes,
#     which are on Kotlin's, javac's and Surefire's class paths;
#  2. aapt2 compiles the app's and the AARs' res/, links them into one resource APK and
#     writes R.java for every AAR that has resources (same ids as the APK); the APK's manifest
#     is the app's plus the <application> children of the test AARs' manifests (the activities
#     that createComposeRule() and ActivityScenario start);
#  3. checks that the hand-written app R.java carries the ids aapt2 gave (res/values/public.xml pins them)
#     and drops the generated app R;
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# usage: android-resources.sh BASEDIR TARGETDIR FRAMEWORK_JAR
set -euo pipefail
base=$1 target=$2 framework=$3
aar=$target/aar
out=$target/android
gen=$target/generated-sources/aapt
manifest=$base/src/main/AndroidManifest.xml
rm -rf "$aar/exploded" "$out" "$gen"
mkdir -p "$aar/exploded" "$out/flat" "$out/assets" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
flats=()
components=$out/test-components.xml
: > "$components"
for scope in main all; do
  dest=$target/classes
  [ "$scope" = all ] && dest=$target/test-classes
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    if [ "$scope" = all ] && [ -e "$aar/main/$name.aar" ]; then continue; fi
    x=$aar/exploded/$name
    mkdir -p "$x"
    unzip -q -o "$f" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      aapt2 compile --dir "$x/res" -o "$out/flat/$name.zip"
      flats+=("$out/flat/$name.zip")
    fi
    if [ "$scope" = all ]; then
      sed -n '/<application[^/]*>/,/<\/application>/{/<application/d;/<\/application>/d;p}' "$x/AndroidManifest.xml" >> "$components"
    fi
    if [ -s "$x/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
test_manifest=$out/AndroidManifest.xml
awk -v f="$components" '/<\/application>/ { while ((getline l < f) > 0) print l } { print }' "$manifest" > "$test_manifest"
aapt2 compile --dir "$base/src/main/res" -o "$out/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
# The app's res is an overlay, so it wins over a library's resource of the same name.
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest "$test_manifest" --warn-manifest-validation \
  --auto-add-overlay "${flats[@]}" -R "$out/flat/app.zip" \
  --java "$gen" ${extra:+--extra-packages "$extra"} 2> >(grep -v "Unknown chunk type '200'" >&2)

# class.name=0x... for every int field of an R.java
ids() {
  awk '/static final class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
       /static (final )?int [A-Za-z_0-9]+ *= *0x/ { s = $0; sub(/.*int /, "", s); gsub(/[ ;]/, "", s); print c "." s }' "$1" | sort
}
app_r_dir=${app_package//./\/}
hand=$base/src/main/java/$app_r_dir/R.java
made=$gen/$app_r_dir/R.java
wrong=$(comm -23 <(ids "$hand") <(ids "$made"))
if [ -n "$wrong" ]; then
  echo "ERROR: $hand does not match the ids aapt2 assigned (fix res/values/public.xml):" >&2
  echo "$wrong" >&2
  exit 1
fi
rm "$made"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$test_manifest
android_merged_assets=$out/assets
android_custom_package=$app_package
EOF
echo "android-resources: ${#flats[@]} AAR res sets, R for ${#packages[@]} library packages, $out/resources.ap_"
