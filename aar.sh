#!/bin/sh
# Unpacks each AAR dependency into target/classes and makes R for the app and every AAR with aapt.
set -e
res=""; pkgs=""
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
	done
	[ -d "$dir/res" ] && res="$res -S $dir/res"
	pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
	-J target/generated-sources/r -F target/resources.ap_
