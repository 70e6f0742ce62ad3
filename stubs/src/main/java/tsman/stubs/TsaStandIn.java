// Stand-in for the RFC 3161 timestamp authority that restamping calls, which cannot be had here. It
// answers timestamp requests over HTTP (BouncyCastle TimeStampResponseGenerator) with a self-signed
// TSA certificate valid for the given number of days. A request needs Authorization: Basic of the
// account it was started with, or Bearer of a token whose tenant has the module QTS; else HTTP 401.
package tsman.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.jalmenex.nevil.token.TokenParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Builds in its constructor a 2048-bit RSA key, a self-signed certificate whose critical extended
 * key usage allows only time stamping, and a BouncyCastle response generator, so getCertificate
 * works before start. start serves every path on 127.0.0.1. A request that is not POST gets 405,
 * and a failed Authorization check gets 401 with a Basic challenge. A request that fails to parse
 * or to be answered gets 400; otherwise the reply is 200 with the encoded response. Serials count
 * up by one from the construction time in milliseconds. A Basic header must match exactly, and a
 * Bearer token counts only if TokenParser reads it without a runtime exception and its tenant
 * lists QTS. stop may be called again after the server is gone.
 */
public class TsaStandIn {

    // The policy the TSA states when the request names none.
    private static final String TSA_POLICY = "1.2.3.4.1";

    private final int port;
    private final String basicAuthorization;
    private final X509Certificate certificate;
    private final TimeStampResponseGenerator responseGenerator;
    private final AtomicLong serialNumber = new AtomicLong(System.currentTimeMillis());
    private HttpServer server;

    public TsaStandIn(int port, int validityDays, String user, String password) throws Exception {
        this.port = port;
        this.basicAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        X500Name name = new X500Name("CN=TSA stand-in, O=tsman");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000L), new Date(now + validityDays * 86_400_000L), name, keyPair.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        DigestCalculator certIdDigest = new JcaDigestCalculatorProviderBuilder().build().get(
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
                certIdDigest, new ASN1ObjectIdentifier(TSA_POLICY));
        // The generator adds the certificates only to answers of requests with certReq set.
        tokenGenerator.addCertificates(new JcaCertStore(List.of(certificate)));
        responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tsa\"");
                send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            TimeStampResponse response;
            try (InputStream body = exchange.getRequestBody()) {
                TimeStampRequest request = new TimeStampRequest(body.readAllBytes());
                response = responseGenerator.generate(request, BigInteger.valueOf(serialNumber.incrementAndGet()), new Date());
            } catch (Exception e) {
                send(exchange, 400, "text/plain", ("Bad timestamp request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/timestamp-reply", response.getEncoded());
        }
    }

    private boolean isAuthorized(String authorization) {
        if (authorization == null) {
            return false;
        }
        if (authorization.startsWith("Basic ")) {
            return authorization.equals(basicAuthorization);
        }
        if (authorization.startsWith("Bearer ")) {
            try {
                return TokenParser.parse(authorization.substring("Bearer ".length()).trim()).getTenant().getModules()
                        .stream().anyMatch(module -> "QTS".equals(module.getCode()));
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }
}
