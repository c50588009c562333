/*
 * Runs a small HTTP server on a fixed port that lets a browser list word lists, download one as a
 * text attachment, or upload a text file that is stored as a word list. All three actions go
 * through the shared static mActivity. startServer stops any previous ServerThread, then builds a
 * new one, whose constructor binds the port, and runs its accept loop on a new thread. Each
 * accepted connection gets its own thread, which reads the raw request, finds the multipart
 * boundary if there is one, and hands both to SendReply. SendReply picks a branch by substring
 * matching, writes the header and body, and closes the socket.
 */
package com.norririo.efs.wordsend4android;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class SimpleHttpServer {

    /**
     * Read only when a ServerThread is constructed, so a new value takes effect on the next
     * startServer.
     */
    public static int port = 9090;
    /**
     * Must be set before any request arrives, because SendReply calls it on the root page,
     * download and upload branches.
     */
    public static HttpserverActivity mActivity = null;
    private static ServerThread serverThread = null;

    /**
     * Returns null when the port could not be bound. The old server is stopped first so its port
     * is released before the new ServerSocket tries to bind it.
     */
    public static ServerThread startServer() {
        System.out.println("开启服务");
        if (serverThread != null) {
            shutDown();
        }
        serverThread = new ServerThread();
        // The ServerThread constructor catches the bind IOException and leaves server null, which
        // is how failure is detected here.
        if (serverThread.server == null) {
            return null; // 端口无法监听（如已被占用），服务未启动
        }
        new Thread(serverThread).start();
        System.out.println("开启服务成功");

        return serverThread;
    }

    /**
     * Only closes the listening socket; connection threads already started run to completion.
     */
    public static void shutDown() {
        if (serverThread != null) serverThread.Stop();
    }

    /**
     * strRequest is the whole request decoded as UTF-8, and strBoundary is the multipart boundary
     * found by the reader, empty when none was found. The default header is 200 text/html ending
     * in a blank line, and every branch replies with status 200, including the error texts.
     */
    public static void SendReply(Socket client, String strRequest, String strBoundary) {
        System.out.println("Send Response");

        String strHeader = "";

        //首部行
        strHeader += "HTTP/1.1 200 OK" + "\r\n";
        //content type
        strHeader += "Content-Type: text/html; charset=UTF-8" + "\r\n\r\n";


        String strHTML = "";

        // The trailing space makes this match only the root path: in "GET /download/x" the slash
        // is followed by "d", so that request falls through to the next branch.
        if(strRequest.indexOf("GET / ") >= 0) {
            strHTML += "<html><head>";
            strHTML += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />";
            strHTML += "<title>边走边听背单词</title>";
            strHTML += "<style>html {background-color:#eeeeee} body { background-color:#FFFFFF; font-family:Tahoma,Arial,Helvetica,sans-serif; font-size:18x; margin-left:15%; margin-right:15%; border:3px groove #006600; padding:15px; } </style>";
            strHTML += "</head><body>";

            strHTML += "<h1>边走边听背单词</h1>";

            strHTML += "<b>生词库列表（点击可下载备份）：</b>";

            strHTML += "<p>";
            List<String> list = mActivity.getUserlist();
            for(int i = 0; i < list.size(); i++) {
                // Each name is used both as the link text and as the path segment after
                // /download/.
                String link = String.format("<a href=\"/download/%s\">%s</a><br />", list.get(i), list.get(i));
                strHTML += link;
            }

            strHTML += "</p>";

            // The empty action posts back to the current URL, and the POST branch below accepts a
            // POST to any path.
            strHTML += "<form action=\"\" method=\"post\" enctype=\"multipart/form-data\" name=\"form1\" id=\"form1\">";
            strHTML += "<label><b>上传生词库文件</b>";
            strHTML += "<input type=\"file\" name=\"file\" />";
            strHTML += "</label>";
            strHTML += "<label>";
            strHTML += "<input type=\"submit\" name=\"button\" id=\"button\" value=\"上传并导入词库\" />";
            strHTML += "</label>";
            strHTML += "</form>";

            strHTML += "<br/><label>注：请确保上传的文件为UTF-8格式，如果上传的生词库文件为IOS版App所生成，由于其为Unicode格式，请把它转化为UTF-8格式再上传（用记事本打开，选菜单项 文件->另存为->编码->UTF-8->保存）</label>";

        }
        else if(strRequest.indexOf("GET /download/") >= 0) {
            strHTML = "download error";
            // "GET " always precedes it, so a match is at a position greater than 0.
            int pos1 = strRequest.indexOf("/download/");
            if(pos1 > 0) {
                // pos2 is the space before the protocol, so "GET /download/abc HTTP/1.1" yields
                // the name "abc".
                int pos2 = strRequest.indexOf(" ", pos1);
                String strFilename = strRequest.substring(pos1 + "/download/".length(), pos2);
                System.out.println("download filename数据：" + strFilename);

                String strWords = mActivity.getWordslist(strFilename);
                // An empty list returns a message under the default header instead of an
                // attachment.
                if(strWords.length() > 0) {
                    strHTML = strWords;

                    //首部行
                    strHeader = "HTTP/1.1 200 OK" + "\r\n";
                    //content type
                    strHeader += "Content-Type: text/html; charset=UTF-8" + "\r\n";
                    //Content-Disposition : attachment; filename=xxx.txt
                    strHeader += String.format("Content-Disposition: attachment; filename=%s.txt", strFilename) + "\r\n\r\n";
                }
                else {
                    strHTML = "词库为空";
                }
            }
        }
        else if(strRequest.indexOf("POST ") >= 0) {
            strHTML = "upload error";
            // Looks for the delimiter line that opens the first part; everything before it, the
            // request headers, is dropped.
            int pos1 = strRequest.indexOf("--" + strBoundary);
            if(pos1 > 0) {
                String strContent = strRequest.substring(pos1);

                //filename="test.txt"
                String strFilename = "uploaded";
                // The name comes from the first filename attribute after the delimiter and
                // defaults to "uploaded". For example "words.txt" becomes "words", "a.b.txt"
                // becomes "a.b", and a name with no dot is kept whole.
                pos1 = strContent.indexOf("filename=\"");
                if(pos1 > 0) {
                    int posName = pos1 + "filename=\"".length();
                    int pos2 = strContent.indexOf("\"", posName);
                    strFilename = strContent.substring(posName, pos2);
                    // strip the extension, if any
                    int posDot = strFilename.lastIndexOf(".");
                    if(posDot >= 0)
                        strFilename = strFilename.substring(0, posDot);
                    System.out.println("filename数据：" + strFilename);
                }

                //Content-Type: text/plain
                if(strContent.indexOf("Content-Type: text/plain") < 0) {
                    strHTML = "Only text file can be uploaded.";
                }
                else {
                    //文本内容
                    pos1 = strContent.indexOf("\r\n\r\n");
                    if(pos1 > 0) {
                        strContent = strContent.substring(pos1 + "\r\n\r\n".length());
                        pos1 = strContent.indexOf("--" + strBoundary);
                        if(pos1 > 0) {
                            strContent = strContent.substring(0, pos1);
                            strHTML = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><title>边走边听背单词</title><style>html {background-color:#eeeeee} body { background-color:#FFFFFF; font-family:Tahoma,Arial,Helvetica,sans-serif; font-size:18x; margin-left:15%; margin-right:15%; border:3px groove #006600; padding:15px; } </style></head><body><h1>边走边听背单词</h1><bq>生词库已经上传并导入！</bq><p><a href=\".\">返回主页面</a><br /></body></html>";
                            // The success page is built first and replaced only if saving reports
                            // false.
                            boolean ret = mActivity.saveWordslist(strFilename, strContent);
                            if(ret == false)
                                strHTML = "upload failed";
                        }
                    }
                }
            }
        }
        else {
            strHTML = "invalid request";
        }

        try {
            // OutputStreamWriter without a charset argument uses the platform default charset.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
            bw.write(strHeader);
            bw.write(strHTML);
            bw.flush();
            bw.close();

            // The worker's finally block closes the socket again, which has no effect on an
            // already closed Socket.
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static class ServerThread implements Runnable
    {
        /**
         * Set by Stop. The loop usually ends because closing server makes accept throw, not
         * because this flag is checked.
         */
        private boolean isExit = false;
        /**
         * Stays null when binding fails, which startServer checks.
         */
        private ServerSocket server; // socket服务

        public ServerThread()
        {
            try {
                // 创建一个ServerSocket在端口9090监听客户请求
                server = new ServerSocket(port);
                String strMsg = String.format("http://%s:%d", "localhost", port);
                System.out.println("启动服务成功 " + strMsg);
            } catch (IOException e) {
                System.out.println("启动server失败，错误原因：" + e.getMessage());
            }
        }

        @Override
        public void run()
        {
            try {
                while (!isExit) {
                    // 等待用户连接
                    System.out.println("等待连接... ... ");
                    // Blocks until a client connects. After Stop closes the socket, this throws an
                    // IOException that is caught at the end of run, ending the loop.
                    final Socket client = server.accept();
                    final String address = client.getRemoteSocketAddress().toString();
                    System.out.println("连接成功，连接的IP Address为："+address);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream inputStream = client.getInputStream();
                                // Bytes are collected across reads, and the whole buffer is
                                // decoded again after each chunk. For a GET, the loop stops after
                                // the first read that returns data. For other requests it keeps
                                // reading until the closing delimiter appears. End of stream stops
                                // it in either case.
                                byte[] buffer = new byte[1024];
                                ByteArrayOutputStream received = new ByteArrayOutputStream();
                                String strRequest = "";
                                String strBoundary = "";
                                while (true) {
                                    int len = inputStream.read(buffer);
                                    if (len != -1) {
                                        received.write(buffer, 0, len);
                                        strRequest = received.toString("UTF-8");

                                        if (strRequest.indexOf("GET ") < 0) {
                                            //boundary
                                            if (strBoundary.length() == 0) {
                                                // The boundary is taken from the request header
                                                // "boundary=XXX" up to the end of that line, and
                                                // only once.
                                                int pos1 = strRequest.indexOf("boundary=");
                                                if (pos1 > 0) {
                                                    int pos2 = strRequest.indexOf("\r\n", pos1);
                                                    strBoundary = strRequest.substring(pos1 + "boundary=".length(), pos2);

                                                    System.out.println("boundary数据：" + strBoundary);
                                                }
                                            }

                                            //有一个boundary的end
                                            //POST内容结束
                                            if (strRequest.indexOf(strBoundary + "--") > 0)
                                                break;

                                            continue;
                                        }

                                        break;
                                    }

                                    break;
                                }

                                System.out.println("request数据为：" + strRequest);

                                SendReply(client, strRequest, strBoundary);
                            } catch (Exception e) {
                                System.out.println("错误信息为：" + e.getMessage());
                            } finally {
                                // Locks the per-connection Runnable, so different connections do
                                // not block each other here.
                                synchronized(this) {
                                    System.out.println("关闭链接："+ address);
                                }
                                try {
                                    client.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets the flag before closing so the loop does not continue once the blocked accept is
         * released.
         */
        public void Stop() {
            isExit = true;
            if(server != null) {
                try {
                    server.close();
                    System.out.println("已关闭server");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
