#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into target/aars: its classes go to target/classes, its res
# is linked with the app's resources by Debian's aapt, which writes R for every package.
set -e
out=target/aars
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res) pkgs=com.dalralix.estimatemyapp
for aar in "$out"/*.aar; do
  dir="${aar%.aar}"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -F target/app.ap_ -J target/generated-sources/r
