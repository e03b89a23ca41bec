#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that copy-dependencies left in
# target/dependency, their classes into target/classes (test-scope ones into target/test-classes),
# then runs aapt over this app's resources and theirs: R for each package into
# target/generated-sources/r and the resource apk, with the assets, into target/bouncy-ball.ap_.
set -euo pipefail
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/test-classes target/generated-sources/r
res=()
packages=(fm.castbox.theme.lib)
for aar in target/dependency/*/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=target/classes
    [[ $aar == target/dependency/test/* ]] && classes=target/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ "$classes" = target/classes ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J target/generated-sources/r -F target/bouncy-ball.ap_
