#!/usr/bin/env bash
# Stand-in for the BIRCH download server: serve.sh [PORT]
# Packs the stand-in distribution beside this script into a temporary folder laid out as the installer asks for it
# (CURRENT/VERSION, VERSION/framework.tar.gz, VERSION/binaries-PLATFORM.tar.gz) and serves it on 127.0.0.1.
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-8000}
version=stand-in-1
site=$(mktemp -d)
trap 'kill $pid 2>/dev/null; rm -rf "$site"' EXIT
trap 'exit' TERM INT

mkdir -p "$site/CURRENT" "$site/$version"
echo "$version" > "$site/CURRENT/VERSION"
tar czf "$site/$version/framework.tar.gz" -C "$here/framework" .
for platform in linux-intel linux-x86_64 solaris-sparc solaris-amd64 osx-x86_64 winxp-32; do
	mkdir -p "$site/bin/bin-$platform"
	cp -p "$here/binaries/"* "$site/bin/bin-$platform/"
	tar czf "$site/$version/binaries-$platform.tar.gz" -C "$site/bin" "bin-$platform"
done

cd "$site"
python3 -m http.server --bind 127.0.0.1 "$port" & pid=$!
wait $pid
