#!/usr/bin/env bash
# Android side of the Maven build: unpacks the AARs that dependency:copy left in target/aar and
# target/aar-test, puts their classes on the class paths, links every res/ with Debian's aapt into
# target/resources.ap_ plus R classes, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target
stamp=$t/android.stamp
if [ -f $stamp ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res -newer $stamp)" ]; then exit 0; fi
# framework-res.apk is API 29: drop newer attributes, and write ids the way aapt reads them.
filter() {
  find "$1" -name '*.xml' -exec sed -i -E \
    -e 's/ android:(lStar|dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
    -e '/name="android:(lStar|windowSplashScreen[A-Za-z]*)"/d' \
    -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' {} +
}
rm -rf $t/aars $t/res-app $t/generated-sources/r && mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
res=() packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  out=$t/classes; [[ $aar == $t/aar-test/* ]] && out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $out || true; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    filter "$dir/res"; res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cp -r src/main/res $t/res-app && cp src/main/AndroidManifest.xml $t/AndroidManifest.xml && filter $t/res-app
sed -i -E 's/ android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $t/res-app "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
# The app's R is src/main/java/.../R.java, whose ids res/values/public.xml pins.
rm $t/generated-sources/r/br/com/oblarel/nexora/R.java
mkdir -p $t/test-classes/com/android/tools $t/assets
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=br.com.oblarel.nexora
EOF
touch $stamp
