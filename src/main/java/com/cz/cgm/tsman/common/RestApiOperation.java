/*
 * Describes one REST call as a mutable bean: HTTP method, URL relative to a base, the class the
 * response body is mapped to, query parameters and path variables. Setters fill it, and
 * requestParamsAsMultiValueMap turns the query parameters into encoded strings for a URI builder.
 */
package com.cz.cgm.tsman.common;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriUtils;

/**
 * One REST call: method, path relative to the service's base URL, response type, query
 * parameters and path variables.
 */
public class RestApiOperation<R> {

    private HttpMethod httpMethod;
    private String url;
    private Class<R> responseType;
    /**
     * Both maps start empty, so a call with no parameters or variables needs no setter.
     * setRequestParams replaces the map itself, and getPathVariables hands out the live map for
     * callers to fill.
     */
    private Map<String, Object> requestParams = new HashMap<>();
    private Map<String, Object> pathVariables = new HashMap<>();

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Class<R> getResponseType() {
        return responseType;
    }

    public void setResponseType(Class<R> responseType) {
        this.responseType = responseType;
    }

    public void setRequestParams(Map<String, Object> requestParams) {
        this.requestParams = requestParams;
    }

    public Map<String, Object> getPathVariables() {
        return pathVariables;
    }

    /**
     * Query parameters as UriComponentsBuilder takes them for build(true): values already encoded,
     * so '&', '=' and '+' in them stay part of the value; a null value is sent as an empty one.
     */
    public MultiValueMap<String, String> requestParamsAsMultiValueMap() {
        MultiValueMap<String, String> result = new LinkedMultiValueMap<>();
        // Each value is turned into a string and percent-encoded as UTF-8, so "a&b=c" becomes
        // "a%26b%3Dc". Being a HashMap, requestParams gives the parameters no fixed order.
        requestParams.forEach((key, value) -> result.add(key, value == null ? "" : UriUtils.encode(value.toString(), StandardCharsets.UTF_8)));
        return result;
    }
}
