#!/usr/bin/env bash
# Starts the app under Robolectric and prints the screen and the app's log lines.
# Usage: build/start.sh [COMPONENT] [--action A] [--data URI] [--type MIME] [--flags 0x...] [--extras k=v,k2=v2] [--prefs k=v] [--qualifiers Q] [--page JSON-ARRAY] [--webcontent k=v,...] [--console NAME,PIN[,PASSCODE[,TEXT]]] [--steps JSON-ARRAY] [--invoke k=v,...]
#        [--installed PACKAGE,...] [--grant PERMISSION,...] [--multiwindow 1] [--frames N] [--code TEXT] [--back 1]   (the device's part: README)
#        build/start.sh --dispatch 'k=v,...;k=v,...' [--page JSON-ARRAY]   (the SSO service's operations behind its caller check)
#        build/start.sh --module NAME [--method METHOD [--args JSON-ARRAY]]   (calls a native module as JavaScript does; without a method it prints its constants)
#        build/start.sh --views JSON-ARRAY   (creates and drives React views and module calls, step by step)
#        (--action, --data, --type, --flags and --extras also give the launch intent of the --module and --views runs)
# With no COMPONENT the manifest's launcher activity starts.
set -euo pipefail
cd "$(dirname "$0")/.."
args=()
if [ $# -gt 0 ] && [ "${1#--}" = "$1" ]; then args+=("-Dcomponent=$1"); shift; fi
while [ $# -gt 0 ]; do
  case "$1" in
    --action) args+=("-Daction=$2") ;;
    --data) args+=("-Ddata=$2") ;;
    --type) args+=("-Dmimetype=$2") ;;
    --extras) args+=("-Dextras=$2") ;;
    --flags) args+=("-Dflags=$2") ;;
    --module) args+=("-Dmodule=$2") ;;
    --method) args+=("-Dmethod=$2") ;;
    --args) args+=("-Dargs=$2") ;;
    --views) args+=("-Dviews=$2") ;;
    --qualifiers) args+=("-Dqualifiers=$2") ;;
    --prefs) args+=("-Dprefs=$2") ;;
    --page) args+=("-Dpage=$2") ;;
    --webcontent) args+=("-Dwebcontent=$2") ;;
    --topjson) args+=("-Dtopjson=$2") ;;
    --console) args+=("-Dconsole=$2") ;;
    --invoke) args+=("-Dinvoke=$2") ;;
    --dispatch) args+=("-Ddispatch=$2") ;;
    --installed) args+=("-Dinstalled=$2") ;;
    --grant) args+=("-Dgrant=$2") ;;
    --frames) args+=("-Dframes=$2") ;;
    --code) args+=("-Dcode=$2") ;;
    --multiwindow) args+=("-Dmultiwindow=$2") ;;
    --back) args+=("-Dback=$2") ;;
    --steps) args+=("-Dsteps=$2") ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
  shift 2
done
mvn -B -q test -Dtest=Start -Drobolectric.logging=stdout -Dsurefire.failIfNoSpecifiedTests=false \
  -DtrimStackTrace=false "${args[@]}"
