#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml). Maven puts no AAR on a class path, so this unpacks
# each AAR's classes into target/classes (Robolectric's own test AARs into target/test-classes)
# and links the app's resources with the AARs' ones through Debian's aapt: the ids are those of
# src/main/java/.../R.java (pinned by res/values/public.xml), the libraries get their R classes,
# and target/app.ap_ is the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes test-classes generated-sources/r
res=(-S ../src/main/res); pkgs=()
for a in aar/all/*.aar; do
    n=$(basename "$a" .aar); d=aar-x/$n
    unzip -qo "$a" -d "$d"
    out=test-classes; [ -f "aar/main/$n.aar" ] && out=classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ "$out" = classes ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    if [ -d "$d/res" ]; then
        # aapt1 knows <item type="id">, not aapt2's <id> tag
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
done
# aapt1 knows API 29 only: it gets the manifest without the service type, Robolectric the real one
sed 's/ android:foregroundServiceType="[^"]*"//' ../src/main/AndroidManifest.xml > aar-x/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M aar-x/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J generated-sources/r -F app.ap_
# the first commit's R.java stands for the app's own package
rm generated-sources/r/com/callera/tefillin/R.java
