"""Stand-in for the bundled install engine: install readiness.

Prints one JSON line in the form InstallerDesktop.installReadiness() and
InstallerTargetGate.signedVersion() read, computed from the media in the
bundle root, and exits 0:
  {"installAvailable":true,"version":"x.y.z",...} when the media is a regular file,
  {"installAvailable":false,"reason":...} otherwise.
"""
import json
import sys

from upgrade_engine import MEDIA, VERSION, media, release_id


def readiness():
    found = media()
    if found is None:
        return {"installAvailable": False, "reason": "MEDIA_NOT_PRESENT", "media": MEDIA}
    data, sha256 = found
    return {"installAvailable": True, "version": VERSION, "releaseId": release_id(sha256),
            "media": MEDIA, "mediaBytes": len(data), "mediaSha256": sha256}


def main():
    # Key order and compact separators matter: callers test the exact prefix.
    print(json.dumps(readiness(), separators=(",", ":")))
    return 0


if __name__ == "__main__":
    sys.exit(main())
