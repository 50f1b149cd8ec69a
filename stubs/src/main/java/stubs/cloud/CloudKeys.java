package stubs.cloud;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud service's keys: a self-signed TLS certificate for 127.0.0.1 (made with
 * the running JDK's keytool), the PKCS12 trust store the agent's JVM is pointed at, and the RSA
 * key pair whose private half signs releases. All of it is made at first start and kept in the
 * state directory.
 */
final class CloudKeys {
    final SSLContext tls;
    final PrivateKey signing;
    final PublicKey verifying;

    CloudKeys(Path state, String trustPassword) throws Exception {
        Path tlsDir = Files.createDirectories(state.resolve("tls"));
        Path serverStore = tlsDir.resolve("server.p12"), passFile = tlsDir.resolve("server.pass");
        if (!Files.exists(serverStore)) {
            byte[] random = new byte[18];
            new SecureRandom().nextBytes(random);
            privateFile(passFile, Base64.getUrlEncoder().encodeToString(random).getBytes(StandardCharsets.US_ASCII));
            keytool(serverStore, Files.readString(passFile));
        }
        char[] pass = Files.readString(passFile).toCharArray();
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(serverStore)) { server.load(in, pass); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(server, pass);
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // The trust store holds only this service's certificate, so a client pointed at it trusts
        // nothing else.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud-stand-in", server.getCertificate("cloud"));
        try (OutputStream out = Files.newOutputStream(state.resolve("truststore.p12"))) { trust.store(out, trustPassword.toCharArray()); }

        Path privatePath = state.resolve("signing-key.p8"), publicPath = state.resolve("signing-public.der");
        if (!Files.exists(privatePath)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            privateFile(privatePath, pair.getPrivate().getEncoded());
            Files.write(publicPath, pair.getPublic().getEncoded());
        }
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        signing = rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privatePath)));
        verifying = rsa.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicPath)));
    }

    /** Runs keytool from the JDK this service runs on; the certificate names 127.0.0.1 as an IP SAN. */
    private static void keytool(Path store, String pass) throws Exception {
        Path tool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        Process process = new ProcessBuilder(List.of(tool.toString(), "-genkeypair", "-alias", "cloud",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "825", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", pass, "-keypass", pass)).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0)
            throw new IllegalStateException("KEYTOOL_FAILED " + output.trim());
    }

    private static void privateFile(Path path, byte[] data) throws Exception {
        Files.deleteIfExists(path);
        Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        Files.write(path, data);
    }

    /** The public key as the agent reads it: PEM "PUBLIC KEY" around the X.509 encoding. */
    String publicPem() {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(verifying.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signing);
        signature.update(data);
        return signature.sign();
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(data));
    }
}
