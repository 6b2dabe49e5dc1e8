#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources. maven-dependency-plugin has copied every AAR to
# <build dir>/aars/<scope>/<groupId>.<artifactId>.aar. This unzips them, extracts their classes.jar
# and libs/*.jar into classes/ (compile scope) or test-classes/ (test scope), and runs aapt over
# the app's res/ and assets/ plus every AAR's res/ into R.java (app and library packages) and
# resources.ap_, the resources apk Robolectric loads.
# Usage: android-resources.sh <project dir> <build dir> <framework-res.apk>
set -euo pipefail
BASE="$1"; T="$2"; ANDROID_JAR_RES="$3"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for aar in "$T"/aars/*/*.aar; do
  d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
done
extract() { # $1 = scope, $2 = output dir
  for aar in "$T/aars/$1"/*/; do
    [ -d "$aar" ] || continue
    for j in "$aar"classes.jar "$aar"libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}
extract compile "$T/classes"
extract test "$T/test-classes"

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for aar in "$T/aars/compile"/*/; do
  if [ -d "${aar}res" ]; then RES_ARGS+=(-S "${aar}res"); fi
  if [ -s "${aar}R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$ANDROID_JAR_RES" \
  "${RES_ARGS[@]}" -A "$BASE/src/main/assets" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
