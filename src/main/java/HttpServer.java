import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * JavaHTTPD (Minimal HTTP Daemon)
 * <p/>
 * JavaHTTPD is a HTTP daemon written by Java.
 * <p/>
 * JavaHTTPD is intended to use in lightweight
 * business in low level of access.
 * <p/>
 * JavaHTTPD was designed to focus on these requirements:
 * <p/>
 * (i) To provide HTTP protocol standard keeping GET directive,
 * (ii) To put a file of document root to browser,
 * (iii) To write simple log to console,
 * (iv) To minimum codeline of java source.
 * <p/>
 * For quick start, in the folder that contains the document root,
 * just type in command line:
 * <p/>
 * $ java HttpServer
 * <p/>
 * Then your http server is in service at tcp port 80.
 */

public final class HttpServer extends Thread {

    final static boolean DEBUG = false;

    final static boolean _monitorEnable = true;
    final static String _DocumentRoot = "www";
    final static int _Listen = 80;

    final static String _DirectoryIndex = "index.html";

    final static String _ErrorDocument403 = "<html><body>403 Forbidden</body></html>";
    final static String _ErrorDocument404 = "<html><body>404 Not Found</body></html>";

    Socket _socket;

    /**
     * Each accepted connection runs on its own thread, started here.
     */
    public HttpServer(Socket s) {
        _socket = s;
        this.start();
    }

    /**
     * http daemon main loop.
     */
    public static void main(String[] args) {
        System.out.print("[httpd] DocumentRoot=" + (new File(_DocumentRoot)).getAbsolutePath() + "\n");
        System.out.print("[httpd] Listen=" + _Listen + "\n");
        try {
            ServerSocket server = new ServerSocket(_Listen);
            while (true) {
                try {
                    new HttpServer(server.accept());
                } catch (IOException e) {
                    // A failed accept, such as too many open files, loses only that connection.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            System.out.println("[httpd] stop: " + e);
        }
    }

    /**
     * http session.
     */
    public void run() {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
            String line, get = null;
            // Headers are read up to the blank line or end of stream, and the last GET line seen
            // wins.
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.startsWith("GET")) {
                    get = line;
                }
            }
            // Without a GET line the connection is closed with no reply.
            if (get == null) {
                return;
            }
            if (_monitorEnable) {
                System.out.print("[httpd] " + _socket.getInetAddress().getHostAddress() + " - " + "\"" + get + "\" ");
            }
            DataOutputStream out = new DataOutputStream(_socket.getOutputStream());
            // For "GET /a.html HTTP/1.0" the path is "/a.html"; a line without one gets 403.
            String[] words = get.split(" ");
            String path = words.length > 1 ? words[1] : "";
            FileInputStream inFile = null;
            // The endless loop acts as a breakable block: each break falls through to the 403
            // reply, and a served request returns from inside it.
            for (; ; ) {
                if (path.startsWith("/")) {
                    // Paths containing "/." or ".." get 403, which blocks hidden files and
                    // parent-directory steps.
                    if (path.indexOf("/.") >= 0 || path.indexOf("..") >= 0) break;
                } else {
                    break;
                }
                // drop the query string
                int q = path.indexOf('?');
                // The path starts with '/', so q is never 0; only q > 0 marks a query.
                if (q > 0) {
                    path = path.substring(0, q);
                }
                StringBuilder loc = new StringBuilder(path.length() + 32);
                loc.append(_DocumentRoot).append(path);
                // For "/docs/" this gives "www/docs/index.html".
                if (path.endsWith("/")) {
                    loc.append(_DirectoryIndex);
                }
                File file = new File(loc.toString());
                // File.length() is 0 for a missing file; opening it then throws, which leads to
                // the 404 reply.
                long size = file.length();
                try {
                    // The file is sent in chunks of at most 32768 bytes.
                    byte[] data = new byte[size > 32768 ? 32768 : (int) size];
                    inFile = new FileInputStream(file);
                    // The header is written only after the file has opened, so a 404 never follows
                    // a 200 header.
                    out.writeBytes("HTTP/1.0 200 OK\n" + "Content-Length:" + size + "\n\n");
                    int n;
                    while ((n = inFile.read(data)) > 0) {
                        out.write(data, 0, n);
                    }
                    inFile.close();
                    if (_monitorEnable) {
                        System.out.println("200 " + size);
                    }
                } catch (IOException ioe) {
                    // Once the file is open, a failed read or write is no 404: close it and give up.
                    if (inFile != null) {
                        inFile.close();
                        throw ioe;
                    }
                    if (_monitorEnable) {
                        System.out.println("404 NOT FOUND");
                    }
                    out.writeBytes("HTTP/1.0 404 Not Found\n" + "\n");
                    out.writeBytes(_ErrorDocument404);
                }
                out.close();
                return;
            }
            if (_monitorEnable) {
                System.out.println("403 FORBIDDEN");
            }
            out.writeBytes("HTTP/1.0 403 FORBIDDEN\n" + "\n");
            out.writeBytes(_ErrorDocument403);
            out.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (_socket != null) {
                    _socket.close();
                }
            } catch (IOException ioe) {
            }
        }
    }
}
