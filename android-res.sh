#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin wrote the AAR
# lists target/aar/main.txt and target/aar/all.txt (':'-separated paths, in pom order).
#  1. unpacks each AAR: classes.jar into target/classes (test-scope AARs: target/test-classes),
#     AndroidManifest.xml and res/ into target/aar/<name>/
#  2. links src/main/res with every AAR's res/ using aapt (v1) against Debian's framework-res.apk
#     (API 29) into the resource apk and R.java for the app package; every library package gets
#     an R whose nested classes extend the app's
#  3. writes com/android/tools/test_config.properties, which Robolectric reads from the class path
#     (Robolectric 4.18.1 reads exactly: android_merged_manifest, android_resource_apk,
#     android_custom_package)
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"

FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
AAR=target/aar
OUT=target/android
GEN=target/generated-sources/r
CONFIG=target/test-classes/com/android/tools/test_config.properties

for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-res.sh: $tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# the sources to compile: src/main/java less the first commit's files still left out of the build
rm -rf target/sources && mkdir -p target/sources
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's#^\./##') |
  grep -vxF -f <(grep -v '^#' build/left-out.txt | sed '/^$/d') | while read -r f; do
  mkdir -p "target/sources/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "target/sources/$f"
done

IFS=: read -r -a main_aars < "$AAR/main.txt" || true # the lists end without a newline
IFS=: read -r -a all_aars < "$AAR/all.txt" || true

to_aapt1() { # rewrites what AARs (built with aapt2) write in a way aapt (v1) rejects, same meaning
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
}

unpack() { # aar-file classes-dir -> prints the unpacked dir
  local dir=$AAR/$(basename "$1" .aar)
  if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$1" classes.jar AndroidManifest.xml 'res/*' -d "$dir" >/dev/null 2>&1 || [ $? -eq 11 ] # 11: no res/
    [ ! -d "$dir/res" ] || to_aapt1 "$dir/res"
  fi
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$2"
  echo "$dir"
}

res=(-S src/main/res)   # first -S wins: the app, then the AARs in pom order
pkgs=()
for f in "${main_aars[@]}"; do
  dir=$(unpack "$f" target/classes)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
done
for f in "${all_aars[@]}"; do
  [[ " ${main_aars[*]} " == *" $f "* ]] || unpack "$f" target/test-classes >/dev/null
done

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
assets=(); [ ! -d src/main/assets ] || assets=(-A src/main/assets)
rm -rf "$GEN" && mkdir -p "$GEN" "$OUT" "$(dirname "$CONFIG")"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res[@]}" "${assets[@]}" \
  -J "$GEN" -F "$OUT/resources.ap_"

# R for every library package: aapt --extra-packages would write a full copy of the app's R
# (~2.4 MB of source) per package. A stub whose nested classes extend the app's R.<type> does
# the same job (the JVM and javac find static fields in superclasses) and compiles in no time.
APP_R=$GEN/${APP_PKG//.//}/R.java
sed -i -E 's/^(    public static) final (class [a-z_]+ \{)/\1 \2/' "$APP_R"
types=$(sed -n -E 's/^    public static class ([a-z_]+) \{.*/\1/p' "$APP_R")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" != "$APP_PKG" ] || continue
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "    public static final class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done

cat > "$CONFIG" <<EOF
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$PWD/$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
