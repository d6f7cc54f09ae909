#!/bin/bash
# Usage: framework-ext.sh ANDROID_ALL_JAR OUT_APK. An "android" package holding SDK-35's attrs and colours at their real ids.
set -euo pipefail
d=$(dirname "$2")/framework-ext
mkdir -p "$d/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$d/AndroidManifest.xml"
for t in attr color; do
  javap -cp "$1" -constants "android.R\$$t" | awk -v t=$t '$4 == "int" && $6 == "=" { sub(";", "", $7)
    printf(t == "attr" ? "<attr name=\"%s\"/>" : "<color name=\"%s\">#0000</color>", $5)
    printf("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, $5, $7) }'
done | sed '1i<resources>' | sed '$a</resources>' > "$d/res/values/values.xml"
aapt package -f -x -M "$d/AndroidManifest.xml" -S "$d/res" -F "$2"
