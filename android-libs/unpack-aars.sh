#!/usr/bin/env bash
# Unpacks every aar that copy-dependencies put in target/aar-files: the whole aar under
# target/aars/<artifactId>, its classes.jar and libs/*.jar into target/classes.
set -euo pipefail
target=$1
mkdir -p "$target/aars" "$target/classes"
stamp="$target/aars/.done"
[ -f "$stamp" ] && [ -z "$(find "$target/aar-files" -newer "$stamp" -name '*.aar')" ] && exit 0
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  # aapt v1 does not know the aapt2-only <id name="x"/> form inside <resources>.
  if [ -d "$dir/res" ]; then
    { grep -rl '<id name=' "$dir/res" --include='*.xml' || true; } | while read -r f; do
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$f"
    done
  fi
done
rm -f "$target"/classes/META-INF/*.SF "$target"/classes/META-INF/*.RSA "$target"/classes/META-INF/*.DSA
touch "$stamp"
