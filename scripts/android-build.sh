#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root, after
# maven-dependency-plugin copied the AARs into target/aar/{compile,test}.
# Unpacks the AARs' classes, builds the merged manifest and the resource APK with aapt,
# compiles the libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail

APP=com.normenex.app
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
W=$T/android
rm -rf "$W" "$T/classes/META-INF/services" "$T/test-classes/META-INF/services"
mkdir -p "$W/aar" "$W/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/standin"

# Prints a library manifest's permissions (P), components (C) and startup meta-data (M).
components() {
  sed '/<!--/,/-->/d' "$1" | awk '
    /<application/ { if ($0 !~ /\/>/) app = 1; next }
    /<\/application>/ { app = 0; next }
    !app && /<(uses-)?permission([ >]|$)/ { perm = 1 }
    perm { print "P" $0; if ($0 ~ /\/>/) perm = 0; next }
    app && /<provider/ { prov = 1; open = 1; buf = "" }
    prov {
      buf = buf $0 "\n"
      end = /<\/provider>/ || (open && /\/>[ \t]*$/)
      if (/>/) open = 0
      if (end) {
        n = split(buf, l, "\n")
        startup = buf ~ /androidx\.startup\.InitializationProvider/
        for (i = 1; i < n; i++) {
          if (!startup) print "C" l[i]
          else if (l[i] ~ /<meta-data/) meta = 1
          if (meta) print "M" l[i]
          if (l[i] ~ /\/>/) meta = 0
        }
        prov = 0
      }
      next
    }
    app { print "C" $0 }'
}

RES=() PACKAGES=()
for aar in "$T"/aar/compile/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  [[ $aar == */test/* ]] && dest=$T/test-classes
  d=$W/aar/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    x=$W/unpacked
    rm -rf "$x"
    mkdir -p "$x"
    unzip -q -o "$jar" -d "$x"
    # one name per AAR: a clash would hide top-level Kotlin functions
    for m in "$x"/META-INF/*.kotlin_module; do
      [ -f "$m" ] && mv "$m" "$x/META-INF/$name-$(basename "$jar" .jar).kotlin_module"
    done
    if [ -d "$x/META-INF/services" ]; then
      mkdir -p "$dest/META-INF/services"
      for s in "$x"/META-INF/services/*; do cat "$s" >> "$dest/META-INF/services/$(basename "$s")"; done
      rm -rf "$x/META-INF/services"
    fi
    cp -r "$x"/. "$dest"/
  done
  components "$d/AndroidManifest.xml" >> "$W/components.txt"
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither aapt 2's <id name=".."/> nor the API 31 attribute android:lStar
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Merged manifest: the app's, plus the libraries' permissions and components.
{
  grep '^C' "$W/components.txt" | cut -c2-
  echo '        <provider android:name="androidx.startup.InitializationProvider"'
  echo '            android:authorities="${applicationId}.androidx-startup" android:exported="false">'
  grep '^M' "$W/components.txt" | cut -c2-
  echo '        </provider>'
} > "$W/components.xml"
grep '^P' "$W/components.txt" | cut -c2- > "$W/permissions.xml"
awk -v P="$W/permissions.xml" -v C="$W/components.xml" '
  /<application/ { while ((getline l < P) > 0) print l }
  /<\/application>/ { while ((getline l < C) > 0) print l }
  { print }' src/main/AndroidManifest.xml |
  sed -e "s/\${applicationId}/$APP/g" -e 's/ *tools:[A-Za-z]*="[^"]*"//g' > "$W/AndroidManifest.xml"

aapt package -f --auto-add-overlay -M "$W/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S src/main/res "${RES[@]}" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  -m -J "$W/gen" -F "$T/resources.ap_"

# The checked-in src/main/java/com/normenex/app/R.java stays the app's R class.
find "$W/gen" -name R.java ! -path "*/${APP//.//}/R.java" > "$W/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$W/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$W/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
EOF

# Key of the API stand-in server (stubs/), trusted by the tests; made here, never committed.
if [ ! -f "$T/standin/standin.p12" ]; then
  keytool -genkeypair -keystore "$T/standin/standin.p12" -storetype PKCS12 \
    -storepass standin-pass -keypass standin-pass -alias standin -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=normenex-api.example \
    -ext SAN=dns:normenex-api.example,dns:reports-api.example,dns:lookup-api.example,dns:api.example,dns:bit.ly,dns:tinyurl.com,dns:t.co,dns:goo.gl,dns:is.gd,dns:ow.ly,dns:me2.do,dns:han.gl
fi
