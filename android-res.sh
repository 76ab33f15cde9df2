#!/bin/sh
# Unzips the AARs, links all resources with aapt and compiles R.
set -e
cd target
res=""
for aar in aars/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d androidx
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
# aapt 1 refuses <id name=…/>; <item type="id" …/> declares the same id.
sed -i 's/<id name=/<item type="id" name=/' $(grep -l '<id name=' aars/*/res/values/values.xml)
mkdir -p gen classes
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res -J gen -F app.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
javac -d classes $(find gen -name '*.java')
