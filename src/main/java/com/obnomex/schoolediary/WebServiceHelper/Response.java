/*
 * Holds what one web call sent (URL, JSON body, headers) and what came back (status code, message,
 * body, error) as plain fields filled through setters. The request fields have setters only, so
 * they are read back only through toString; the result fields have getters too.
 */
package com.obnomex.schoolediary.WebServiceHelper;

import java.util.Map;

/**
 * What one AsyncCall sent and got back. The error text is never null, so callers can test it with
 * contains.
 */
public class Response {
    private String url;
    private String jsonSent;
    private Map<String, String> headers;
    private int responseCode;
    /**
     * The message, body and error fields start empty rather than null, and the message and error
     * setters turn null into empty, so those two getters never return null.
     */
    private String responseMessage = "";
    private String responseBody = "";
    private String responseError = "";

    public void setUrl(String url) {
        this.url = url;
    }

    public void setJsonSent(String jsonSent) {
        this.jsonSent = jsonSent;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage == null ? "" : responseMessage;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        // The body is stored as passed, so a null set here comes back as null from
        // getResponseBody.
        this.responseBody = responseBody;
    }

    public String getResponseError() {
        return responseError;
    }

    public void setResponseError(String responseError) {
        this.responseError = responseError == null ? "" : responseError;
    }

    @Override
    public String toString() {
        return "Response{url='" + url + "', jsonSent='" + jsonSent + "', headers=" + headers + ", responseCode=" + responseCode
                + ", responseMessage='" + responseMessage + "', responseBody='" + responseBody + "', responseError='" + responseError + "'}";
    }
}
