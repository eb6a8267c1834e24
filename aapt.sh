#!/bin/sh
# Unpacks the AAR libraries that Maven copied to target/aars: their classes go to target/classes,
# their resources are linked with the app's own. Writes R.java for the app and each library
# package, and the resource table that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
res="-S ../src/main/res"
pkgs=""
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  mkdir -p "$dir" classes
  (cd "$dir" && jar xf "../../$aar")
  (cd classes && jar xf "../$dir/classes.jar" && for lib in ../$dir/libs/*.jar; do [ -f "$lib" ] && jar xf "$lib"; done; true)
  if [ -d "$dir/res" ]; then
    # aapt takes an id as <item type="id">, not as <id> the way newer tools write it,
    # nor a format on an android: attribute, nor an @id/ that a later line of the layout declares
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res="$res -S $dir/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
mkdir -p generated-sources/r robolectric/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "${pkgs#:}" \
  -M ../src/main/AndroidManifest.xml $res -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
echo "android_resource_apk=$(pwd)/resources.ap_" > robolectric/com/android/tools/test_config.properties
