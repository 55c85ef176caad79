#!/bin/bash
# Stand-in for the HMI runtime's start script: the real runtime can't be had here, so this starts
# one process named HMI_Runtime that runs until it is ended, detached so it outlives the watchdog.
setsid bash -c 'exec -a HMI_Runtime sleep infinity' </dev/null >/dev/null 2>&1 &
