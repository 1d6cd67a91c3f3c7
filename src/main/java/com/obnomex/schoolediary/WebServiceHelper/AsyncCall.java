/*
 * Performs one HTTP or HTTPS request on a background thread and reports the outcome to an
 * AsyncCallListener on the main thread. The caller passes the URL as the first execute parameter.
 * doInBackground sets JSON headers and the optional Authorization and DBAuth headers, can build a
 * multipart body from fileList followed by a JSON part, and sends jsonString for any method other
 * than GET. It collects the status, message and body into a Response, which also records the URL,
 * the JSON sent and the headers map it fills in. onPostExecute then sorts the Response into
 * onSuccess or onFailure.
 */
package com.obnomex.schoolediary.WebServiceHelper;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AsyncCall extends AsyncTask<String, Void, Response> {
    private final AsyncCallListener listener;
    /**
     * Read only when isMultipart is true; the seven-argument constructor leaves it null.
     */
    private List<File> fileList;
    private final String method;
    private final String jsonString;
    private final String auth;
    private final String dbAuth;
    /**
     * needAuth and needDbAuth decide whether auth and dbAuth are sent at all; when they are false,
     * those strings are ignored.
     */
    private final boolean needAuth;
    private final boolean needDbAuth;
    private boolean isMultipart = false;

    /**
     * Plain JSON request with no file parts.
     */
    public AsyncCall(boolean needAuth, String auth, boolean needDbAuth, String dbAuth, String method, String jsonString, AsyncCallListener listener) {
        this.listener = listener;
        this.method = method;
        this.jsonString = jsonString;
        this.auth = auth;
        this.needDbAuth = needDbAuth;
        this.dbAuth = dbAuth;
        this.needAuth = needAuth;
    }

    /**
     * Multipart variant; when isMultipart is true, fileList must be non-null, because the loop
     * calls size() on it.
     */
    public AsyncCall(boolean needAuth, String auth, boolean needDbAuth, String dbAuth, boolean isMultipart, List<File> fileList,
                     String method, String jsonString, AsyncCallListener listener) {
        this.listener = listener;
        this.method = method;
        this.jsonString = jsonString;
        this.auth = auth;
        this.needDbAuth = needDbAuth;
        this.dbAuth = dbAuth;
        this.needAuth = needAuth;
        this.isMultipart = isMultipart;
        this.fileList = fileList;
    }

    @Override
    protected Response doInBackground(String... param) {
        // Only the first parameter is used, as the full URL.
        String url = param[0];
        // Each header set on the connection is mirrored into this map, so the Response shows what
        // was sent.
        Map<String, String> headers = new HashMap<>();
        Response res = new Response();
        res.setUrl(url);
        res.setJsonSent(jsonString);
        res.setHeaders(headers);
        try {
            // check for http or https
            if (url.startsWith("https:")) {
                // The cast holds because a URL starting with "https:" opens an HttpsURLConnection.
                HttpsURLConnection httpsConn = (HttpsURLConnection) new URL(url).openConnection();
                httpsConn.setRequestMethod(method);
                httpsConn.setRequestProperty("Cache-Control", "no-cache");
                httpsConn.setRequestProperty("Content-Type", "application/json");
                httpsConn.setRequestProperty("Accept", "application/json");
                // Both timeouts are 30 seconds; a timeout arrives as an IOException and ends up as
                // the response error.
                httpsConn.setConnectTimeout(30000);
                httpsConn.setReadTimeout(30000);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("Cache-Control", "no-cache");
                if (needAuth) {
                    httpsConn.setRequestProperty("Authorization", auth);
                    headers.put("Authorization", auth);
                }
                if (needDbAuth) {
                    httpsConn.setRequestProperty("DBAuth", dbAuth);
                    headers.put("DBAuth", dbAuth);
                }

                String attachmentName = "Content-Disposition: form-data; name=\"multifile\"; filename=\"";
                StringBuffer isMultipartFileSend = new StringBuffer();
                if (isMultipart) {
                    // Each file becomes one part: the boundary line, a Content-Disposition naming
                    // field multifile and the file name, a generic content type, a blank line,
                    // then the raw bytes and CRLF. With two files the body holds two such parts,
                    // followed by the header of the json part.
                    for (int i = 0; i < fileList.size(); ++i) {
                        attachmentName = "Content-Disposition: form-data; name=\"multifile\"; filename=\"" + fileList.get(i).getName() + "\"";
                        isMultipartFileSend.append("--").append("==================================").append("\r\n");
                        isMultipartFileSend.append(attachmentName).append("\r\n");
                        isMultipartFileSend.append("Content-Type: */*").append("\r\n");
                        isMultipartFileSend.append("\r\n");
                        // A file that cannot be read aborts the whole request through this
                        // IOException, which the catch below stores as the response error; nothing
                        // is sent.
                        byte[] fileBytes = getBytesFromFile(fileList.get(i));
                        if (fileBytes == null) {
                            throw new IOException("Could not read file " + fileList.get(i).getName());
                        }
                        // ISO-8859-1 maps each byte 0–255 to the char of the same value, so
                        // writeBytes later recovers the original bytes exactly: byte 0xE9 becomes
                        // char U+00E9 and is written back as 0xE9.
                        isMultipartFileSend.append(new String(fileBytes, StandardCharsets.ISO_8859_1)).append("\r\n");
                        Log.e("School eDiary", "isMultiPart" + isMultipartFileSend.toString());
                        // Because this is set inside the loop, multipart/form-data replaces
                        // application/json only when fileList has at least one file.
                        httpsConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "==================================");
                        headers.put("Content-Type", "multipart/form-data; boundary=" + "==================================");
                    }
                    // This last part opens the json field; its content is jsonString, written
                    // separately below as UTF-8, and the closing boundary follows it.
                    isMultipartFileSend.append("--").append("==================================").append("\r\n");
                    isMultipartFileSend.append("Content-Disposition: form-data; name=\"json\"").append("\r\n");
                    isMultipartFileSend.append("Content-Type: application/json; charset=UTF-8").append("\r\n");
                    isMultipartFileSend.append("\r\n");
                }

                // GET writes no body, so jsonString and any multipart text are ignored. The
                // comparison is exact and case-sensitive, so "get" takes the body branch.
                if (method.equals("GET")) {
                    httpsConn.connect();
                } else {
                    // setDoOutput has to come before connect, because getOutputStream below
                    // depends on it.
                    httpsConn.setDoOutput(true);
                    httpsConn.setDoInput(true);
                    httpsConn.connect();

                    DataOutputStream output = new DataOutputStream(new BufferedOutputStream(httpsConn.getOutputStream()));
                    if (isMultipart) {
                        // The file parts and the JSON part's headers go ahead of the JSON, and the
                        // closing boundary follows it. writeBytes emits only the low eight bits of
                        // each char.
                        output.writeBytes(isMultipartFileSend.toString());
                    }
                    // The JSON is sent as UTF-8 bytes, unlike the multipart header text, which
                    // writeBytes emits one byte per char.
                    output.write(jsonString.getBytes(StandardCharsets.UTF_8));
                    if (isMultipart) {
                        output.writeBytes("\r\n--" + "==================================" + "--\r\n");
                    }
                    output.flush();
                    output.close();
                }

                // getResponseCode waits for the status line, so the code and message are stored
                // before the body is read.
                res.setResponseCode(httpsConn.getResponseCode());
                res.setResponseMessage(httpsConn.getResponseMessage());
                // getInputStream throws IOException for status 400 and above, so those responses
                // go to the catch block; the code and message stored just above stay in res.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpsConn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                // readLine drops line terminators, so a multi-line body is joined without
                // newlines.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                res.setResponseBody(response.toString());
            } else {
                // Plain-HTTP branch for every URL not starting with "https:". It repeats the HTTPS
                // steps on an HttpURLConnection, so a change to one branch needs the same change
                // in the other.
                HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
                httpConn.setRequestMethod(method);
                httpConn.setRequestProperty("Cache-Control", "no-cache");
                httpConn.setRequestProperty("Content-Type", "application/json");
                httpConn.setRequestProperty("Accept", "application/json");
                httpConn.setConnectTimeout(30000);
                httpConn.setReadTimeout(30000);
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("Cache-Control", "no-cache");
                if (needAuth) {
                    httpConn.setRequestProperty("Authorization", auth);
                    headers.put("Authorization", auth);
                }
                if (needDbAuth) {
                    httpConn.setRequestProperty("DBAuth", dbAuth);
                    headers.put("DBAuth", dbAuth);
                }

                String attachmentName = "Content-Disposition: form-data; name=\"multifile\"; filename=\"";
                StringBuffer isMultipartFileSend = new StringBuffer();
                if (isMultipart) {
                    for (int i = 0; i < fileList.size(); ++i) {
                        attachmentName = "Content-Disposition: form-data; name=\"multifile\"; filename=\"" + fileList.get(i).getName() + "\"";
                        isMultipartFileSend.append("--").append("==================================").append("\r\n");
                        isMultipartFileSend.append(attachmentName).append("\r\n");
                        isMultipartFileSend.append("Content-Type: */*").append("\r\n");
                        isMultipartFileSend.append("\r\n");
                        byte[] fileBytes = getBytesFromFile(fileList.get(i));
                        if (fileBytes == null) {
                            throw new IOException("Could not read file " + fileList.get(i).getName());
                        }
                        isMultipartFileSend.append(new String(fileBytes, StandardCharsets.ISO_8859_1)).append("\r\n");
                        Log.e("School eDiary", "isMultiPart" + isMultipartFileSend.toString());
                        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "==================================");
                        headers.put("Content-Type", "multipart/form-data; boundary=" + "==================================");
                    }
                    isMultipartFileSend.append("--").append("==================================").append("\r\n");
                    isMultipartFileSend.append("Content-Disposition: form-data; name=\"json\"").append("\r\n");
                    isMultipartFileSend.append("Content-Type: application/json; charset=UTF-8").append("\r\n");
                    isMultipartFileSend.append("\r\n");
                }

                if (method.equals("GET")) {
                    httpConn.connect();
                } else {
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    httpConn.connect();

                    DataOutputStream output = new DataOutputStream(new BufferedOutputStream(httpConn.getOutputStream()));
                    if (isMultipart) {
                        output.writeBytes(isMultipartFileSend.toString());
                    }
                    output.write(jsonString.getBytes(StandardCharsets.UTF_8));
                    if (isMultipart) {
                        output.writeBytes("\r\n--" + "==================================" + "--\r\n");
                    }
                    output.flush();
                    output.close();
                }

                res.setResponseCode(httpConn.getResponseCode());
                res.setResponseMessage(httpConn.getResponseMessage());
                BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                res.setResponseBody(response.toString());
            }
        } catch (IOException e) {
            // Any IOException, including connection failures and timeouts, becomes the error text;
            // res keeps whatever fields were set before the failure.
            res.setResponseError(e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, logging the whole Response.
            Log.e("School eDiary", "Response = " + res.toString());
        }
        return res;
    }

    /**
     * Returns the file's contents, or null if reading throws; the caller turns null into an
     * IOException. API 26 and later use Files.readAllBytes, older versions a single read into a
     * buffer sized from file.length().
     */
    private byte[] getBytesFromFile(File file) {
        byte[] bytesArray = null;

        try {
            if (Build.VERSION.SDK_INT >= 26) {
                bytesArray = Files.readAllBytes(file.toPath());
            } else {
                // For a missing file, length() is 0 and FileInputStream then throws
                // FileNotFoundException, which the catch below handles.
                bytesArray = new byte[(int) file.length()];
                FileInputStream fis = new FileInputStream(file);
                fis.read(bytesArray); //read file into bytes[]
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("School eDiary", "getBytesFromFile: ", e);
        }
        return bytesArray;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Response result) {
        super.onPostExecute(result);
        // The connection-failure phrases are checked before the status code; on a match the
        // message is replaced with a user-facing one and the call goes to onFailure.
        if (result.getResponseError().contains("Unable to resolve host") || result.getResponseError().contains("Connection closed by peer") || result.getResponseError().contains("failed to connect to")) {
            result.setResponseMessage("Could not connect to server. Please check your internet connection.");
            listener.onFailure(result);
        } else if (result.getResponseCode() == 200 ||
                (result.getResponseCode() == 3090 && (result.getResponseMessage().toLowerCase().contains("disabled")))) {
            listener.onSuccess(result);
        } else {
            listener.onFailure(result);
        }
    }
}
