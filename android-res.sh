#!/usr/bin/env bash
# Build step that Maven runs in generate-sources, after copying the AAR and apklib dependencies to
# target/libs: unpacks them, puts their classes on the class path (target/classes) and runs aapt
# over the app's and the libraries' resources, which makes the R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/unpacked $t/classes $t/generated-sources/r
res=(-S src/main/res)
for f in $t/libs/*.aar $t/libs/*.apklib; do
  d=$t/unpacked/$(basename "${f%.*}")
  rm -rf "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 wants <item type="id" name="…"/> where newer libraries write <id name="…"/>.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
# The pull-to-refresh apklib is compiled from source; these parts use android.util.FloatMath,
# which the SDK no longer has.
rm -rf $t/unpacked/library-2.1.1/src/com/handmark/pulltorefresh/library/extras \
  $t/unpacked/library-2.1.1/src/com/handmark/pulltorefresh/library/PullToRefreshWebView*.java
aapt package -f -m --auto-add-overlay \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:me.dm7.barcodescanner.core:com.handmark.pulltorefresh.library \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
