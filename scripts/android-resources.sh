#!/usr/bin/env bash
# Does what Android's Gradle plugin would do for this app, run by Maven (generate-sources):
# puts the classes of every AAR in target/aars on the class paths (main AARs into
# target/classes, test AARs into target/test-classes), compiles src/main/res with the
# libraries' res by Debian's aapt into target/resources.ap_ (the apk Robolectric loads) and
# writes the libraries' R classes into target/generated-sources/r. The app's own R stays the
# hand-written src/main/java/com/brireren/app/R.java, its ids pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/lstar"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/lstar/res/values"

res_args=()
packages=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    x="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$x"
    # unzip exits 1 on an empty classes.jar and 11 when nothing matches
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$out" || [ $? -le 11 ]
    done
    [ "$scope" = main ] && [ -d "$x/res" ] || continue
    # aapt v1 knows API 29's framework: drop folders qualified -v30 and up, and write
    # <id name=".."/> in the form it reads
    find "$x/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$x/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$x/res")
    if [ -s "$x/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# androidx.core names android:lStar (API 31), which API 29's framework lacks: a tiny package
# declares it at its real id.
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" \
  -F "$T/lstar/lstar.apk" > /dev/null 2>&1

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 ||
  { cat "$T/aapt.log" >&2; exit 1; }
# the hand-written R.java is the app's R
rm -f "$T/generated-sources/r/com/brireren/app/R.java"
