import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

public final class PendingResultStore {
    private PendingResultStore() {
    }

    public static void put(Path destination, String content) throws Exception {
        if (content == null || content.length() > 4096 || content.indexOf('\u0000') >= 0) {
            throw new SecurityException("INVALID_RESULT");
        }
        // A single trailing newline is dropped before storing and comparing.
        String normalized = content.endsWith("\n") ? content.substring(0, content.length() - 1) : content;
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(destination)
                    || Files.size(destination) > 4096) {
                throw new SecurityException("UNSAFE_PENDING_RESULT");
            }
            String existing = new String(Files.readAllBytes(destination), StandardCharsets.UTF_8);
            if (!existing.equals(normalized)) {
                throw new SecurityException("CONFLICTING_PENDING_RESULT");
            }
            return;
        }

        Path parent = destination.getParent();
        if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(parent)) {
            throw new SecurityException("UNSAFE_RESULT_DIR");
        }
        Path temporary = Files.createTempFile(parent, ".pending-", ".tmp");
        try {
            Files.write(temporary, normalized.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.TRUNCATE_EXISTING);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
            try (FileChannel directory = FileChannel.open(parent, StandardOpenOption.READ)) {
                directory.force(true);
            }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
