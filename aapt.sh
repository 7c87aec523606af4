#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes beside the build's and makes R with Debian's aapt.
# The androidx packages whose R classes stand in src/main/java are left out of --extra-packages.
set -e
mkdir -p target/generated-sources/r target/classes
RES_DIRS=''; EXTRA_PACKAGES='com.brinodex.filechooser'
OWN=" $(cd src/main/java && find androidx -name R.java | sed 's#/R.java##; s#/#.#g' | tr '\n' ' ') "
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && (cd target/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*' || true)
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#' {} +
  RES_DIRS="$RES_DIRS -S $d/res"; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [[ "$OWN" == *" $pkg "* ]] || EXTRA_PACKAGES="$EXTRA_PACKAGES:$pkg"
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $RES_DIRS --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ --extra-packages $EXTRA_PACKAGES
