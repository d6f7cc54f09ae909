#!/bin/bash
# Usage: link.sh ANDROID_ALL_JAR. Unpacks target/aars/*.aar, links all res with aapt, compiles R into target/classes.
set -euo pipefail
T=$PWD/target A=$PWD/target/aar
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
[ -f "$T/framework-ext.apk" ] || bash tools/framework-ext.sh "$1" "$T/framework-ext.apk"
[ -f "$T/r.stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$T/aars" -newer "$T/r.stamp")" ] && exit 0
rm -rf "$A" "$T/gen"; mkdir -p "$A/app" "$T/gen"; cp -r src/main/res "$A/app"
res=(-S "$A/app/res") pk=()
for f in "$T"/aars/material-*.aar $(ls "$T"/aars/*.aar | grep -v /material-); do
  d=$A/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pk+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
perl -0 -i -pe 'BEGIN { for my $f (@ARGV) { open F, $f; local $/; my $s = <F>; $m{$1} = $2 while $s =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
  s/\s*<macro [^>]*>[^<]*<\/macro>//g; 1 while s/\@macro\/([\w.]+)/$m{$1}/g;
  s/<id (name="[^"]*")\s*(\/>|><\/id>)/<item type="id" $1\/>/g;
  s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g;
  s/<dimen (name="[^"]*")>([^<]*%)<\/dimen>/<item type="dimen" $1>$2<\/item>/g' $(find "$A" -path '*/res/*' -name '*.xml')
find "$A" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
refs=$(grep -rhoaE --include='*.class' '[A-Za-z0-9_/]+/R\$' "$T/classes" | sort -u)
extra=$(for p in "${pk[@]}"; do grep -qF "${p//.//}/R\$" <<< "$refs" && echo "$p"; done | sort -u | paste -sd:)
echo "aapt --extra-packages $extra"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/framework-ext.apk" -J "$T/gen" -F "$T/resources.ap_" --extra-packages "$extra" \
  > "$T/aapt.log" 2>&1 || { grep -v 'Package not found\|entry count\|entryCount' "$T/aapt.log"; exit 1; }
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen" -name R.java)
touch "$T/r.stamp"
