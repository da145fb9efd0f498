#!/usr/bin/env bash
# Unpacks the AARs listed by maven-dependency-plugin (target/aars-main.txt, target/aars-all.txt),
# puts their classes on the class path (main AARs -> target/classes, test-only AARs such as
# androidx.test:monitor -> target/test-classes; a class shipped by two AARs: the first keeps it),
# rewrites attrs that two libraries define (scripts/dedupe-attrs.py) and runs aapt over the app's
# and the AARs' resources, writing R.java files and the resource APK that Robolectric loads.
# Run from the project root (exec-maven-plugin). Usage: android-res.sh <framework-res.apk> <out.ap_>
set -euo pipefail
FRAMEWORK=${1:?framework-res.apk}
APK=${2:?output .ap_}
T=target
# Library packages whose R the first commit holds, hand-written with fixed ids: aapt makes no second
# copy of them (res/values/public.xml pins the ids they name).
HAND_WRITTEN_R=" androidx.cardview "
# Library packages of this project whose code reads an R of their own.
OWN_LIBRARY_R=(com.talmetix.dictsdk)
rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-classes/main" "$T/aar-classes/test" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
dup_classes=()
declare -A owner=()

res_args=()
packages=("${OWN_LIBRARY_R[@]}")
# AARs of compile/runtime scope. (Not `tr | grep -q` per AAR: with pipefail, grep -q exiting early
# gives tr a SIGPIPE now and then.)
declare -A main_aar=()
while IFS= read -r f; do [ -n "$f" ] && main_aar["$f"]=1; done < <(tr ':' '\n' < "$T/aars-main.txt"; echo)
while IFS= read -r f; do
  [ -n "$f" ] || continue
  name=$(basename "$f" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$f" -d "$dir"
  dest="$T/aar-classes/test"
  [ -n "${main_aar[$f]:-}" ] && dest="$T/aar-classes/main"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # The first AAR (sorted by path: androidx before com.android.support) keeps a class that a later
    # one also ships.
    while IFS= read -r c; do
      if [ -n "${owner[$c]:-}" ]; then dup_classes+=("$c: kept ${owner[$c]}, skipped $name"); else owner[$c]=$name; fi
    done < <(unzip -Z1 "$jar" | grep '\.class$' || true)
    unzip -qqn "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know the AAPT2 shorthand <id name="x"/> (lifecycle 2.3, savedstate 1.1)
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id ([^>]*[^/])/?>(</id>)?#<item type="id" \1/>#g' {} +
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)
    [[ "$HAND_WRITTEN_R" == *" $pkg "* ]] || packages+=("$pkg")
  fi
done < <(tr ':' '\n' < "$T/aars-all.txt" | sort)

if [ ${#dup_classes[@]} -gt 0 ]; then
  echo "android-res.sh: ${#dup_classes[@]} class(es) in more than one AAR (the first kept)" >&2
fi
cp -a "$T/aar-classes/main/." "$T/classes/"
cp -a "$T/aar-classes/test/." "$T/test-classes/"

# aapt 1 rejects a second definition of the same enum/flag attr (support library 27 and androidx
# both define e.g. actionBarSize): keep the first, make later ones references.
python3 scripts/dedupe-attrs.py src/main/res $(printf '%s\n' "${res_args[@]}" | grep -v '^-S$')

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

# The first -S wins: the app's own res overrides the AARs'.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$APK"
