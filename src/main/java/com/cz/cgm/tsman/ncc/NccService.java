/*
 * Obtains an access token from the local token endpoint by POSTing the NccAisInfo values as JSON
 * and reading the token field of the JSON reply. getToken is the working path: it builds a fresh
 * Apache client per call, sends the body, and returns an empty string on any failure instead of
 * throwing. exchangeEntity and uri form a separate RestTemplate route that resolves an operation's
 * path, path variables and query parameters against the same base URL and turns server errors into
 * TsmanException. Both routes share REST_ENDPOINT_URL, which is built once from RestProperties.
 */
package com.cz.cgm.tsman.ncc;

import com.cz.cgm.tsman.common.RestApiOperation;
import com.cz.cgm.tsman.common.TsmanException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.WinHttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class NccService {

    private static final Logger logger = LoggerFactory.getLogger(NccService.class);

    /**
     * Created by an instance method during construction; that method reads no other instance
     * fields, so initialization order does not affect it.
     */
    private final RestTemplate restTemplate = createRestTemplateWithAuth();
    /**
     * Static, so it is assembled once at class load from protocol, host, port and token path; the
     * token path is therefore already part of every base URL used here.
     */
    private static final String REST_ENDPOINT_URL = RestProperties.ncc_protocol + "://" + RestProperties.ncc_host + ":" + RestProperties.ncc_port + RestProperties.ncc_tokenApi;

    @SuppressWarnings("deprecation")
    private RestTemplate createRestTemplateWithAuth() {
        CloseableHttpClient httpClient = WinHttpClients.createDefault();  /* NTLM / SPNEGO auth support */
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        return new RestTemplate(requestFactory);
    }

    /**
     * Only HttpServerErrorException (5xx replies) is caught; it is logged and rethrown as
     * TsmanException with the response body filled into the message. Client errors and I/O
     * failures from RestTemplate propagate unchanged.
     */
    protected <R> ResponseEntity<R> exchangeEntity(RestApiOperation<R> restApiOperation, HttpEntity httpRequestEntity) {
        try {
            return restTemplate.exchange(
                    uri(restApiOperation, REST_ENDPOINT_URL),
                    restApiOperation.getHttpMethod(),
                    httpRequestEntity,
                    restApiOperation.getResponseType()
            );
        } catch (HttpServerErrorException e) {
            logger.error(e.getResponseBodyAsString());
            throw new TsmanException("Error while calling REST API: %s", e, e.getResponseBodyAsString());
        }
    }

    /**
     * Creates an URI to be used with the RestTemplate
     * @param restApiOperation operation
     * @param url base url
     * @return an URI for RestTemplate
     */
    protected URI uri(RestApiOperation restApiOperation, String url) {
        // The operation's URL is appended after the base, which already ends in the token path.
        // build(true) treats the components as already encoded, so callers must supply encoded
        // path variables and query values.
        return UriComponentsBuilder.fromUriString(url)
                .path(restApiOperation.getUrl())
                .uriVariables(restApiOperation.getPathVariables())
                .queryParams(restApiOperation.requestParamsAsMultiValueMap())
                .build(true)
                .toUri();
    }

    /**
     * Creates headers with a JSON content type
     * @return an HttpHeaders object with the Content-Type set
     */
    private HttpHeaders createHeaders(Map<String, Object> headers, String centralServer) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Content-Type", "application/json");

        return httpHeaders;
    }

    /**
     * Returns the reply's token field, or an empty string when the request, the read or the JSON
     * parse fails. The circulate value becomes the refresh field, and a null circulate fails on
     * unboxing and is also turned into an empty result by the outer catch.
     */
    @SuppressWarnings("deprecation")
	public String getToken(NccAisInfo nccAisInfo, Boolean circulate) {
        String result = "";
        CloseableHttpResponse response;
        // The client is closed when this block exits, so nothing is reused between calls. If the
        // helper returned null, execute throws and the outer catch logs it.
        try (CloseableHttpClient httpClient = getCloseableHttpClient()) {
            HttpPost httpPost = new HttpPost(REST_ENDPOINT_URL);

            org.apache.http.HttpEntity entity;
            httpPost.addHeader("Content-Type", "application/json");
            JSONObject json = new JSONObject();
            json.put("aisType", nccAisInfo.getAisType());
            json.put("aisUrl", nccAisInfo.getAisUrl());
            json.put("aswKey", nccAisInfo.getAswKey());
            json.put("aswSerial", nccAisInfo.getAswSerial());
            json.put("lsmClid", nccAisInfo.getLsmClid());
            json.put("refresh", circulate.booleanValue());
            json.put("test", false);
			entity = new ByteArrayEntity(json.toString().getBytes());

			httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
            // The nested try keeps parse and read errors from skipping response.close(), and logs
            // them without touching result.
            try {
                entity = response.getEntity();
                String content = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8.name());
                JSONObject readerToJson = new JSONObject(content);
                // optString yields an empty string when the reply has no token field, so a missing
                // token is not distinguished from a failed call.
                result = readerToJson.optString("token");
            } catch (Exception e) {
                logger.error(String.format("getToken->Exception|%s", e.toString()));
            } finally {
            	response.close();
            }

        } catch (Exception e) {
            logger.error(String.format("getToken->Exception|%s", e.toString()));
        }
        return result;
    }

    private static CloseableHttpClient getCloseableHttpClient() {

    	HostnameVerifier hostnameVerifier = NoopHostnameVerifier.INSTANCE;
        SSLContext sslContext = null;
            try {
				sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
				    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				        return true;
				    }
				}).build();
			} catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
			}
        // Remains null when building the SSL context threw above, and getToken then ends with an
        // empty result.
        CloseableHttpClient httpClient = null;
        if (sslContext != null) {
            httpClient = HttpClients.custom().setSSLHostnameVerifier(hostnameVerifier).setSSLContext(sslContext).build();
        }
        return httpClient;
    }
}
