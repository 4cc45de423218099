#!/bin/sh
# Stand-in for the distribution's setplatform.sh: records the platform it is given.
echo "$1" > "$(dirname "$0")/PLATFORM"
