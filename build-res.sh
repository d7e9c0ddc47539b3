#!/bin/bash
# Unpacks the support library's AARs (classes onto the class path, res beside the app's) and runs
# Debian's aapt: R for the app and the AARs that use their own R, and the resource apk with assets.
set -e
aars=$1; target=$2; framework=$3
cd "$aars"
rm -rf x "$target/gen"; mkdir -p x "$target/classes" "$target/gen"
res=()
for aar in *.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "x/$name"; unzip -qo "$aar" -d "x/$name"
  if [ -f "x/$name/classes.jar" ]; then unzip -qo "x/$name/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]; fi
  if [ -d "x/$name/res" ]; then res+=(-S "$aars/x/$name/res"); fi
done
cd "$target/.."
aapt package -f -m --auto-add-overlay -J "$target/gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.mediacompat \
  -F "$target/app.ap_"
