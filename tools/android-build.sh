#!/usr/bin/env bash
# Build-time helper for the Maven build (no Gradle, no Android SDK). pom.xml runs it twice:
#   android-build.sh prepare <basedir> <builddir>   (generate-sources, after dependency:copy)
#     1. unpacks every AAR copied to target/aar/{main,test}/*.aar; their classes go onto the class
#        paths (main AARs -> target/classes, test-only AARs -> target/test-classes), since Maven
#        itself never puts an AAR on a class path;
#     2. compiles the app's and the AARs' res/ with aapt1 into target/resources.ap_ and writes an
#        R.java for every library package (the app's own hand-kept R.java files are left alone);
#     3. writes com/android/tools/test_config.properties so Robolectric loads those resources;
#     4. copies src/main/java, less the Dagger/Hilt-generated files kept there by hand, to
#        target/kapt-java-src: kapt reads that copy, so Hilt and Dagger never see those files.
#   android-build.sh dedupe <basedir> <builddir>    (generate-resources, i.e. after kapt)
#     5. deletes from kapt's output every file that src/main/java already has, so javac compiles
#        the hand-kept version and no duplicate class arises.
set -euo pipefail
STEP=$1
BASE=$2
T=$3
if [ "$STEP" = dedupe ]; then
  for g in "$T"/generated-sources/kapt/compile "$T"/generated-sources/kaptKotlin/compile; do
    [ -d "$g" ] || continue
    (cd "$BASE/src/main/java" && find . -name '*.java' -print) | while read -r f; do
      if [ -f "$g/$f" ]; then
        rm -f "$g/$f"
        echo "android-build.sh: kept src/main/java/${f#./}, dropped kapt's copy" >&2
      fi
    done
  done
  exit 0
fi
AAR=$T/aar
GEN=$T/generated-sources/r
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || {
  echo "android-build.sh: needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
  exit 1
}

# 1. unpack each new AAR (copied by maven-dependency-plugin to target/aar/{main,test}/*.aar) into a
#    folder of its own, and collect the classes of all AARs of a kind in target/aar/{main,test}-classes
for kind in main test; do
  changed=
  for a in "$AAR/$kind"/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] && [ "$d" -nt "$a" ] && continue
    changed=1
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    # aapt1 does not know the aapt2 shorthand <id name="x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    fi
  done
  if [ -n "$changed" ] || [ ! -d "$AAR/$kind-classes" ]; then
    rm -rf "$AAR/$kind-classes" && mkdir -p "$AAR/$kind-classes"
    for j in "$AAR/$kind"/*/classes.jar "$AAR/$kind"/*/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$AAR/$kind-classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]; fi
    done
  fi
done
# Every build starts target/classes and target/test-classes from the AAR classes alone (hard links):
# kapt needs the AAR classes on its class path, but stale outputs of an earlier build there would
# make Hilt and Dagger skip classes they must generate again (they look for existing types).
for pair in main:classes test:test-classes; do
  rm -rf "${T:?}/${pair#*:}"
  cp -al "$AAR/${pair%%:*}-classes" "$T/${pair#*:}" 2>/dev/null || cp -r "$AAR/${pair%%:*}-classes" "$T/${pair#*:}"
done

# 2. resources. aapt1 links against Debian's API-29 framework-res.apk, so references to framework
#    attributes added later (android:lStar, API 31, in androidx.core) are rewritten: a styleable's
#    <attr name="android:X"/> becomes a local attr "android_X" (same R.styleable field name, never
#    set, so the library takes its pre-API-31 path), style items and XML attributes naming such an
#    attr are dropped.
fw=$AAR/framework-attrs.txt
[ -s "$fw" ] || aapt dump resources "$FRAMEWORK_RES" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$fw"
newer=$(grep -rhoE '(<(attr|item) name="|\s)android:[A-Za-z0-9_]+("|=)' "$AAR"/main/*/res "$AAR"/test/*/res \
  2>/dev/null | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u | comm -23 - "$fw" || true)
for x in $newer; do
  grep -rlE "android:$x\b" "$AAR"/main/*/res "$AAR"/test/*/res 2>/dev/null | while read -r f; do
    sed -i -E -e "s#<attr name=\"android:$x\"\\s*/>#<attr name=\"android_$x\" format=\"reference|string|float|integer|boolean|color|dimension\"/>#g" \
      -e "/<item name=\"android:$x\"/d" -e "s# android:$x=\"[^\"]*\"##g" "$f"
    echo "android-build.sh: $f: android:$x is newer than framework-res.apk, rewritten" >&2
  done
done

args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AAR"/main/*/ "$AAR"/test/*/; do
  d=${d%/}
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | sort -u)
# the manifest's own package gets its R.java from --custom-package, so point that at the first
# library package: then aapt writes no R.java for the app's package (the hand-kept one stays).
custom=${pkgs[0]}
extra=$(IFS=:; echo "${pkgs[*]:1}")
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES" \
  "${args[@]}" -J "$GEN" --custom-package "$custom" --extra-packages "$extra" \
  -F "$T/resources.ap_"

# 3. Robolectric's binary-resources config
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
PROPS

# 4. kapt's view of src/main/java: everything but the Dagger/Hilt output kept there by hand
rm -rf "$T/kapt-java-src" && mkdir -p "$T/kapt-java-src"
(cd "$BASE/src/main/java" && find . -type f \
  ! -name '*_*Factory.java' ! -name '*_HiltModules*.java' ! -name '*_MembersInjector.java' \
  ! -name '*_GeneratedInjector.java' ! -name '*_LazyMapKey.java' \
  -exec cp --parents {} "$T/kapt-java-src" \;)
