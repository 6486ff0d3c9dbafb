#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aar
# (classes into target/classes, test-only ones into target/test-classes) and compiles
# src/main/res with each library's res into target/resources.ap_ with Debian's aapt, writing the
# libraries' R classes into target/generated-sources/r. nl.lanmevia.tv.R stays as committed:
# src/main/res/values/public.xml keeps its numbers.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r
res=() packages=()
for aar in aar/*.aar aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    into=classes
    if [[ $aar == aar-test/* ]]; then
        [ -e "aar/$name.aar" ] && continue
        into=test-classes
    fi
    dir=aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$into" && jar xf "../$jar" && rm -rf META-INF)
        done
        # aapt v1 reads neither <id name=".."/> (lifecycle) nor android:lStar (API 31, core)
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} + 2>/dev/null || true
    fi
    [ "$into" = classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F resources.ap_ -J generated-sources/r \
    --custom-package "${packages[0]}" --extra-packages "$extra"
