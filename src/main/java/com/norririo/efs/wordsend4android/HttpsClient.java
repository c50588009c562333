/*
 * Opens an HTTPS connection with the given request headers and streams its body either into
 * memory, decoded as UTF-8, or into a file in a given directory. Both public methods share open,
 * which sets the headers before the connection is used, and copy, which moves 4096-byte chunks
 * until end of stream.
 */
package com.norririo.efs.wordsend4android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The https side of AsyncDownloadTask: a text answer, or a file saved to storage.
 */
public class HttpsClient {

    private static HttpsURLConnection open(String strURL, Map<String, String> headers) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(strURL).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        return conn;
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            os.write(buf, 0, n);
        }
        // copy closes the input only after the whole body has been read; closing the output is
        // left to the caller.
        is.close();
    }

    public static String getResponseFromHttpsUrl(String strURL, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        copy(open(strURL, headers).getInputStream(), os);
        return os.toString("UTF-8");
    }

    public static String downloadFileFromHttpsUrl(String strURL, String strPath, String strFilename, Map<String, String> headers) throws IOException {
        InputStream is = open(strURL, headers).getInputStream();
        OutputStream os = new FileOutputStream(new File(strPath, strFilename));
        try {
            copy(is, os);
        } finally {
            // The file stream is closed even when copy throws, and the IOException still reaches
            // the caller.
            os.close();
        }
        // Every failure arrives as an IOException, so a normal return always yields "ok".
        return "ok";
    }
}
