#!/usr/bin/env bash
# Android build steps for an app module, run by Maven (antrun) in the module's folder:
#   android.sh aars TARGET       unpack the classes of the AARs that Maven copied to TARGET/aar (and
#                                TARGET/aar-test, for the tests only), and the resources of each one
#   android.sh aapt TARGET R_PKG make resources.ap_ from the manifest, src/main/res, src/main/assets
#                                and the AARs' resources; with R_PKG, also R for that package, the
#                                comma-separated EXTRA_R packages and each AAR's package
set -euo pipefail
step=$1 target=$2

case $step in
aars)
  cd "$target"
  mkdir -p classes aar-test-classes aar-res
  unpack() {
    for a in "$1"/*.aar; do
      [ -e "$a" ] || continue
      rm -rf tmp-aar
      unzip -qo "$a" classes.jar -d tmp-aar && unzip -qo tmp-aar/classes.jar -d "$2"
      if [ "$3" = res ] && unzip -l "$a" 'res/*' >/dev/null 2>&1; then
        name=$(basename "$a" .aar)
        unzip -qo "$a" 'res/*' AndroidManifest.xml -d "aar-res/$name"
      fi
    done
    rm -rf tmp-aar
  }
  unpack aar classes res
  unpack aar-test aar-test-classes none
  ;;
aapt)
  r_pkg=${3:-}
  args=(-M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk
        -F "$target/resources.ap_" --auto-add-overlay)
  [ -d src/main/res ] && args+=(-S src/main/res)
  [ -d src/main/assets ] && args+=(-A src/main/assets)
  extra=${EXTRA_R:-}
  for d in "$target"/aar-res/*/; do
    [ -d "$d/res" ] || continue
    args+=(-S "$d/res")
    extra="$extra,$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  done
  if [ -n "$r_pkg" ]; then
    mkdir -p "$target/generated-sources/r"
    args+=(-m -J "$target/generated-sources/r")
    extra=$(echo "$extra" | tr ',' '\n' | grep -v '^$' | sort -u | paste -sd: -)
    [ -n "$extra" ] && args+=(--extra-packages "$extra")
  fi
  aapt package -f "${args[@]}"
  ;;
esac
