#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the support library AARs that initialize copied
# (their classes into target/classes, test-only AARs into target/test-classes), then has
# Debian's aapt make R for the app and each AAR package, and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../target"
mkdir -p classes test-classes generated-sources/r aar
res=() packages=()
for aar in aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar/$name
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  classes=test-classes
  if [ -e "aars/main/$name.aar" ]; then
    classes=classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*' >/dev/null
  done
done
rm -f resources.ap_
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res "${res[@]}" --extra-packages "$extra" \
  -J generated-sources/r -F resources.ap_
[ -s resources.ap_ ] || { echo "aapt wrote no resources.ap_" >&2; exit 1; }
