#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin:copy-dependencies
# copied every AAR to target/aar/<groupId>.<artifactId>.aar (main, transitive) and
# target/aar-test/<groupId>.<artifactId>.aar (test-only, e.g. androidx.test:monitor).
#  1. explode each AAR to target/aar[-test]/<name>/
#  2. unzip each main AAR's classes.jar into target/classes      (=> compile + test class path)
#     and each test AAR's classes.jar into target/test-classes   (=> test class path only)
#  3. aapt: link own res + all AAR res -> R.java for com.garsavex.gpcpkit and for every library package
#     (read from each AAR's AndroidManifest.xml), plus target/gpcpkit.ap_ for Robolectric.
set -euo pipefail
BASE=${1:?basedir}; TARGET=${2:?targetdir}
AAR="$TARGET/aar"; AART="$TARGET/aar-test"
RDIR="$TARGET/generated-sources/r"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$RDIR"
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
explode() { # $1 = aar file, $2 = classes destination
  local dir="${1%.aar}"
  rm -rf "$dir"; unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; fi
}
shopt -s nullglob
for a in "$AART"/*.aar; do explode "$a" "$TARGET/test-classes"; done
for a in "$AAR"/*.aar; do
  explode "$a" "$TARGET/classes"
  d="${a%.aar}"
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)

set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$RDIR" \
  -F "$TARGET/gpcpkit.ap_"
