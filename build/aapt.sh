#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven copied into target/aars
# (their classes into target/classes, the test-scope ones into target/test-classes) and links the
# app's resources with Debian's aapt, giving R.java in target/generated-sources/r and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/aar-test
mkdir -p $T/aar $T/aar-test $T/classes $T/test-classes $T/generated-sources/r
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d $T/classes
  done
done
for a in $T/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$a")" ] && continue
  d=$T/aar-test/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $T/test-classes
done
# aapt1 takes neither <id name=..>, a format on an android: attribute, nor "@id/" of an id no file declares
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E \
  's/<id name=/<item type="id" name=/g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $T/aar -path '*/res/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
res=(-S src/main/res)
for d in $T/aar/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
pkgs=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget
pkgs=$pkgs:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.viewmodel
pkgs=$pkgs:androidx.recyclerview:androidx.savedstate:androidx.swiperefreshlayout:androidx.transition
pkgs=$pkgs:androidx.viewpager2:com.google.android.material:de.hdodenhof.circleimageview
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $pkgs
