/*
 * Moves file bytes to and from a repository REST endpoint at a fixed local address, all on one
 * /file path told apart by method: PUT uploads, POST updates and GET downloads. Public methods
 * build query parameters and forwarding headers, the private helpers describe each call as a
 * RestApiOperation, and exchangeEntity runs it through one shared RestTemplate. Server errors
 * become TsmanException carrying the response body, and upload replies are XML parsed into
 * FileIdentifierDto.
 */
package com.cz.cgm.tsman.erepository.service;

import com.cz.cgm.tsman.common.RestApiOperation;
import com.cz.cgm.tsman.common.TsmanException;
import com.cz.cgm.tsman.core.ServerUtils;
import com.cz.cgm.tsman.erepository.dto.FileIdentifierDto;
import com.cz.cgm.tsman.erepository.dto.FileMetadataDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.WinHttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class RestService {

    private static final Logger logger = LoggerFactory.getLogger(RestService.class);

    private static final String REST_ENDPOINT_URL = "http://127.0.0.1:12377/erepository/erepository-1/WA/rest";

    private final RestTemplate restTemplate;

    public RestService() {
        // Built once per instance from WinHttpClients.createDefault. On Windows, that client can
        // use the current logon for Negotiate or NTLM authentication.
        this.restTemplate = createRestTemplateWithAuth();
    }


    public ResponseEntity<FileIdentifierDto> addFile(Path file, HttpHeaders httpHeaders, String metadata) {
        try {
            // The whole file is read into memory as the request body.
            HttpEntity<byte[]> requestEntity = new HttpEntity<>(Files.readAllBytes(file), createHeaders(httpHeaders));

            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("metadata", metadata);

            ResponseEntity<String> response = upload(requestEntity, requestParams);

            ObjectMapper mapper = new XmlMapper();
            // The reply body is parsed as XML, so a body that is not XML fails here and is
            // rethrown as TsmanException with its message.
            FileIdentifierDto fid = mapper.readValue(response.getBody(), FileIdentifierDto.class);
            return new ResponseEntity<>(fid, response.getStatusCode());
        } catch (Exception ex) {
            logger.error("addFile - " + ex.getMessage());
            // Any exception, including a TsmanException from exchangeEntity, is wrapped again
            // using only its message text.
            throw new TsmanException("%s", ex.getMessage());
        }
    }


    public void updateFile(Path file, FileMetadataDto fileMetadataDto, HttpHeaders httpHeaders, String metadata) {
        try {

            HttpEntity<byte[]> requestEntity = new HttpEntity<>(Files.readAllBytes(file), createHeaders(httpHeaders));

            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("repo", fileMetadataDto.getRepository());
            requestParams.put("file", fileMetadataDto.getFileId());
            requestParams.put("metadata", metadata);

            // The reply is discarded; only an exception signals failure.
            update(requestEntity, requestParams);

        } catch (Exception ex) {
            logger.error("updateFile - " + ex.getMessage());
            throw new TsmanException("%s", ex.getMessage());
        }
    }

    public ResponseEntity<Resource> getFile(FileIdentifierDto fid, HttpHeaders httpHeaders) {

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("repo", fid.getRepository());
        requestParams.put("file", fid.getFileId());

        HttpEntity<String> requestEntity = new HttpEntity<>(createHeaders(httpHeaders));

        // There is no try here, so errors from exchangeEntity reach the caller unchanged.
        return download(requestEntity, requestParams);
    }


    public void saveFile(ResponseEntity<Resource> response, Path targetPath) {
        try {
            try (InputStream inputStream = response.getBody().getInputStream();
                 final FileOutputStream outputStream = new FileOutputStream(targetPath.toFile())) {
                final byte[] data = new byte[4096];
                int count;
                // read returns -1 only at end of stream, so the loop copies up to 4096 bytes per
                // pass until then.
                while ((count = inputStream.read(data)) > -1) {
                    outputStream.write(data, 0, count);
                    outputStream.flush();
                }
            }
        } catch (IOException e) {
            logger.error("saveFile - " + e.getMessage());
            throw new TsmanException("%s", e.getMessage());
        }
    }

    private ResponseEntity<String> upload(HttpEntity<byte[]> requestEntity, Map<String, String> requestParams) {
        final RestApiOperation<String> restApiOperation = new RestApiOperation<>();
        restApiOperation.setHttpMethod(HttpMethod.PUT);
        restApiOperation.setUrl("/file");
        restApiOperation.setResponseType(String.class);
        restApiOperation.setRequestParams((Map) requestParams);

        return exchangeEntity(restApiOperation, requestEntity);
    }

    private ResponseEntity<String> update(HttpEntity<byte[]> requestEntity, Map<String, String> requestParams) {
        final RestApiOperation<String> restApiOperation = new RestApiOperation<>();
        restApiOperation.setHttpMethod(HttpMethod.POST);
        restApiOperation.setUrl("/file");
        restApiOperation.setResponseType(String.class);
        restApiOperation.setRequestParams((Map) requestParams);

        return exchangeEntity(restApiOperation, requestEntity);
    }

    private ResponseEntity<Resource> download(HttpEntity<String> requestEntity, Map<String, String> requestParams) {
        final RestApiOperation<Resource> restApiOperation = new RestApiOperation<>();
        restApiOperation.setHttpMethod(HttpMethod.GET);
        restApiOperation.setUrl("/file");
        restApiOperation.setResponseType(Resource.class);
        restApiOperation.setRequestParams((Map) requestParams);

        return exchangeEntity(restApiOperation, requestEntity);
    }

    protected <R> ResponseEntity<R> exchangeEntity(RestApiOperation<R> restApiOperation, HttpEntity httpRequestEntity) {
        try {
            // Only HttpServerErrorException (5xx) is converted. A 4xx HttpClientErrorException or
            // a connection failure propagates as RestTemplate throws it.
            return restTemplate.exchange(uri(restApiOperation, REST_ENDPOINT_URL), restApiOperation.getHttpMethod(), httpRequestEntity, restApiOperation.getResponseType());
        } catch (HttpServerErrorException e) {
            logger.error(e.getResponseBodyAsString());
            throw new TsmanException("Error while calling REST API: %s", e, e.getResponseBodyAsString());
        }
    }

    protected URI uri(RestApiOperation restApiOperation, String url) {
        // build(true) treats path and query as already encoded and rejects illegal characters, so
        // parameter values such as metadata must arrive percent-encoded. With repo "r1" and file
        // "f1", the URI is the endpoint plus /file?repo=r1&file=f1, with parameter order following
        // the map.
        return UriComponentsBuilder.fromUriString(url)
                .path(restApiOperation.getUrl())
                .uriVariables(restApiOperation.getPathVariables())
                .queryParams(restApiOperation.requestParamsAsMultiValueMap())
                .build(true).toUri();
    }

    private HttpHeaders createHeaders(HttpHeaders httpHeaders) {
        // A fresh header set means no other incoming header, such as Content-Type, is forwarded.
        HttpHeaders headers = new HttpHeaders();
        // The client machine header falls back to this server's name when the incoming request
        // lacks it. The two X-CGM-AIS headers are copied as found.
        String clientMachine = httpHeaders.getFirst("X-CGM-CLIENTMACHINE");
        if (Objects.isNull(clientMachine)) {
            clientMachine = ServerUtils.getMachineName();
        }
        headers.add("Accept", "*/*");
        headers.add("X-CGM-AISTYPE", httpHeaders.getFirst("X-CGM-AISTYPE"));
        headers.add("X-CGM-AISURL", httpHeaders.getFirst("X-CGM-AISURL"));
        headers.add("X-CGM-CLIENTMACHINE", clientMachine);

        return headers;
    }

    private RestTemplate createRestTemplateWithAuth() {
        CloseableHttpClient httpClient = WinHttpClients.createDefault();
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        factory.setHttpClient(httpClient);
        return new RestTemplate(factory);
    }
}
