#!/bin/bash
# Maven has no Android plugin here: this unpacks every AAR that copy-dependencies put in target/aar,
# puts its classes on the class path (target/classes), and has Debian's aapt build the resource apk and
# the R classes of the libraries. Robolectric finds both through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pakety=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d"
    # aapt 1 does not know <id> in values files nor core's android:lStar (API 31).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e 's#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g' \
      -e 's#android:lStar#lStar#g' {} + 2>/dev/null || true
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d $t/classes
    done
    rm -f $t/classes/module-info.class
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pakety+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pakety[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R is the hand-written one in src/main/java; res/values/public.xml keeps its ids.
rm -f $t/generated-sources/r/ru/jalvemex/radar/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ru.jalvemex.radar
EOT
