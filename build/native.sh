#!/bin/bash
# Native side of the Maven build: every folder src/main/c/<name>/ (the app's own libraries) and stubs/c/<name>/
# (device stand-ins) is compiled with gcc into target/native/lib<name>.so. A file LINK in a folder names, one a line,
# the libraries it links to; those are built first. Surefire gives target/native to java.library.path.
set -e
target=$1
java_home=$2
out="$target/native"
mkdir -p "$out"
declare -A dirs built
for dir in src/main/c/*/ stubs/c/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  [ "$name" = include ] || dirs[$name]=${dir%/}
done
build() {
  local name=$1 dir=${dirs[$1]} libs=()
  [ -n "${built[$name]}" ] && return
  built[$name]=1
  if [ -f "$dir/LINK" ]; then
    for dep in $(cat "$dir/LINK"); do build "$dep"; libs+=(-l"$dep"); done
  fi
  gcc -shared -fPIC -O2 -std=gnu11 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -Isrc/main/c/include -Istubs/c/include -o "$out/lib$name.so" "$dir"/*.c \
    -L"$out" "${libs[@]}" -lm -Wl,-rpath,'$ORIGIN'
}
for name in "${!dirs[@]}"; do build "$name"; done
