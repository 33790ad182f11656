package com.garbero.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST that carries one file part.
 */
public class ClientHttpRequest {

    private final HttpURLConnection connection;
    /**
     * The random suffix makes it unlikely that the file's bytes contain the boundary line.
     */
    private final String boundary = "----GarberoBoundary" + Strings.randomString();
    private String name;
    private String filename;
    private InputStream in;
    private String contentType;

    public ClientHttpRequest(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // 30 seconds each for connecting and between reads, so a stalled upload fails instead of
        // hanging.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        // The boundary here must equal the one post() writes, where each use is prefixed with
        // "--".
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Sets the file part: its form name, file name, content and type (null for a plain byte stream).
     */
    public void setParameter(String name, String filename, InputStream in, String contentType) throws IOException {
        this.name = name;
        this.filename = filename;
        this.in = in;
        this.contentType = contentType == null ? "application/octet-stream" : contentType;
    }

    /**
     * Sends the request; a status outside 2xx throws. The content stream is closed in any case.
     *
     * @return the response body
     */
    public InputStream post() throws IOException {
        try {
            OutputStream os = connection.getOutputStream();
            // Part header lines end with CRLF, and a blank line separates them from the file
            // bytes; name and filename are written as they stand.
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                    + filename + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
            byte[] buf = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1.
            for (int n; (n = in.read(buf)) != -1; ) {
                os.write(buf, 0, n);
            }
            // The closing boundary has a trailing "--" after the last part.
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            os.close();
        } finally {
            // The content stream is closed even when writing fails; setParameter must have been
            // called first.
            in.close();
        }
        // getInputStream throws IOException for a 4xx or 5xx status.
        return connection.getInputStream();
    }
}
