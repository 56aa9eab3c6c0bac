/*
 * Holds an HTTP status with its response text, and performs one blocking request with
 * HttpURLConnection to produce such a pair. The static send method writes an optional body and
 * reads the error stream or the normal stream depending on the status. It decodes the bytes as
 * UTF-8 and disconnects in a finally block, whatever the outcome.
 */
package com.dorbefen.locationmanager.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** An HTTP answer: status and body. {@link #send} makes the request. */
public final class HttpResponse {
    private final int status;
    private final String responseText;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        // A null text is stored as an empty string, so getResponseText never returns null.
        this.responseText = responseText != null ? responseText : "";
    }

    public int getStatus() { return status; }
    /**
     * Only statuses 200 to 299 count as success; any other code, 3xx included, is a failure to
     * callers.
     */
    public boolean isSuccess() { return status >= 200 && status < 300; }
    public String getResponseText() { return responseText; }

    /** Sends {@code body} with {@code method} to {@code url} and reads the answer. */
    public static HttpResponse send(String method, String url, byte[] body, String contentType,
                                    Map<String, String> headers, int timeoutMs) throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            // Content-Type is set before the extra headers, so a "Content-Type" entry in headers
            // replaces it.
            conn.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            }
            // With a null body nothing is written and output is not enabled.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) { out.write(body); }
            }
            int status = conn.getResponseCode();
            // For 4xx and 5xx the normal stream throws, so the error stream is read instead; it
            // can be null when there is no body, which gives empty text.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] chunk = new byte[4096];
                    for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                }
            }
            return new HttpResponse(status, new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }
}
