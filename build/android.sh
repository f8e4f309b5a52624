#!/usr/bin/env bash
# Unpacks the AARs that Maven copied and joins them to the build, as Android's build tools would:
# their classes go on the class path (target/classes; test-only AARs into target/test-classes), and
# Debian's aapt links the app's resources with theirs into the R classes
# (target/generated-sources/r) and the resource package that Robolectric reads
# (target/resources.ap_).
set -euo pipefail
shopt -s nullglob
target=$1
app=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen"
res=()
packages=()
join() { # aar dir, classes dir
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do unzip -qo "$jar" -d "$2"; done
  rm -rf "$2/META-INF"
}
unpack() { # the AARs that Maven copied to this folder, each into a folder of its own
  for file in "$1"/*.aar; do
    rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}" && join "${file%.aar}" "$2"
  done
}
unpack "$target/aar-test" "$target/test-classes"
unpack "$target/aar" "$target/classes"
for aar in "$target"/aar/*/; do
  [ -d "$aar/res" ] || continue
  # aapt refuses <id name="x"/> in values files
  find "$aar/res" -path '*/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$aar/res")
  pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # androidx.cardview's R is kept in src/main/java as it is
  if [ "$pkg" != androidx.cardview ]; then packages+=("$pkg"); fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$app/src/main/AndroidManifest.xml" \
  -S "$app/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
