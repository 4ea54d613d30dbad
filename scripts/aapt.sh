#!/bin/bash
# Unpacks the aar dependencies that Maven copied to $1/aars, puts their classes in $1/classes and
# runs aapt over the app's res plus the support and Play Services resources: R for the app and the
# libraries in $1/generated-sources/r, and the resource table Robolectric loads in $1/resources.ap_.
set -e
B="$1"; FRAMEWORK="$2"
mkdir -p "$B/aar" "$B/classes" "$B/generated-sources/r"
args=(); pkgs=com.belrorix.library
for f in "$B"/aars/*.aar; do
	d="$B/aar/$(basename "$f" .aar)"
	if [ ! -d "$d" ]; then
		mkdir -p "$d"; unzip -qo "$f" -d "$d"
		if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$B/classes" ; fi
	fi
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	case "$p" in android.support.*|com.google.android.gms.*)
		pkgs="$pkgs:$p"; if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi;;
	esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
	-I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" --extra-packages "$pkgs"
