#!/bin/sh
# Stand-in for the Etoys application's Linux start script: logs its start in ../started.log.
echo "etoys.sh" "$@" >> "$(dirname "$0")/../started.log"
