#!/usr/bin/env bash
# Builds the app as Maven's compile steps (pom.xml runs it): `main` makes R and the binary resource
# package with Debian's aapt, then compiles Kotlin (with the kotlin-android-extensions plugin) and
# Java; `test` compiles the tests and writes the resource config that Robolectric reads.
# Inputs that Maven prepared: target/aars, target/test-aars, the class path files, target/kotlinc.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
cp="$t/aar-classes:$(cat "$t/classpath.txt")"
test_cp="$t/classes:$t/aar-classes:$t/test-aar-classes:$(cat "$t/test-classpath.txt")"

newer() { # true when a file under the given paths is newer than the stamp $1
  [ ! -f "$1" ] && return 0
  local stamp=$1; shift
  [ -n "$(find "$@" -newer "$stamp" -type f 2>/dev/null | head -n 1)" ]
}

main() {
  # each AAR: classes into one folder, resources and package kept for aapt
  local res_args=() packages=()
  for aar in "$t"/aars/*.aar; do
    local dir=$t/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" "$t/aar-classes"
      unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/aar-classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done

  if newer "$t/classes/.built" src/main stubs/java pom.xml build-android.sh; then
    rm -rf "$t/gen" "$t/classes" && mkdir -p "$t/gen" "$t/classes"
    aapt package -f -m --auto-add-overlay \
      --extra-packages "$(IFS=:; echo "${packages[*]}")" \
      -J "$t/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
      -A src/main/assets -I "$framework" -F "$t/resources.ap_"

    local kc=$(ls "$t"/kotlinc/*.jar | grep -v android-extensions | paste -sd: -)
    local ext=plugin:org.jetbrains.kotlin.android
    java -cp "$kc" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
      -no-stdlib -no-reflect -nowarn -Xskip-metadata-version-check \
      -Xnullability-annotations=@android.support.annotation:warn \
      -Xnullability-annotations=@android.annotation:warn \
      -Xplugin="$t/kotlinc/android-extensions.jar" \
      -P "$ext:package=com.pelralia.mall,$ext:variant=main;$base/src/main/res,$ext:features=views,$ext:defaultCacheImplementation=none" \
      -cp "$cp" -d "$t/classes" src/main/java stubs/java "$t/gen"

    find src/main/java stubs/java "$t/gen" -name '*.java' > "$t/java-sources.txt"
    javac -nowarn -encoding UTF-8 -proc:none -d "$t/classes" -cp "$t/classes:$cp" @"$t/java-sources.txt"
    touch "$t/classes/.built"
  fi
}

test() {
  mkdir -p "$t/test-classes/com/android/tools" "$t/test-aar-classes"
  for aar in "$t"/test-aars/*.aar; do  # the AARs that only the tests use
    if [ ! -f "$t/aars/$(basename "$aar")" ]; then
      unzip -qo -p "$aar" classes.jar > "$t/test.jar" && unzip -qo "$t/test.jar" -d "$t/test-aar-classes"
    fi
  done
  if [ -d src/test/java ] && newer "$t/test-classes/.built" src/test/java "$t/classes/.built"; then
    find src/test/java -name '*.java' > "$t/test-sources.txt"
    javac -nowarn -encoding UTF-8 -proc:none -d "$t/test-classes" -cp "$test_cp" @"$t/test-sources.txt"
    touch "$t/test-classes/.built"
  fi
  cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.pelralia.mall
EOF
}

"$1"
