#!/bin/sh
# Stand-in for the distribution's birchhome.sh: records the install folder it runs under.
cd "$(dirname "$0")/.." && pwd -P > install-birch/BIRCH_HOME
