#!/usr/bin/env bash
# Build step (pom.xml runs it in generate-sources): unpacks the AARs that Maven copied to
# target/aar/{main,test}, puts their classes on the class path (target/classes, target/test-classes),
# compiles the app's resources with theirs into one resource APK with Debian's aapt, checks that
# aapt gives the app's resources the ids that R.java holds, and tells Robolectric where it all is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; aar=$t/aar; gen=$t/generated-sources/r
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$aar/x" "$gen"; mkdir -p "$aar/x" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

first=(material appcompat)     # the first -S wins: material and appcompat before the rest
res=(); later=(); pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for f in "$aar/$scope"/*.aar; do
    d=$aar/x/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
    [ $scope = test ] && continue
    if [ -d "$d/res" ]; then
      # aapt v1 reads none of these aapt2 forms: <id name=".."/>, format= on an android: attr, @id/ ahead of its @+id/
      { grep -rlE '<id name=|format="[a-z|]*" name="android:' "$d/res" || true; } | xargs -r sed -i -E \
        's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[a-z|]*" name="(android:[^"]*)"#<attr name="\1"#g'
      find "$d/res" -path '*/layout*' -name '*.xml' | xargs -r sed -i 's#"@id/#"@+id/#g'
      case $(basename "$d") in material-*|appcompat-[0-9]*) res+=(-S "$d/res");; *) later+=(-S "$d/res");; esac
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" "${later[@]}" -I "$fw" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"

# The app's R.java is fixed: aapt's R for kr.solvovik.sky must give every field it shares the same value.
declare -A want; cls=""
while IFS= read -r line; do
  [[ $line =~ class\ ([a-z_]+) ]] && cls=${BASH_REMATCH[1]}
  [[ $line =~ int\ ([A-Za-z0-9_]+)\ =\ ([0-9]+)\; ]] && want[$cls.${BASH_REMATCH[1]}]=${BASH_REMATCH[2]}
done < src/main/java/kr/solvovik/sky/R.java
bad=0; cls=""
while IFS= read -r line; do
  [[ $line =~ class\ ([a-z_]+) ]] && cls=${BASH_REMATCH[1]}
  if [[ $line =~ int\ ([A-Za-z0-9_]+)=0x([0-9a-f]+)\; ]]; then
    k=$cls.${BASH_REMATCH[1]}; v=$((16#${BASH_REMATCH[2]}))
    if [[ -n ${want[$k]:-} && ${want[$k]} != "$v" ]]; then echo "R.$k: aapt gives $v, R.java holds ${want[$k]}" >&2; bad=1; fi
  fi
done < "$gen/kr/solvovik/sky/R.java"
[ $bad = 0 ] || { echo "resource ids differ from R.java: pin them in src/main/res/values/public.xml" >&2; exit 1; }
rm "$gen/kr/solvovik/sky/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=kr.solvovik.sky
PROPS
