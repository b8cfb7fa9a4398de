#!/bin/bash
# Runs a command inside a private LAN: a fresh network namespace whose wlan0 holds 10.77.0.1/24, with
# the real Samba (smbd, config stubs/lan/smb.conf) serving a scratch copy of stubs/library as the guest
# share [video] and of its Sternenstaub folder as the share [private] (user nfo, password nfo-pass).
# Usage (as root, from any folder; the command runs in the repo root): stubs/lan/run-in-lan.sh mvn -o -B test
# Needs Debian's samba; with libnss-wrapper the user lives in scratch files, else it is added by useradd.
# The command gets NFO_LAN_IP, NFO_SMB_DIR (folder holding video/ and private/), NFO_SMB_USER, NFO_SMB_PASS.
# smbd is stopped and the scratch folder removed afterwards; the exit code is the command's.
set -e
self=$(readlink -f "$0")
cd "$(dirname "$self")/../.."
[ -n "$NFO_IN_LAN" ] || NFO_IN_LAN=1 exec unshare -n "$self" "$@"
unset NFO_IN_LAN
ip link set lo up
ip link add wlan0 type veth peer name wpeer
ip addr add 10.77.0.1/24 dev wlan0
ip link set wlan0 up
ip link set wpeer up

D=$(mktemp -d /tmp/nfo-lan.XXXXXX)
pid=
stop() {
  [ -n "$pid" ] && kill -TERM "$pid" 2>/dev/null && wait "$pid"
  rm -rf "$D"
}
trap stop EXIT
trap 'exit 130' INT TERM
chmod 755 "$D"
mkdir -p "$D"/var/{lock,state,cache,run,private,ncalrpc,binddns,log} "$D"/share/{video,private}
chmod 700 "$D/var/private"
cp -r stubs/library/. "$D/share/video/"
cp -r stubs/library/Sternenstaub "$D/share/private/"
chmod -R a+rwX "$D/share"
sed "s|@SCRATCH@|$D|g" stubs/lan/smb.conf > "$D/smb.conf"

# user nfo: through Debian's libnss-wrapper (private passwd/group files) if present, else in /etc/passwd
nw=(env)
lib=$(ls /usr/lib/*/libnss_wrapper.so 2>/dev/null | head -1)
if [ -n "$lib" ]; then
  printf 'root:x:0:0::/root:/bin/sh\nnobody:x:65534:65534::/nonexistent:/bin/false\nnfo:x:4711:4711::/nonexistent:/bin/false\n' > "$D/passwd"
  printf 'root:x:0:\nnogroup:x:65534:\nnfo:x:4711:\n' > "$D/group"
  nw=(env LD_PRELOAD="$lib" NSS_WRAPPER_PASSWD="$D/passwd" NSS_WRAPPER_GROUP="$D/group")
elif ! id nfo >/dev/null 2>&1; then
  useradd --no-create-home --shell /usr/sbin/nologin nfo
fi
printf 'nfo-pass\nnfo-pass\n' | "${nw[@]}" smbpasswd -c "$D/smb.conf" -s -a nfo >/dev/null

"${nw[@]}" smbd --foreground -s "$D/smb.conf" -l "$D/var/log" </dev/null >"$D/var/log/stdout" 2>&1 &
pid=$!
for i in $(seq 100); do
  (exec 3<>/dev/tcp/10.77.0.1/445) 2>/dev/null && break
  [ "$i" = 100 ] && { echo "smbd did not start:" >&2; cat "$D"/var/log/* >&2; exit 1; }
  sleep 0.1
done

export NFO_LAN_IP=10.77.0.1 NFO_SMB_DIR="$D/share" NFO_SMB_USER=nfo NFO_SMB_PASS=nfo-pass
set +e
"$@"
exit $?
