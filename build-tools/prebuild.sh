#!/usr/bin/env bash
# Runs in generate-sources (called by maven-antrun-plugin).
#  1. unpack every AAR copied by maven-dependency-plugin into target/aar/<groupId.artifactId>/
#     and merge its classes.jar (+ libs/*.jar) into target/classes (compile scope)
#     or target/test-classes (test-only scope, e.g. androidx.test:monitor)
#  2. aapt (v1) compiles app res + every AAR res into a resource apk + R.java for all packages
#  3. gcc builds the JNI library
set -euo pipefail
BASEDIR=${1:?basedir}
JAVA_HOME_DIR=${2:?java.home}
T="$BASEDIR/target"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
JAR="$JAVA_HOME_DIR/bin/jar"

command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$T/aar" "$T/classes" "$T/test-classes"

# ---------- 1. unpack AARs ----------
for aar in "$T"/aar-files/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ -f "$T/aar-files/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  stamp="$dest/.aar-$name"
  [ -f "$stamp" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && "$JAR" xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$dest" && "$JAR" xf "$j")
  done
  rm -rf "$dest/META-INF/MANIFEST.MF"
  touch "$stamp"
done

# ---------- 2. aapt ----------
# library res dirs: only compile-scope AARs; dependents first so their overrides win
order="com.android.support.design com.android.support.appcompat-v7"
libs=()
for n in $order; do for a in "$T"/aar-files/main/$n-*.aar; do [ -f "$a" ] && libs+=("$(basename "$a" .aar)"); done; done
for a in "$T"/aar-files/main/*.aar; do
  n=$(basename "$a" .aar); skip=0
  for l in "${libs[@]}"; do [ "$l" = "$n" ] && skip=1; done
  [ $skip = 0 ] && libs+=("$n")
done
S_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
for n in "${libs[@]}"; do
  d="$T/aar/$n"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSETS=(-A "$BASEDIR/src/main/assets")
mkdir -p "$T/generated-sources/r" "$T/res"
echo "aapt extra packages: $EXTRA"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${S_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/res/app.ap_"
set +x

# ---------- 3. JNI ----------
mkdir -p "$T/native"
gcc -shared -fPIC -O2 -Wall \
  -I "$JAVA_HOME_DIR/include" -I "$JAVA_HOME_DIR/include/linux" \
  -o "$T/native/libNdkJniUtils.so" "$BASEDIR"/src/main/jni/*.c
echo "prebuild done"
