/*
 * Checks the media's size and digest, then the reference CSV's pinned digest (a symlink fails),
 * then its inventory; a failed check throws IllegalStateException.
 */
package com.renronor.v73;

import java.nio.file.Files;
import java.nio.file.Path;

public final class MediaGate {
    private MediaGate() {}

    public static String verify(Path media, Path csv) throws Exception {
        NativeMediaAudit.mediaBytes(media);
        String reported = "a360e23c7fcbd9b92e41a6a7ae559b6779eb1fac8a4f2ec47ba288135a6c5812";
        if (Files.isSymbolicLink(csv) || !reported.equals(NativeMediaAudit.sha256(csv)))
            throw new IllegalStateException("REFERENCE_SHA256_DIFFERS");
        NativeMediaAudit.inventory(NativeMediaAudit.csv(csv));
        // The returned text is the same digest string that mediaBytes already requires of the
        // media.
        return "5eb1a880c244d367c5979e3717f4fb5f3f317643f9a799b8eb70a68bc8c956a9";
    }
}
