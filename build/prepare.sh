#!/usr/bin/env bash
# Runs at generate-sources (pom.xml): unpacks the AARs Maven copied to target/aars, links the sources
# to compile into target/src (all of src/main/java but the files named in $1, plus the Android
# sources of the npm React Native libraries), builds the native library of src/main/cpp, and has
# aapt write R and the resource table.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
excluded=" $(echo ${1:-}) "

# 1. AARs: resources and manifests under target/aar/NAME, classes into target/classes.
mkdir -p $T/aar $T/classes
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d $T/aar/$name ] && continue
  unzip -qo "$aar" -d $T/aar/$name
  for jar in $T/aar/$name/classes.jar $T/aar/$name/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  # aapt here rejects <id name="x"/> in library values.
  if [ -d $T/aar/$name/res ]; then
    find $T/aar/$name/res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
  fi
done

# 2. Sources: every .java and .kt of src/main/java not excluded, stubs/, and the npm libraries' Android sources.
rm -rf $T/src && mkdir -p $T/src
(cd src/main/java && find . -name '*.java' -o -name '*.kt') | sed 's#^\./##' | while read -r f; do
  case "$excluded" in *" $f "*) continue ;; esac
  mkdir -p "$T/src/$(dirname "$f")"
  ln -s "$PWD/src/main/java/$f" "$T/src/$f"
done
for root in stubs \
            node_modules/react-native-orientation-locker/android/src/main/java \
            node_modules/react-native-branch/android/src/main/java \
            node_modules/@shopify/flash-list/android/src/main/kotlin \
            node_modules/@shopify/flash-list/android/src/paper/java \
            node_modules/@react-native-firebase/app/android/src/main/java \
            node_modules/@react-native-firebase/app/android/src/reactnative/java \
            node_modules/@react-native-firebase/messaging/android/src/main/java \
            node_modules/react-native-permissions/android/src/oldarch; do
  (cd $root && find . -name '*.java' -o -name '*.kt') | sed 's#^\./##' | while read -r f; do
    mkdir -p "$T/src/$(dirname "$f")"
    ln -s "$PWD/$root/$f" "$T/src/$f"
  done
done

# Of react-native-webview, only the web view config interface that SsoWebViewManager takes; of
# react-native-permissions, the old architecture's module and its implementation (its own package needs Gradle's BuildConfig).
f=com/reactnativecommunity/webview/RNCWebViewConfig.java
mkdir -p "$T/src/$(dirname $f)" && ln -s "$PWD/node_modules/react-native-webview/android/src/main/java/$f" "$T/src/$f"
f=com/zoontek/rnpermissions/RNPermissionsModuleImpl.java
ln -s "$PWD/node_modules/react-native-permissions/android/src/main/java/$f" "$T/src/$f"

# 3. The app's own native library (libmetadata_helper), built for this machine so the JVM can load it.
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o $T/native/libmetadata_helper.so src/main/cpp/metadata_helper.c
# and the stand-ins for absent native libraries (stubs/native, each says what it replaces).
for c in stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o $T/native/lib$(basename "$c" .c).so "$c" $(sed -n 's/^ \* link: //p' "$c")
done

# 4. R classes and the resource table (the old support library's resources clash with androidx's, and the
# Facebook SDK's need the support library's).
res=(-S src/main/res)
pkgs=()
for dir in $T/aar/*/; do
  case "$dir" in *-28.0.0*|*facebook-*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkg=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
mkdir -p $T/generated-sources/r/io/branch/rnbranch
# What Gradle would generate for react-native-branch: its version, read from its package.json.
version=$(sed -nE 's/^  "version": "([^"]+)".*/\1/p' node_modules/react-native-branch/package.json)
printf 'package io.branch.rnbranch;\npublic final class BuildConfig {\n  public static final String RNBRANCH_VERSION = "%s";\n}\n' "$version" \
  > $T/generated-sources/r/io/branch/rnbranch/BuildConfig.java
# and for @react-native-firebase/app: the project has no firebase.json, so its settings are "{}".
mkdir -p $T/generated-sources/r/io/invertase/firebase
printf 'package io.invertase.firebase;\npublic final class BuildConfig {\n  public static final String FIREBASE_JSON_RAW = "{}";\n}\n' \
  > $T/generated-sources/r/io/invertase/firebase/BuildConfig.java
# The assets, with Debian's tesseract English trained data in place of src/main/assets' placeholder (the app's own
# is not in this repository): the OCR engine stand-in reads it.
rm -rf $T/assets && cp -r src/main/assets $T/assets
cp "$(ls /usr/share/tesseract-ocr/*/tessdata/eng.traineddata | tail -1)" $T/assets/
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $T/aapt/android-14.jar -F $T/resources.ap_
