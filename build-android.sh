#!/usr/bin/env bash
# Run by the pom before compiling: puts each AAR's classes on the class path, makes R and the
# compiled resources (target/app.ap_, which Robolectric reads) with Debian's aapt, and builds the
# native stand-ins in stubs/ulox with gcc. $1 is the JDK's home, for jni.h.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/classes $t/gen $t/native $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # aapt knows API 29: drop android:lStar, write aapt2's <id name="x"/> as an item.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $cap/assets \
  -J $t/gen --extra-packages "$pkgs" -F $t/app.ap_
echo "android_resource_apk=$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties

gcc -shared -fPIC -Wl,-soname,libulox_connector.so -o $t/native/libulox_connector.so stubs/ulox/ulox_connector.c
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" -o $t/native/libulox_jni.so stubs/ulox/ulox_jni.c \
  -L$t/native -lulox_connector
