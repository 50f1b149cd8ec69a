/*
 * Validates a recovery baseline and, in reconcile mode, repairs the live code from it. main first
 * confines both roots to an approved pair, checks each baseline class file under the recovery
 * root's good directory against baseline.sha256, and reads activation-journal from the live root.
 * preflight only reports what it finds. reconcile without a journal requires the installed bin
 * copies to match the baseline; with a journal it copies each baseline file into bin and then
 * writes recovery-state while leaving the journal in place.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Fail-closed check that verifies the recovery baseline and restores it when an activation is pending. */
public final class PMIUPDRecoveryGate {
    /**
     * Default live root; in main, the system property pmi.test.liveRoot replaces it.
     */
    private static final String ROOT="/QIBM/UserData/RenroNor/PMIUPD/CloudChannel";
    private static final String[] FILES={"PMIUPDCoordinator.class","PMIUPDCoordinator$1.class"};
    private static final String MANIFEST="baseline.sha256";
    /**
     * After normalizing, the result must sit directly inside base, which rejects names containing
     * .. or separators; base itself must already be normalized for the equals test to hold.
     */
    private static Path resolveSafe(Path base,String name) throws Exception {
        Path p=base.resolve(name).normalize();
        if(!p.getParent().equals(base)||Files.isSymbolicLink(p))throw new SecurityException("unsafe path");
        return p;
    }
    private static String sha256Hex(Path path) throws Exception {
        MessageDigest d=MessageDigest.getInstance("SHA-256");
        // Streams the file in 8 KB chunks, so the file's size does not bound memory use.
        try(InputStream in=Files.newInputStream(path)){byte[]buf=new byte[8192];for(int n;(n=in.read(buf))>=0;)if(n>0)d.update(buf,0,n);}
        StringBuilder s=new StringBuilder();for(byte b:d.digest())s.append(String.format("%02x",b&255));return s.toString();
    }
    private static void requireRegularFile(Path p) throws Exception {
        if(Files.isSymbolicLink(p)||!Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS))throw new SecurityException("file missing or symlink");
    }
    private static Map<String,String> readManifest(Path m) throws Exception {
        requireRegularFile(m);Map<String,String>out=new HashMap<String,String>();
        for(String line:Files.readAllLines(m,StandardCharsets.US_ASCII)){
            // Each line must be a lowercase 64-digit hash, two spaces, then one of the FILES
            // names, as in sha256sum output; an empty line splits into one part and fails. put
            // returning non-null catches a name listed twice.
            String[]parts=line.split("  ",-1);
            if(parts.length!=2||!parts[0].matches("[0-9a-f]{64}")||!Arrays.asList(FILES).contains(parts[1])||out.put(parts[1],parts[0])!=null)
                throw new SecurityException("invalid manifest");
        }
        // Since duplicates are already rejected, an equal size means every name in FILES has a
        // hash.
        if(out.size()!=FILES.length)throw new SecurityException("incomplete manifest");
        return out;
    }
    private static void writeMarker(Path base,String value) throws Exception {
        // CREATE_NEW plus the prior existence check means a leftover temporary marker stops the
        // run instead of being overwritten; the atomic rename then replaces recovery-state as a
        // whole.
        Path f=resolveSafe(base,"recovery-state"),tmp=resolveSafe(base,"recovery-state.tmp");
        if(Files.exists(tmp,LinkOption.NOFOLLOW_LINKS)||Files.isSymbolicLink(f))throw new SecurityException("marker conflict");
        Files.write(tmp,(value+"\n").getBytes(StandardCharsets.US_ASCII),StandardOpenOption.CREATE_NEW);
        Files.move(tmp,f,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
    }
    public static void main(String[] args) throws Exception {
        if(args.length!=3||!(args[0].equals("preflight")||args[0].equals("reconcile")))
            throw new IllegalArgumentException("mode liveRoot recoveryRoot");
        Path root=Paths.get(args[1]).toAbsolutePath().normalize(),artifacts=Paths.get(args[2]).toAbsolutePath().normalize();
        String configuredRoot=System.getProperty("pmi.test.liveRoot",ROOT);
        // The recovery root must be the live root with -Recovery appended, compared as normalized
        // absolute path strings.
        if(!root.toString().equals(configuredRoot)||!artifacts.toString().equals(root+"-Recovery")
                ||Files.isSymbolicLink(root)||Files.isSymbolicLink(artifacts)||!Files.isDirectory(root)||!Files.isDirectory(artifacts))
            throw new SecurityException("root not approved");
        Path bin=root.resolve("bin"),good=artifacts.resolve("good");
        if(Files.isSymbolicLink(bin)||Files.isSymbolicLink(good)||!Files.isDirectory(bin)||!Files.isDirectory(good))
            throw new SecurityException("unsafe code directories");
        Map<String,String>manifest=readManifest(resolveSafe(artifacts,MANIFEST));
        // The baseline is hashed before any mode-specific step, so even preflight fails on a
        // damaged baseline.
        for(String name:FILES){Path p=resolveSafe(good,name);requireRegularFile(p);if(!sha256Hex(p).equals(manifest.get(name)))throw new SecurityException("baseline hash mismatch");}
        Path journal=resolveSafe(root,"activation-journal");
        boolean pending=Files.exists(journal,LinkOption.NOFOLLOW_LINKS);
        if(pending){
            // The journal must match this exact text, including both newlines; any other content
            // is refused.
            requireRegularFile(journal);String marker=new String(Files.readAllBytes(journal),StandardCharsets.US_ASCII);
            if(!marker.equals("SCHEMA=1\nPHASE=ACTIVATING\n"))throw new SecurityException("unrecognized journal");
        }
        if(args[0].equals("preflight")){System.out.println("PMI_RECOVERY_GATE=BASELINE_VERIFIED");System.out.println("PMI_RECOVERY_GATE="+(pending?"ACTIVATION_PENDING_START_BLOCKED":"NO_PENDING_JOURNAL"));return;}
        if(!pending){
            // Without a journal, the installed files must already equal the baseline, and nothing
            // is copied.
            for(String name:FILES){Path p=resolveSafe(bin,name);requireRegularFile(p);if(!sha256Hex(p).equals(manifest.get(name)))throw new SecurityException("installed hash differs without journal");}
            System.out.println("PMI_RECOVERY_GATE=NO_PENDING_AND_HASH_VERIFIED");return;
        }
        for(String name:FILES){
            Path source=resolveSafe(good,name),dest=resolveSafe(bin,name),temp=resolveSafe(bin,name+".pmi-restore");
            if(Files.exists(temp,LinkOption.NOFOLLOW_LINKS)||Files.isSymbolicLink(dest))throw new SecurityException("destination conflict");
            // Each file is copied to a sibling temporary name and hashed before the rename, so a
            // bad copy never replaces the installed file; the hash is checked again after the
            // move.
            Files.copy(source,temp);if(!sha256Hex(temp).equals(manifest.get(name)))throw new SecurityException("staging hash mismatch");
            Files.move(temp,dest,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);
            if(!sha256Hex(dest).equals(manifest.get(name)))throw new SecurityException("restored hash mismatch");
        }
        // The marker goes into the recovery root only after every file is restored, and the
        // journal is not removed here.
        writeMarker(artifacts,"RECOVERY_VERIFIED");
        System.out.println("PMI_RECOVERY_GATE=RESTORED_HASH_VERIFIED_JOURNAL_RETAINED");
    }
}
