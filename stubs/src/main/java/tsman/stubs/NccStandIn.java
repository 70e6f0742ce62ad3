// Stand-in for the NCC token service (https://127.0.0.1:12343/ncc/token/get), a sign-in service
// that also reports purchased modules; it cannot be had here. Over HTTPS with a self-signed
// certificate made at start, it answers {"token": JWT} for a request with an aswKey: claims "exp"
// and "tenant" = {"sapId": <lsmClid>, "modules": [...]}. It answers unpaid (no modules); only a
// test's own call (addModule, setTokenLifetime) changes that.
package tsman.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public class NccStandIn {

    private final int port;
    private final List<String> modules = new CopyOnWriteArrayList<>();
    private final Algorithm algorithm = Algorithm.HMAC256(new SecureRandom().generateSeed(32));
    private volatile Duration tokenLifetime = Duration.ofHours(8);
    private HttpsServer server;

    public NccStandIn(int port) {
        this.port = port;
    }

    public void addModule(String code) {
        modules.add(code);
    }

    public void setTokenLifetime(Duration tokenLifetime) {
        this.tokenLifetime = tokenLifetime;
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        server.createContext("/ncc/token/get", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject request = new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        int status = 401;
        JSONObject answer = new JSONObject();
        if (!request.optString("aswKey").isEmpty()) {
            List<Map<String, Object>> tenantModules = new ArrayList<>();
            modules.forEach(code -> tenantModules.add(Map.of("code", code)));
            Map<String, Object> tenant = new HashMap<>();
            tenant.put("sapId", request.optString("lsmClid"));
            tenant.put("modules", tenantModules);
            answer.put("token", JWT.create().withExpiresAt(Instant.now().plus(tokenLifetime)).withClaim("tenant", tenant).sign(algorithm));
            status = 200;
        } else {
            answer.put("error", "aswKey is required");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    private static SSLContext createSslContext() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        Instant now = Instant.now();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(365))),
                name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        char[] password = "ncc".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("ncc", keyPair.getPrivate(), password, new X509Certificate[] {certificate});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }
}
