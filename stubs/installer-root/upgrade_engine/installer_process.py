"""Stand-in for the bundled install engine: the fresh-install process.

Speaks NativeInstallPipe's line protocol on stdin/stdout. It reads
INIT|base64(mode|region|token), reports E|PHASE|, E|STEP| and E|DIAG| events,
and asks the desktop helper, which holds the SSH connection, for remote work:
  Q|REMOTE|base64(command)         -> R|OK|base64(output) or R|ERROR|...
  Q|UPLOAD|base64(path)|size       -> R|READY, then D|base64 chunks and D|END -> R|OK|
  Q|DOWNLOAD|base64(path)          -> R|READY, D|base64 lines, D|END, R|OK|
It ends with RESULT|INSTALL_COMPLETE or RESULT|<failure code>.

A fresh install here: check the target has no PMIAGENT library, send the media
to a staging save file and read it back to verify it, stage the claim token,
then create library PMIAGENT, its PMIVERSION table and a COMMITTED version row
through qsh_out db2, and read that row back.
"""
import base64
import hashlib
import re
import sys

from upgrade_engine import VERSION, media, release_id

CHUNK = 49152
STAGED_MEDIA = "/QSYS.LIB/QGPL.LIB/PMIGLIB.FILE"
CLAIM_FOLDER = "/tmp/pmi-install"
CLAIM_FILE = CLAIM_FOLDER + "/claim-token"
QSH = "/QOpenSys/usr/bin/qsh_out"
TOKEN = re.compile(r"[A-Za-z0-9_-]{1,128}")
# What may stand inside db2 "...": no quote, dollar, backquote or backslash for qsh to expand.
SQL_TEXT = re.compile(r"[A-Za-z0-9_ ,.()|'*=:?-]+")
# A bound value: letters, digits, dots and dashes only.
VALUE = re.compile(r"[A-Za-z0-9.-]{1,128}")


class Failed(Exception):
    """A step failed; the code is the RESULT reported."""


class Pipe:
    def __init__(self, requests, responses):
        self.requests, self.responses = requests, responses

    def send(self, line):
        self.responses.write((line + "\n").encode("ascii"))
        self.responses.flush()

    def read(self):
        line = self.requests.readline()
        if not line.endswith(b"\n"):
            raise Failed("HELPER_CLOSED_PIPE")
        return line.decode("ascii").rstrip("\r\n")

    def phase(self, code):
        self.send("E|PHASE|" + code)

    def step(self, code):
        self.send("E|STEP|" + code)

    def diag(self, token):
        self.send("E|DIAG|" + token)

    def remote(self, command, failure):
        self.send("Q|REMOTE|" + b64(command.encode("utf-8")))
        reply = self.read()
        if not reply.startswith("R|OK|"):
            raise Failed(failure)
        return base64.b64decode(reply[5:]).decode("utf-8", "replace")

    def upload(self, path, data, failure):
        self.send("Q|UPLOAD|" + b64(path.encode("utf-8")) + "|" + str(len(data)))
        if self.read() != "R|READY":
            raise Failed(failure)
        for start in range(0, len(data), CHUNK):
            self.send("D|" + b64(data[start:start + CHUNK]))
        self.send("D|END")
        if self.read() != "R|OK|":
            raise Failed(failure)

    def download(self, path, failure):
        self.send("Q|DOWNLOAD|" + b64(path.encode("utf-8")))
        if self.read() != "R|READY":
            raise Failed(failure)
        parts = []
        while True:
            line = self.read()
            if line == "D|END":
                break
            if not line.startswith("D|"):
                raise Failed(failure)
            parts.append(base64.b64decode(line[2:]))
        if self.read() != "R|OK|":
            raise Failed(failure)
        return b"".join(parts)


def b64(data):
    return base64.b64encode(data).decode("ascii")


def db2(sql, *values):
    """The remote command that runs one SQL statement with the db2 utility, values bound to its markers."""
    if not SQL_TEXT.fullmatch(sql) or not all(VALUE.fullmatch(value) for value in values):
        raise Failed("UNSAFE_SQL_TEXT")
    inner = 'db2 "' + sql + '"' + "".join(' "' + value + '"' for value in values)
    return QSH + " -c '" + inner.replace("'", "'\"'\"'") + "'"


def install(pipe, region, token):
    pipe.phase("VERIFYING_MEDIA")
    found = media()
    if found is None:
        raise Failed("MEDIA_NOT_AVAILABLE")
    data, sha256 = found
    version, release = VERSION, release_id(sha256)
    pipe.diag("MEDIA_BYTES_" + str(len(data)))
    pipe.diag("REGION_" + region)

    pipe.phase("CHECKING_TARGET")
    answer = pipe.remote("test ! -e /QSYS.LIB/PMIAGENT.LIB && echo PMI_FRESH=1 || echo PMI_FRESH=0",
                         "PREFLIGHT_FAILED").split()
    if answer == ["PMI_FRESH=0"]:
        raise Failed("TARGET_NOT_FRESH")
    if answer != ["PMI_FRESH=1"]:
        raise Failed("PREFLIGHT_EVIDENCE_INVALID")
    pipe.step("FRESH_ONLY_PREFLIGHT_PASSED")

    pipe.phase("TRANSFERRING_MEDIA")
    pipe.upload(STAGED_MEDIA, data, "MEDIA_UPLOAD_FAILED")
    back = pipe.download(STAGED_MEDIA, "MEDIA_READBACK_FAILED")
    if hashlib.sha256(back).hexdigest() != sha256:
        raise Failed("MEDIA_TRANSFER_DIGEST_DIFFERS")
    pipe.step("GOLD_LIBRARY_IFS_TRANSFER_VERIFIED")

    pipe.phase("STAGING_CLAIM")
    pipe.remote("mkdir -p " + CLAIM_FOLDER + " && chmod 700 " + CLAIM_FOLDER, "CLAIM_FOLDER_FAILED")
    pipe.upload(CLAIM_FILE, token.encode("ascii"), "CLAIM_UPLOAD_FAILED")
    pipe.step("FRESH_CLAIM_TOKEN_STAGED")

    pipe.phase("CREATING_LIBRARY")
    pipe.remote(db2("CREATE SCHEMA PMIAGENT"), "LIBRARY_CREATE_FAILED")
    pipe.remote(db2("CREATE TABLE PMIAGENT.PMIVERSION (ID INTEGER NOT NULL PRIMARY KEY, "
                    "VERSION VARCHAR(32) NOT NULL, RELEASE_ID VARCHAR(128) NOT NULL, "
                    "MANIFEST_SHA256 CHAR(64) NOT NULL, STATUS VARCHAR(16) NOT NULL)"),
                "VERSION_TABLE_CREATE_FAILED")
    pipe.step("GOLD_FRESH_FOUNDATION_CREATED_NOT_REGISTERED")

    pipe.phase("RECORDING_RELEASE")
    pipe.remote(db2("INSERT INTO PMIAGENT.PMIVERSION (ID, VERSION, RELEASE_ID, MANIFEST_SHA256, STATUS) "
                    "VALUES (1, ?, ?, ?, 'COMMITTED')", version, release, sha256),
                "VERSION_ROW_WRITE_FAILED")
    rows = pipe.remote(db2("SELECT 'PMI_VERSION|' CONCAT TRIM(VERSION) CONCAT '|' CONCAT TRIM(RELEASE_ID) "
                           "CONCAT '|' CONCAT TRIM(MANIFEST_SHA256) CONCAT '|' CONCAT TRIM(STATUS) "
                           "FROM PMIAGENT.PMIVERSION WHERE ID = 1"), "VERSION_ROW_READ_FAILED")
    seen = [line.strip() for line in rows.splitlines() if line.strip().startswith("PMI_VERSION|")]
    if seen != ["PMI_VERSION|" + "|".join((version, release, sha256, "COMMITTED"))]:
        raise Failed("VERSION_ROW_NOT_VERIFIED")
    pipe.step("FRESH_VERSION_ROW_COMMITTED_AND_VERIFIED")

    pipe.remote("rm -f " + STAGED_MEDIA, "STAGED_MEDIA_CLEANUP_FAILED")
    pipe.diag("STAGED_MEDIA_REMOVED")
    return "INSTALL_COMPLETE"


def main():
    pipe = Pipe(sys.stdin.buffer, sys.stdout.buffer)
    try:
        first = pipe.read()
        if not first.startswith("INIT|"):
            raise Failed("INIT_REQUIRED")
        try:
            mode, region, token = base64.b64decode(first[5:], validate=True).decode("ascii").split("|")
        except ValueError:
            raise Failed("INIT_INVALID")
        if mode != "FRESH" or region not in ("CA", "US") or not TOKEN.fullmatch(token):
            raise Failed("INIT_INVALID")
        result = install(pipe, region, token)
    except Failed as failure:
        result = str(failure)
    pipe.send("RESULT|" + result)
    return 0


if __name__ == "__main__":
    sys.exit(main())
