#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no .aar on a classpath, so this unpacks each
# aar's classes.jar into target/aar-classes, gives the library ids to aapt (Debian's, Android 10) and
# compiles the library R classes there; aapt also writes target/resources.apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-classes lib=target/libres gen=target/r-gen
rm -rf "$out" "$lib" "$gen" && mkdir -p "$out" "$lib/values" "$gen"
packages=()
ids=target/ids.txt; : > "$ids"
for aar in $(tr ':' ' ' < target/aars.txt); do
  tmp=$(mktemp -d)
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$out"
  if [ -f "$tmp/R.txt" ] && grep -q '^int id ' "$tmp/R.txt"; then
    grep '^int id ' "$tmp/R.txt" | cut -d' ' -f3 >> "$ids"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
  fi
  rm -rf "$tmp"
done
{ echo '<resources>'; sort -u "$ids" | sed 's/.*/  <item name="&" type="id"\/>/'; echo '</resources>'; } > "$lib/values/ids.xml"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S "$lib" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk \
  -m -J "$gen" --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -d "$out" $(find "$gen" -name '*.java')
