#!/bin/bash
# Runs after every successful login, as the portal's service user: runs each plug-in's login hook
# (plugins/*/bin/ef.login.hook), whose XML output is added to the login result.
for hook in "${EF_ROOT}"/plugins/*/bin/ef.login.hook; do
    [ -x "${hook}" ] && "${hook}"
done
exit 0
