"""Stand-in for the installer's bundled install engine (upgrade_engine).

The real engine ships inside the signed installer bundle; this small one does
the same two jobs for the desktop helper (InstallerDesktop, NativeInstallPipe):
desktop_install reports install readiness from what lies in the bundle root,
and installer_process drives a fresh install over the helper's SSH connection.
Python standard library only.
"""
import hashlib
import os
import stat

# Bundle-relative location of the install media, as InstallerDesktop.MEDIA_NAME.
MEDIA = "payload/gold-three-save/PMIGLIB.savf"
# The release this engine installs.
VERSION = "1.0.0"


def root():
    """The bundle root: the folder that holds this package."""
    return os.path.dirname(os.path.dirname(os.path.abspath(__file__)))


def media_file():
    return os.path.join(root(), *MEDIA.split("/"))


def media():
    """(bytes, sha256) of the media, or None unless it is a regular file (no symlink)."""
    path = media_file()
    try:
        if not stat.S_ISREG(os.lstat(path).st_mode):
            return None
        with open(path, "rb") as handle:
            data = handle.read()
    except OSError:
        return None
    return data, hashlib.sha256(data).hexdigest()


def release_id(sha256):
    """The release id recorded on the target: the version and the media digest's head."""
    return "GOLD-THREE-" + VERSION + "-" + sha256[:12].upper()
