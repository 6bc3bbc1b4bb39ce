#!/usr/bin/env bash
# Étape de ressources du build (appelée par pom.xml) : déballe les AAR, met leurs classes dans
# target/classes, fait compiler les ressources par l'aapt de Debian (R.java et APK de ressources)
# et indique à Robolectric où les trouver.
set -euo pipefail
cible=target
cadre=/usr/share/android-framework-res/framework-res.apk
sources=(-S src/main/res)
paquets=()
for aar in "$cible"/aar/*.aar; do
    dossier="${aar%.aar}"
    rm -rf "$dossier" && mkdir -p "$dossier"
    unzip -q -o "$aar" -d "$dossier" 'classes.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true
    [ -f "$dossier/classes.jar" ] && unzip -q -o "$dossier/classes.jar" -x 'META-INF/*' -d "$cible/classes"
    if [ -d "$dossier/res" ]; then
        # Le framework-res de Debian ne connaît pas android:lStar (API 31) : retiré des copies ;
        # son aapt ne lit pas <id name=…/> : écrit en <item type="id" …/>.
        find "$dossier/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
            -e 's/ android:lStar="[^"]*"//g' -e 's/<id name=/<item type="id" name=/g' {} +
        sources+=(-S "$dossier/res")
        paquets+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$cible/generated-sources/r" "$cible/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sources[@]}" -I "$cadre" \
    -J "$cible/generated-sources/r" -F "$cible/ressources.apk" \
    --extra-packages "$(IFS=:; echo "${paquets[*]}")"
cat > "$cible/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$cible/ressources.apk
android_custom_package=fr.landatro.appli
FIN
