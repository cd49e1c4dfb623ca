#!/usr/bin/env bash
# Runs a command with the moka-operator stand-in (stubs/Operator.java) up on port 8080 and the
# environment that the library needs (defaults where unset), then stops the stand-in.
# Usage: stubs/with-operator.sh COMMAND [ARG...]
set -u
here=$(cd "$(dirname "$0")" && pwd)
export MOKA_NAME="${MOKA_NAME:-moka-example}"
export MOKA_USERNAME="${MOKA_USERNAME:-moka}"
export MOKA_PASSWORD="${MOKA_PASSWORD:-moka-password}"
export MOKA_MESSAGING_TOKEN="${MOKA_MESSAGING_TOKEN:-moka-messaging-token}"

java "$here/Operator.java" "$here/messaging-applications.properties" &
operator=$!
trap 'kill "$operator" 2>/dev/null' EXIT
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null && break
  sleep 0.2
done

"$@"
