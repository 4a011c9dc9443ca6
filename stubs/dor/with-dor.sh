#!/usr/bin/env bash
# Stand-in for a DOR card and its driver (a device): runs the given command with
# /proc/driver/domhub and /dev/dhc0w<pair>d<A|B> served by dor_driver.py, in a private mount
# namespace (run as root), so that nothing is left behind when it ends. The simulated DOMs run
# from target/stf.jar (or $STF_CLASSPATH) on ports $DOR_BASE_PORT (5000) to $DOR_BASE_PORT+3.
# Usage: stubs/dor/with-dor.sh java -jar target/stf.jar tests true 1 20
set -u
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "${DOR_NAMESPACE:-}" ]; then
  exec env DOR_NAMESPACE=1 unshare -m --propagation private "$0" "$@"
fi
jar=$(realpath -m "${STF_CLASSPATH:-$here/../../target/stf.jar}")
dir=$(mktemp -d)
mount -t tmpfs none "$dir"
mkdir "$dir/fs" "$dir/upper" "$dir/work"
/usr/bin/python3 "$here/dor_driver.py" "$dir/fs" "$jar" "${DOR_BASE_PORT:-5000}" &
driver=$!
cleanup() {
  kill $driver
  wait $driver
  umount -l /dev /proc/driver/domhub /proc/driver "$dir/fs" 2>/dev/null
  umount -l "$dir"
  rmdir "$dir"
}
trap cleanup EXIT
for i in $(seq 50); do [ -d "$dir/fs/domhub" ] && break; sleep 0.1; done
mount -t tmpfs none /proc/driver
mkdir /proc/driver/domhub
mount --bind "$dir/fs/domhub" /proc/driver/domhub
mount -t overlay overlay -o "lowerdir=/dev,upperdir=$dir/upper,workdir=$dir/work" /dev
for f in "$dir"/fs/dev/*; do ln -s "$f" "/dev/$(basename "$f")"; done
"$@"
