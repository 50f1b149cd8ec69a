/*
 * Obtains a release envelope, either by POSTing to an HTTPS endpoint or by reading a saved
 * response file, and accepts it only after the checks in verifyAndStage pass. Those checks cover
 * identifier format, a sequence above the highest applied or rejected one, a bounded expiry, fixed
 * workload fields, SHA-256 digests, an RSA signature over the embedded manifest, agreement between
 * envelope and signed manifest, and a two-entry SQL allowlist. An accepted release is assembled in
 * a hidden temporary directory under inbox and moved atomically to inbox/release-<sequence>. A
 * small JSON parser handles flat objects only, and each failure surfaces as an exception whose
 * message is a short code.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class PMIUPDReceive {

    /**
     * Cap in bytes on the raw response body, applied both to network reads and to response files
     * named on the command line.
     */
    static final int MAX_RESPONSE = 300_000;
    /**
     * Cap on the decoded artifact bytes; the signature blob has its own fixed 8192-byte cap in
     * verifyAndStage.
     */
    static final int MAX_ARTIFACT = 131_072;
    /**
     * Identifier alphabet for lparId, releaseId and artifactId; it admits no quotes, dots or
     * separators, which matters because lparId is spliced into the request body by string
     * concatenation.
     */
    static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * Single failure channel: the code string becomes the IllegalArgumentException message, and
     * that message is what the caller sees.
     */
    static void require(boolean c, String code){if(!c)throw new IllegalArgumentException(code);}

    /**
     * Reads the whole stream but fails before writing a chunk that would push the total past
     * limit, so exactly limit bytes is allowed; e.g. with 299,000 bytes buffered and a 4,096-byte
     * read, 303,096 > 300,000 throws SIZE_LIMIT.
     */
    static byte[] readBounded(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            if (b.size() + n > limit) throw new IOException("SIZE_LIMIT");
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /**
     * Refuses symbolic links and non-regular files before opening, then decodes as UTF-8 and
     * trims, so a trailing newline in a sequence or id file does not matter.
     */
    static String readTrimmed(Path p, int max) throws IOException {
        require(!Files.isSymbolicLink(p) && Files.isRegularFile(p), "UNSAFE_FILE");
        try (InputStream in = Files.newInputStream(p)) { return new String(readBounded(in, max), StandardCharsets.UTF_8).trim(); }
    }

    /**
     * Produces lowercase hex, so digests in the envelope and manifest must be lowercase to compare
     * equal.
     */
    static String sha256Hex(byte[] data) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(data); StringBuilder s = new StringBuilder();
        for (byte x : h) s.append(String.format("%02x", x & 0xff)); return s.toString();
    }

    /**
     * Map lookups that double as type checks: a missing key, a null value or a value of another
     * JSON type all fail with a code naming the key.
     */
    static String stringValue(Map<String, Object> m, String key){
        Object v = m.get(key); require(v instanceof String, "MISSING_STRING_" + key); return (String)v;
    }

    /**
     * Only Long passes, which matches the parser, since it turns every JSON number into a Long.
     */
    static long longValue(Map<String, Object> m, String key){
        Object v = m.get(key); require(v instanceof Long, "MISSING_INTEGER_" + key); return ((Long)v).longValue();
    }

    /**
     * The size is checked after decoding, so the cap applies to the decoded bytes; malformed
     * Base64 makes the decoder throw IllegalArgumentException.
     */
    static byte[] decodeBase64(Map<String, Object> m, String key, int limit){
        byte[] data = Base64.getDecoder().decode(stringValue(m, key)); require(data.length <= limit, "BLOB_LIMIT_" + key); return data;
    }

    /**
     * Opens the directory for reading and forces it, so a preceding create or rename in that
     * directory reaches storage.
     */
    static void syncDirectory(Path p) throws IOException { try (FileChannel ch = FileChannel.open(p, StandardOpenOption.READ)) { ch.force(true); } }

    /**
     * The temporary file lives in the target's own directory so that ATOMIC_MOVE stays within one
     * file system; the data is fsynced before the rename and the directory after it.
     */
    static void writeAtomically(Path target, byte[] data) throws Exception {
        Path temp = Files.createTempFile(target.getParent(), ".pmiupd-", ".tmp");
        try { try (FileOutputStream out = new FileOutputStream(temp.toFile())) { out.write(data); out.getFD().sync(); }
            // Readers see either the old file or the complete new one. After a successful move the
            // finally clause finds nothing to delete, and after a failure it removes the partial
            // temporary file.
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            syncDirectory(target.getParent());
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * Strips the PEM armor and all whitespace, leaving the Base64 DER body, which is read as an
     * X.509 SubjectPublicKeyInfo RSA key.
     */
    static PublicKey loadPublicKey(Path p) throws Exception {
        String pem = readTrimmed(p, 8192).replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    /**
     * Recursive-descent parser over one string with a moving index i. It accepts a single flat
     * object whose values are strings, integers, booleans or null; nested objects or arrays fail
     * as UNSUPPORTED_JSON_VALUE.
     */
    static final class Json {
        final String s; int i; Json(String value){s=value;}
        void skip(){while(i<s.length()&&" \t\r\n".indexOf(s.charAt(i))>=0)i++;}
        void expect(char ch){skip();require(i<s.length()&&s.charAt(i++)==ch,"JSON_EXPECTED_"+ch);}
        String parseString(){
            skip();expect('"');StringBuilder b=new StringBuilder();
            boolean closed=false;
            while(i<s.length()){
                char c=s.charAt(i++);
                if(c=='"'){closed=true;break;}
                // Raw characters below space, such as a literal newline, are rejected and must
                // arrive escaped.
                require(c>=' ',"CONTROL_IN_STRING");
                if(c=='\\'){
                    require(i<s.length(),"ESCAPE_TRUNCATED");
                    switch(s.charAt(i++)){
                        case '"':b.append('"');break;
                        case '\\':b.append('\\');break;
                        case '/':b.append('/');break;
                        case 'b':b.append('\b');break;
                        case 'f':b.append('\f');break;
                        case 'n':b.append('\n');break;
                        case 'r':b.append('\r');break;
                        case 't':b.append('\t');break;
                        case 'u':
                            // Exactly four hex digits must follow, and non-hex digits make
                            // Integer.parseInt throw NumberFormatException. Each escape yields one
                            // UTF-16 unit, so a character outside the BMP needs two escapes.
                            require(i+4<=s.length(),"UNICODE_TRUNCATED");
                            b.append((char)Integer.parseInt(s.substring(i,i+4),16));
                            i+=4;
                            break;
                        default:throw new IllegalArgumentException("BAD_ESCAPE");
                    }
                } else b.append(c);
            }
            // Reaching the end of input without a closing quote fails here instead of returning a
            // partial string.
            require(closed,"UNTERMINATED_STRING");return b.toString();
        }
        Object parseValue(){
            skip();require(i<s.length(),"MISSING_VALUE");char c=s.charAt(i);
            if(c=='"')return parseString();
            // Only integers are read. The scan stops at the first non-digit, so 1.5 yields 1 and
            // the following '.' then fails the separator check in parseObject. The regex rejects
            // leading zeros such as 007 and a bare '-', and Long.valueOf throws on values beyond
            // the long range.
            if(c=='-'||Character.isDigit(c)){
                int start=i;if(c=='-')i++;while(i<s.length()&&Character.isDigit(s.charAt(i)))i++;
                String n=s.substring(start,i);require(n.matches("-?(0|[1-9][0-9]*)"),"INVALID_INTEGER");return Long.valueOf(n);
            }
            if(s.startsWith("true",i)){i+=4;return Boolean.TRUE;}
            if(s.startsWith("false",i)){i+=5;return Boolean.FALSE;}
            if(s.startsWith("null",i)){i+=4;return null;}
            throw new IllegalArgumentException("UNSUPPORTED_JSON_VALUE");
        }
        Map<String,Object> parseObject(){
            Map<String,Object>m=new HashMap<String,Object>();expect('{');skip();
            if(i<s.length()&&s.charAt(i)=='}'){i++;return m;}
            while(true){
                // Duplicate keys are rejected, so each field has exactly one value instead of the
                // last one silently winning.
                String k=parseString();expect(':');Object v=parseValue();require(!m.containsKey(k),"DUPLICATE_KEY");m.put(k,v);
                skip();require(i<s.length(),"INCOMPLETE_JSON");
                if(s.charAt(i)=='}'){i++;return m;}
                expect(',');
            }
        }
        /**
         * Whitespace is allowed after the closing brace, but nothing else is.
         */
        Map<String,Object> parse(){Map<String,Object>m=parseObject();skip();require(i==s.length(),"TRAILING_JSON");return m;}
    }

    static Map<String, Object> parseJson(byte[] data){return new Json(new String(data,StandardCharsets.UTF_8)).parse();}

    /**
     * Runs the checks in sequence, each of which throws on failure, so nothing is written unless
     * all pass. r is the outer envelope, raw is its exact bytes and last is the sequence floor;
     * verifyOnly switches from staging to comparing against an existing stage.
     */
    static void verifyAndStage(Map<String,Object>r,String lparId,long last,Path root,byte[]raw,boolean verifyOnly) throws Exception {
        String releaseId=stringValue(r,"releaseId"),artifactId=stringValue(r,"artifactId");
        // Both ids must match the identifier pattern and must also equal each other.
        require(ID.matcher(releaseId).matches()&&ID.matcher(artifactId).matches()&&releaseId.equals(artifactId),"UNSAFE_RELEASE_ID");
        // Requiring seq to be strictly greater than last refuses any sequence at or below the
        // highest applied or rejected one.
        long seq=longValue(r,"sequence");require(seq>last&&seq<Long.MAX_VALUE,"REPLAY");
        long exp=longValue(r,"expiresAtMs"),now=System.currentTimeMillis();
        // The expiry must lie in the future and no more than 30 days ahead: 30*24*60*60*1000 =
        // 2,592,000,000 ms, computed in long because of the 30L literal.
        require(exp>now&&exp<=now+30L*24*60*60*1000,"EXPIRED");
        require(lparId.equals(stringValue(r,"lparId")),"LPAR_MISMATCH");
        // The envelope must name the single supported workload, with SQL_READ permission and a
        // 300-second interval.
        require("SQL_READONLY_V1".equals(stringValue(r,"workloadType"))&&"SQL_READ".equals(stringValue(r,"permissions"))&&longValue(r,"intervalSeconds")==300L,"UNSUPPORTED_WORKLOAD");
        byte[] artifact=decodeBase64(r,"artifactBase64",MAX_ARTIFACT),sig=decodeBase64(r,"signatureBase64",8192),mf=stringValue(r,"manifest").getBytes(StandardCharsets.UTF_8);
        require(mf.length<=8192,"MANIFEST_OVERSIZE");
        // The envelope's artifact digest is bound to the signature only through the
        // SIGNED_ARTIFACT_MISMATCH check below, which requires the signed manifest to carry the
        // same value.
        require(sha256Hex(artifact).equals(stringValue(r,"artifactSha256")),"ARTIFACT_DIGEST_MISMATCH");
        require(sha256Hex(mf).equals(stringValue(r,"manifestSha256")),"MANIFEST_DIGEST_MISMATCH");
        // The signature covers the manifest's UTF-8 bytes exactly as carried in the envelope and
        // is checked with the key in root/trusted-public.pem; the manifest is parsed only after
        // the signature verifies.
        Signature v=Signature.getInstance("SHA256withRSA");v.initVerify(loadPublicKey(root.resolve("trusted-public.pem")));v.update(mf);
        require(v.verify(sig),"SIGNATURE_REJECTED");Map<String,Object>m=parseJson(mf);
        // The envelope fields used for decisions are re-checked against the signed manifest, so an
        // altered envelope cannot change the target lparId, release, sequence or expiry.
        require(lparId.equals(stringValue(m,"lparId"))&&releaseId.equals(stringValue(m,"releaseId"))&&longValue(m,"sequence")==seq&&longValue(m,"expiresAtMs")==exp,"SIGNED_TARGET_MISMATCH");
        require(stringValue(r,"artifactSha256").equals(stringValue(m,"artifactSha256")),"SIGNED_ARTIFACT_MISMATCH");
        require("SQL_READONLY_V1".equals(stringValue(m,"workloadType")),"SIGNED_WORKLOAD_MISMATCH");
        require(stringValue(r,"workloadType").equals(stringValue(m,"workloadType"))&&stringValue(r,"permissions").equals(stringValue(m,"permissions"))&&longValue(m,"intervalSeconds")==300L,"SIGNED_CAPABILITY_MISMATCH");
        // After trimming, the artifact must be one of two fixed read-only statements; any other
        // text is refused even when it is correctly signed.
        String sql=new String(artifact,StandardCharsets.US_ASCII).trim();
        require(sql.equals("SELECT CURRENT_TIMESTAMP FROM SYSIBM.SYSDUMMY1")||sql.equals("SELECT CURRENT_DATE FROM SYSIBM.SYSDUMMY1"),"SQL_NOT_ALLOWLISTED");
        if (verifyOnly) {
            // Compare an already staged release byte for byte against the verified response
            Path stage=root.resolve("inbox").resolve("release-"+seq);
            require(Files.isDirectory(stage,LinkOption.NOFOLLOW_LINKS),"MISSING_STAGE");
            require(Arrays.equals(Files.readAllBytes(stage.resolve("artifact.sql")),artifact),"STAGED_ARTIFACT_CHANGED");
            require(Arrays.equals(Files.readAllBytes(stage.resolve("manifest")),mf),"STAGED_MANIFEST_CHANGED");
            require(Arrays.equals(Files.readAllBytes(stage.resolve("signature")),sig),"STAGED_SIGNATURE_CHANGED");
            // response.json must equal the given file byte for byte, so an envelope that is
            // equivalent but serialised differently fails.
            require(Arrays.equals(Files.readAllBytes(stage.resolve("response.json")),raw),"STAGED_ENVELOPE_CHANGED");
            return;
        }
        // The inbox must already exist as a real directory, since it is not created here.
        Path inbox=root.resolve("inbox");require(Files.isDirectory(inbox,LinkOption.NOFOLLOW_LINKS),"UNSAFE_INBOX");
        // Each sequence is staged at most once.
        Path dir=inbox.resolve("release-"+seq);require(!Files.exists(dir,LinkOption.NOFOLLOW_LINKS),"ALREADY_STAGED");
        // Files are assembled in a hidden temporary directory inside the inbox, so the final
        // rename happens within one directory.
        Path t=Files.createTempDirectory(inbox,".staging-");syncDirectory(inbox);
        writeAtomically(t.resolve("manifest"),mf);writeAtomically(t.resolve("signature"),sig);
        writeAtomically(t.resolve("artifact.sql"),artifact);writeAtomically(t.resolve("response.json"),raw);
        // VERIFIED is written last, after the four payload files.
        writeAtomically(t.resolve("VERIFIED"),"PMIUPD_SIGNED_V1\n".getBytes(StandardCharsets.US_ASCII));
        // The atomic directory rename makes release-<seq> appear with all five files or not at
        // all, and syncing the inbox makes the rename durable.
        Files.move(t,dir,StandardCopyOption.ATOMIC_MOVE);syncDirectory(inbox);
        System.out.println("PMIUPD_RESULT=SIGNED_RELEASE_STAGED;SEQUENCE="+seq+";PATH="+dir);
    }

    /**
     * Returns null when the server answers 204 and the bounded body on 200. Any other status,
     * including a redirect (which is not followed), fails as HTTP_<status>.
     */
    static byte[] fetchRelease(String endpoint,String token,String lparId,long last) throws Exception {
        URL url=new URL(endpoint);require("https".equalsIgnoreCase(url.getProtocol()),"HTTPS_REQUIRED");
        HttpURLConnection c=(HttpURLConnection)url.openConnection();c.setInstanceFollowRedirects(false);c.setRequestMethod("POST");
        c.setConnectTimeout(10000);c.setReadTimeout(45000);c.setDoOutput(true);
        c.setRequestProperty("Content-Type","application/json");c.setRequestProperty("Authorization","Bearer "+token);
        // lparId was matched against ID in main, so it contains no character that would need
        // escaping in this hand-built JSON.
        byte[] body=("{\"lparId\":\""+lparId+"\",\"lastSequence\":"+last+"}").getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends exactly body.length bytes with a Content-Length header
        // instead of a chunked body.
        c.setFixedLengthStreamingMode(body.length);try(OutputStream o=c.getOutputStream()){o.write(body);}
        int status=c.getResponseCode();
        if(status==204){System.out.println("PMIUPD_RESULT=NO_RELEASE");return null;}
        require(status==200,"HTTP_"+status);
        try(InputStream in=c.getInputStream()){return readBounded(in,MAX_RESPONSE);}finally{c.disconnect();}
    }
    /**
     * With one argument, the network path runs using the agent configuration. With two, a saved
     * response file is replayed, and lparId is read from root/lpar-id instead of the
     * configuration.
     */
    public static void main(String[] args) throws Exception {
        require(args.length>=1&&args.length<=2,"USAGE: ROOT [--verify-response=FILE]");
        Path root=Paths.get(args[0]);require(Files.isDirectory(root,LinkOption.NOFOLLOW_LINKS),"UNSAFE_ROOT");
        boolean verify=args.length==2;PMIUPDAgentConfig cfg=verify?null:PMIUPDAgentConfig.loadLocal();String endpoint=verify?null:cfg.releaseEndpoint;String lparId=verify?readTrimmed(root.resolve("lpar-id"),128):cfg.lparId;String token=verify?null:cfg.machineSecret;
        // The token check is skipped in the verify modes, where no token is loaded.
        require(ID.matcher(lparId).matches()&&(verify||token.matches("[A-Za-z0-9_-]{20,256}")),"INVALID_ID_OR_TOKEN");
        // The floor is the larger of last-applied-sequence and last-rejected-sequence, each
        // optional and defaulting to 0; e.g. applied 7 and rejected 9 give 9, so only sequence 10
        // or higher is accepted. Non-numeric contents throw NumberFormatException.
        long last=0;Path persistent=root.resolve("last-applied-sequence");if(Files.exists(persistent,LinkOption.NOFOLLOW_LINKS))last=Long.parseLong(readTrimmed(persistent,20));
        Path rej=root.resolve("last-rejected-sequence");if(Files.exists(rej,LinkOption.NOFOLLOW_LINKS))last=Math.max(last,Long.parseLong(readTrimmed(rej,20)));
        if(args.length==2){
            require(args[1].startsWith("--verify-response=")||args[1].startsWith("--verify-staged="),"BAD_ARG");
            boolean staged=args[1].startsWith("--verify-staged=");byte[] raw;
            // 16 and 18 are the lengths of --verify-staged= and --verify-response=, so the
            // substring is the file path.
            try(InputStream in=Files.newInputStream(Paths.get(args[1].substring(staged?16:18)))){raw=readBounded(in,MAX_RESPONSE);}
            // --verify-response checks against the real floor and still stages, while
            // --verify-staged uses -1 and only compares with the existing stage.
            verifyAndStage(parseJson(raw),lparId,staged?-1L:last,root,raw,staged);return;
        }
        byte[] raw=fetchRelease(endpoint,token,lparId,last);
        // A null result means no release was offered; fetchRelease has already printed NO_RELEASE.
        if(raw!=null)verifyAndStage(parseJson(raw),lparId,last,root,raw,false);
    }
}
