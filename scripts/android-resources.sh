#!/usr/bin/env bash
# Installs Capacitor's bridge from npm, then turns the AARs that Maven copied to target/aars into
# what javac and Robolectric read: each AAR's classes go into target/classes, and one aapt run
# makes R and resources.ap_ from Capacitor's and the AARs' res, with the example app's manifest
# and assets.
set -euo pipefail
base=$1
target=$base/target
capacitor=$base/node_modules/@capacitor/android/capacitor/src/main
(cd "$base" && npm ci --no-audit --no-fund)

rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes"
resources=(-S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    # Braze's res is left out: aapt 1 rejects it, and only its in-app message views use it.
    case $(basename "$aar") in android-sdk-*) continue ;; esac
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no android:lStar (API 29's framework has none) and no <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
        resources+=(-S "$dir/res")
    fi
done

cp "$capacitor/assets/native-bridge.js" "$target/assets/"
cp -r "$base/example/assets/." "$target/assets/"
aapt package -f -m -M "$base/example/AndroidManifest.xml" "${resources[@]}" --auto-add-overlay \
    --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
    -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_"
