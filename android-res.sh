#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs' classes into target/classes, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/app.apk and writes their R classes.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes $t/generated-sources/r $t/aar-res
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 10 reads neither API 31's android:lStar nor the short <id name="x"/>.
    find "$d/res" -name 'values*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/app.apk
# The app's own R is the hand-written src/main/java/com/alvora/edu/R.java.
rm $t/generated-sources/r/com/alvora/edu/R.java
# androidx.core reads the dropped attribute's index at run time; the app attribute lStar stands in.
sed -i 's/^\( *public static final int ColorStateListItem_\)lStar = \(.*\);$/&\n\1android_lStar = \2;/' \
  $(grep -rl ColorStateListItem_lStar $t/generated-sources/r)
