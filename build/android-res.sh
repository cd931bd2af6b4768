#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path and generates R with aapt.
set -euo pipefail
T=$1; FW=${2:-/usr/share/android-framework-res/framework-res.apk}
S=(); P=(com.viewpagerindicator)
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x "META-INF/*" || [ $? -eq 11 ]  # 11: nothing but META-INF (support-v4)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && P+=("$pkg")
  # androidx.core repeats the support library's attributes in other formats: its R comes from theirs
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && [ "$pkg" != androidx.core ]; then S+=(-S "$d/res"); fi
done
# ViewPagerIndicator is served only as an apklib (sources and res): its indicators are built in
V="$T/viewpagerindicator"; rm -rf "$V"
unzip -qo "$T"/apklib/library-2.4.1.apklib 'res/*' -d "$V"
for c in CirclePageIndicator TitlePageIndicator PageIndicator LinePageIndicator UnderlinePageIndicator; do
  unzip -qo "$T"/apklib/library-2.4.1.apklib "src/com/viewpagerindicator/$c.java" -d "$V"
done
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${P[*]}:net.evvotec.lib.media")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$T/viewpagerindicator/res" -A src/main/assets "${S[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
