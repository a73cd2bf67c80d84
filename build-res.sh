#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs' classes, compiles the app's and the AARs' resources with
# Debian's aapt2 into target/resources.ap_ (the given R.java's ids held through --stable-ids), builds the
# libraries' R classes and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/res $t/gen && mkdir -p $t/res $t/gen $t/classes $t/test-classes/com/android/tools
links=() pkgs=
for a in $t/aar/*.aar; do
  d=$t/res/$(basename $a .aar)
  unzip -qo $a -d $d && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $d.zip && links+=(-R $d.zip)
  [ -s $d/R.txt ] && pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml):
done
for a in $t/aar-test/*.aar; do
  [ -e $t/aar/$(basename $a) ] && continue
  unzip -qo $a classes.jar -d $t/res/test && unzip -qo $t/res/test/classes.jar -d $t/test-classes
done
awk '/static final class/ { c = $5 } /int .*=0x/ { split($5, f, "[=;]"); if (c == "style") gsub("_", ".", f[1]);
  print "com.quaneza.machinery:" c "/" f[1] " = " f[2] }' src/main/java/com/quaneza/machinery/R.java > $t/stable-ids.txt
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${links[@]}" -R $t/res/app.zip --stable-ids $t/stable-ids.txt \
  --java $t/gen --extra-packages "${pkgs%:}" -o $t/resources.ap_
rm $t/gen/com/quaneza/machinery/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quaneza.machinery\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
