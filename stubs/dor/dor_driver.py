"""Stand-in for a DOR card and its domhub driver (a device no machine here has).

A FUSE file system with the driver's tree under domhub/ (bufsiz, blocking, pwrall, one card dhc0
with fpga and two pairs, each with is-plugged, pwr and domA/, domB/ with is-communicating and
softboot) and the device files under dev/ (dhc0w<pair>d<A|B>). Powering a pair on starts a
simulated terminal server (sim.TerminalServer from the jar) with its two DOMs, in configboot, on
ports base+2*pair and base+2*pair+1 of 127.0.0.1; powering it off stops them. Each open of a
device file is a new connection to its DOM: what is written goes to the DOM, and a read returns
at once what the DOM sent at least 150 ms before (the DOR link's latency), or nothing.
Usage: python3 dor_driver.py MOUNTPOINT JAR BASEPORT (with with-dor.sh)
"""
import errno
import socket
import stat
import subprocess
import sys
import threading
import time

from fusepy import FUSE, FuseOSError, Operations

LATENCY = 0.15
PAIRS = 2
DOMS = "AB"


class DORDriver(Operations):
    def __init__(self, jar, base):
        self.jar, self.base = jar, base
        self.servers = {}
        self.blocking = "1"
        self.links = {}
        self.next_fh = 1
        self.mutex = threading.Lock()

    def powered(self, pair):
        return pair in self.servers

    def power(self, pair, on):
        if on and not self.powered(pair):
            self.servers[pair] = subprocess.Popen(
                ["java", "-cp", self.jar, "sim.TerminalServer", str(self.base + 2 * pair), "2"],
                stdout=subprocess.DEVNULL)
        elif not on and self.powered(pair):
            server = self.servers.pop(pair)
            server.terminate()
            server.wait()

    def files(self):
        """path -> text to read, or None for a directory; device files map to their port."""
        tree = {"/": None, "/domhub": None, "/dev": None,
                "/domhub/bufsiz": "4096\n", "/domhub/blocking": self.blocking + "\n",
                "/domhub/pwrall": "", "/domhub/dhc0": None, "/domhub/dhc0/fpga": "FREV 21\n"}
        for p in range(PAIRS):
            d = "/domhub/dhc0/pair%d" % p
            tree[d] = None
            tree[d + "/is-plugged"] = "card 0 pair %d is plugged in.\n" % p
            tree[d + "/pwr"] = "card 0 pair %d power is %s.\n" % (
                p, "on" if self.powered(p) else "off")
            for i, dom in enumerate(DOMS):
                tree[d + "/dom" + dom] = None
                tree[d + "/dom%s/is-communicating" % dom] = "card 0 pair %d dom %s is %scommunicating\n" % (
                    p, dom, "" if self.powered(p) else "NOT ")
                tree[d + "/dom%s/softboot" % dom] = ""
                tree["/dev/dhc0w%dd%s" % (p, dom)] = self.base + 2 * p + i
        return tree

    def getattr(self, path, fh=None):
        tree = self.files()
        if path not in tree:
            raise FuseOSError(errno.ENOENT)
        mode = stat.S_IFDIR | 0o755 if tree[path] is None else stat.S_IFREG | 0o666
        now = time.time()
        return {"st_mode": mode, "st_nlink": 2, "st_size": 0,
                "st_atime": now, "st_mtime": now, "st_ctime": now}

    def readdir(self, path, fh):
        prefix = path.rstrip("/") + "/"
        return [".", ".."] + [p[len(prefix):] for p in self.files()
                              if p.startswith(prefix) and "/" not in p[len(prefix):] and p != "/"]

    def open(self, path, flags):
        target = self.files().get(path)
        with self.mutex:
            fh = self.next_fh
            self.next_fh += 1
        if isinstance(target, int):
            pair = int(path[len("/dev/dhc0w")])
            if not self.powered(pair):
                raise FuseOSError(errno.ENODEV)
            self.links[fh] = Link(target)
        return fh

    def read(self, path, size, offset, fh):
        if fh in self.links:
            return self.links[fh].read(size)
        text = self.files()[path].encode()
        return text[offset:offset + size]

    def write(self, path, data, offset, fh):
        if fh in self.links:
            self.links[fh].sock.sendall(data)
            return len(data)
        value = data.decode().strip()
        with self.mutex:
            if path == "/domhub/blocking":
                self.blocking = value
            elif path == "/domhub/pwrall":
                for p in range(PAIRS):
                    self.power(p, value == "on")
            elif path.endswith("/pwr"):
                self.power(int(path[len("/domhub/dhc0/pair")]), value == "on")
        return len(data)

    def truncate(self, path, length, fh=None):
        return 0

    def release(self, path, fh):
        link = self.links.pop(fh, None)
        if link:
            link.sock.close()
        return 0

    def destroy(self, path):
        for p in list(self.servers):
            self.power(p, False)


class Link:
    """One open device file: a connection to the DOM, with what it sent and when."""

    def __init__(self, port):
        deadline = time.time() + 10
        while True:
            try:
                self.sock = socket.create_connection(("127.0.0.1", port))
                break
            except OSError:
                if time.time() > deadline:
                    raise FuseOSError(errno.EBUSY)
                time.sleep(0.1)
        self.received = []
        self.mutex = threading.Lock()
        threading.Thread(target=self.listen, daemon=True).start()

    def listen(self):
        while True:
            try:
                data = self.sock.recv(4096)
            except OSError:
                return
            if not data:
                return
            with self.mutex:
                self.received.append((time.time() + LATENCY, data))

    def read(self, size):
        out = b""
        now = time.time()
        with self.mutex:
            while self.received and self.received[0][0] <= now and len(out) < size:
                due, data = self.received.pop(0)
                take = data[:size - len(out)]
                out += take
                if len(take) < len(data):
                    self.received.insert(0, (due, data[len(take):]))
        return out


if __name__ == "__main__":
    driver = DORDriver(sys.argv[2], int(sys.argv[3]))
    try:
        FUSE(driver, sys.argv[1], foreground=True, direct_io=True, allow_other=True)
    finally:
        driver.destroy(None)
