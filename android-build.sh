#!/usr/bin/env bash
# Android side of the Maven build: fetches the AARs (Maven puts none on a class path), puts their classes on the class paths, links every res/ with Debian's aapt into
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
# Each argument is group:artifact[,artifact...]:version; prints dependency:copy's artifactItems.
items() {
  for spec in "$@"; do
    IFS=: read -r group artifacts version <<<"$spec"
    for artifact in ${artifacts//,/ }; do
      echo "<artifactItem><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>aar</type><outputDirectory>$out</outputDirectory></artifactItem>"
    done
  done
}
mkdir -p $t && {
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version><build><plugins><plugin>'
  echo '<groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>'
  out=$PWD/$t/aar items androidx.activity:activity,activity-compose,activity-ktx:1.10.1 \
    androidx.annotation:annotation-experimental:1.4.1 androidx.appcompat:appcompat-resources:1.6.1 \
    androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0 \
    androidx.compose.animation:animation-android,animation-core-android:1.7.6 \
    androidx.compose.foundation:foundation-android,foundation-layout-android:1.7.6 \
    androidx.compose.material:material-icons-core-android,material-icons-extended-android,material-ripple-android:1.7.6 \
    androidx.compose.material3:material3-android:1.3.1 androidx.compose.runtime:runtime-android,runtime-saveable-android:1.7.6 \
    androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:1.7.6 \
    androidx.core:core,core-ktx:1.13.1 androidx.core:core-viewtree:1.0.0 androidx.customview:customview,customview-poolingcontainer:1.0.0 \
    androidx.emoji2:emoji2:1.3.0 androidx.exifinterface:exifinterface:1.3.7 androidx.graphics:graphics-path:1.0.1 \
    androidx.interpolator:interpolator:1.0.0 \
    androidx.lifecycle:lifecycle-livedata-core,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate:2.8.7 \
    androidx.media3:media3-common,media3-container,media3-database,media3-datasource,media3-decoder,media3-exoplayer,media3-extractor:1.8.0 \
    androidx.profileinstaller:profileinstaller:1.4.0 androidx.savedstate:savedstate,savedstate-ktx:1.2.1 \
    androidx.security:security-crypto:1.1.0 androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.0.0 \
    androidx.vectordrawable:vectordrawable,vectordrawable-animated:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1 \
    com.google.accompanist:accompanist-drawablepainter:0.32.0 io.coil-kt:coil,coil-base,coil-compose,coil-compose-base:2.7.0
  out=$PWD/$t/aar-test items androidx.compose.ui:ui-test-android,ui-test-junit4-android:1.7.6 \
    androidx.test:annotation:1.0.1 androidx.test:core:1.5.0 androidx.test:monitor:1.8.0 androidx.test:runner:1.5.0 \
    androidx.test.espresso:espresso-core:3.5.0 androidx.test.espresso:espresso-idling-resource:3.7.0 \
    androidx.test.ext:junit:1.1.5 androidx.test.services:storage:1.4.2
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > $t/aar-pom.xml
rm -rf $t/aar $t/aar-test && mvn -q -B -f $t/aar-pom.xml dependency:copy
rm -rf $t/aars $t/res-app $t/generated-sources/r && mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
res=() packages=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  dir=$t/aars/$(basename "$aar" .aar)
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
