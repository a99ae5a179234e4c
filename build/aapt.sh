#!/bin/bash
# Links the app's resources with those of every unpacked AAR, as the Android Gradle plugin would:
#   aapt.sh MANIFEST APP_RES OUT_APK GEN_DIR FRAMEWORK_APK AAR_DIR...
# AAR_DIR holds one folder per AAR (res/, AndroidManifest.xml, R.txt), as build/unpack-aar.xml leaves it.
# Writes OUT_APK (resources.arsc + compiled XML + manifest) and R.java for the app's package and
# for each library package that has resources (aapt --extra-packages: same ids everywhere).
set -euo pipefail
manifest=$1 appres=$2 out=$3 gen=$4 framework=$5; shift 5
args=(-S "$appres")
# the app's assets (beside the manifest) go into the package as well
assets=$(dirname "$manifest")/assets
[ -d "$assets" ] && args+=(-A "$assets")
pkgs=()
work=$(dirname "$out")/aar-res; mkdir -p "$work"
for d in "$@"; do
  for lib in "$d"/*/; do
    [ -s "$lib/R.txt" ] || continue            # no resources, no R class
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$lib/res" ]; then
      # aapt 1 predates the short form <id name="x"/> that AAR values use: rewrite to <item type="id">
      fixed="$work/$(basename "$lib")"; rm -rf "$fixed"; mkdir -p "$fixed"; cp -r "$lib/res" "$fixed/"
      find "$fixed/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      args+=(-S "$fixed/res")
    fi
  done
done
mkdir -p "$gen" "$(dirname "$out")"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${args[@]}" -I "$framework" -J "$gen" \
  ${extra:+--extra-packages "$extra"} -F "$out"
# an R.java that the sources give (ids pinned by res/values/public.xml) takes the place of aapt's
[ -z "${GIVEN_R:-}" ] || rm -f "$gen/$GIVEN_R"
