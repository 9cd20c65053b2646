#!/usr/bin/env bash
# Builds the module and runs its tests; arguments go on to Maven (-Dtest=Example runs the example).
# React Native's classes come from its npm package, in an aar that Maven can't use, so they are
# unpacked first; aapt writes R and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
rn=lib/react-native-0.59.10.jar
if [ ! -f $rn ]; then
  mkdir -p lib/npm
  (cd lib/npm && npm pack -q react-native@0.59.10 > /dev/null && tar xzf react-native-0.59.10.tgz --wildcards '*.aar')
  unzip -p lib/npm/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar classes.jar > $rn
  rm -rf lib/npm
fi
mkdir -p target/generated-sources/r
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
mvn -B -ntp test "$@"
