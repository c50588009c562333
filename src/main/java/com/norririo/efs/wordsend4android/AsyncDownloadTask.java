/*
 * Runs one HTTP fetch off the main thread and hands the result to a listener on the main thread.
 * The first parameter picks the mode: "file" writes the response body to a file and, on success,
 * reports the fifth parameter instead of "ok". Any other value returns the response body as text.
 * HTTPS URLs go through HttpsClient and all others through a plain HttpURLConnection. The mode is
 * kept in a field so onPostExecute can pass it to the listener along with the result.
 */
package com.norririo.efs.wordsend4android;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AsyncDownloadTask extends AsyncTask<String, Void, String> {

    /**
     * When no listener is set, the result is dropped. It has to be set before execute(), because
     * onPostExecute reads it on completion.
     */
    private TaskCompleted listener = null;
    private String downloadType;

    public void SetListener(TaskCompleted listener) {
        this.listener = listener;
    }

    //在后台运行此方法，执行一个耗时的任务
    @Override
    protected String doInBackground(String... urls_param) {
        String result = "";
        try {
            // Parameter layout: [0] mode, [1] URL, and in "file" mode also [2] target directory,
            // [3] file name and [4] the value reported on success. Fewer elements throw
            // ArrayIndexOutOfBoundsException, which the IOException handler below does not catch.
            downloadType = urls_param[0];

            if (urls_param[0].equals("file")) {
                boolean bhttps = UrlDetector.isHttpsUrl(urls_param[1]);

                if (bhttps) {
                    Map<String, String> headers = new HashMap<String, String>();
                    result = HttpsClient.downloadFileFromHttpsUrl(urls_param[1], urls_param[2], urls_param[3], headers);
                } else {

                    result = DownloadFileToStorage(urls_param[1], urls_param[2], urls_param[3]);
                }

                // Example: ("file", url, dir, "a.mp3", "a.mp3") reports "a.mp3" on success. A
                // failed download keeps whatever the downloader returned, such as "error" from
                // DownloadFileToStorage.
                if(result.equals("ok"))
                    result = urls_param[4];
            } else {
                boolean bhttps = UrlDetector.isHttpsUrl(urls_param[1]);
                if (bhttps) {
                    Map<String, String> headers = new HashMap<String, String>();
                    result = HttpsClient.getResponseFromHttpsUrl(urls_param[1], headers);
                } else {

                    result = Download(urls_param[1]);
                }
            }

        } catch (IOException e) {
            // Only IOExceptions reach here. The listener then receives an empty string.
            result = "";
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null)
            listener.onTaskCompleted(result, downloadType);
    }

    /**
     * Joins the lines without separators, so a body of "a\nb" comes back as "ab". On any failure
     * it returns "" rather than a partial body.
     */
    private String Download(String urlStr) throws IOException {

        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            sb.setLength(0); // 读取失败时不返回残缺的内容
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return sb.toString();
    }

    /**
     * Copies the body in 4096-byte chunks to strPath/strFilename and returns "ok" or "error"
     * instead of throwing.
     */
    private String DownloadFileToStorage(String urlStr, String strPath, String strFilename) throws IOException {

        String strRet = null;

        OutputStream output = null;
        InputStream is = null;
        try {


            // 创建链接
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            is = urlConn.getInputStream();
            File file = new File(strPath, strFilename);
            output = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int ch = -1;
            while ((ch = is.read(buf)) != -1) {
                output.write(buf, 0, ch);
            }
            is.close();
            urlConn.connect();

            strRet = "ok";
        } catch (Exception e) {
            strRet = "error";
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            // 最后将缓冲都进文件
            if (output != null)
                try {
                    output.close();
                } catch (Exception e) {
                    // A failed close turns an earlier "ok" into "error".
                    strRet = "error";
                    e.printStackTrace();
                }
        }


        return strRet;
    }

}
