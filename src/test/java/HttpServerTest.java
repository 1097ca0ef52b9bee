/*
 * Starts HttpServer.main once on a daemon thread, over a www tree written into the working
 * directory, and captures System.out. Each test then compares whole replies to raw requests. start
 * fills the shared big text and writes the files before the server runs, and it returns only once
 * port 80 accepts a connection. Console output builds up across all tests, so the log checks use
 * contains rather than equality.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs HttpServer.main on port 80 (needs root) over a document root www written into the working
 * directory, and talks to it with raw requests.
 */
public class HttpServerTest {

    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Grows past 32768 characters, so the a.html reply is longer than that.
     */
    static final StringBuilder big = new StringBuilder();
    static final String forbidden = "HTTP/1.0 403 FORBIDDEN\n\n<html><body>403 Forbidden</body></html>";

    @BeforeClass
    public static void start() throws Exception {
        // Appends "0\n", "1\n" and so on, stopping as soon as the length exceeds 32768.
        for (int i = 0; big.length() <= 32768; i++) {
            big.append(i).append('\n');
        }
        write("www/a.html", big.toString());
        write("www/docs/index.html", "docs index");
        write("www/.hidden", "secret");
        write("www/a..html", "dots");
        // Redirected before the server starts so its startup lines land in console; autoflush
        // pushes each println through.
        System.setOut(new PrintStream(console, true));
        Thread server = new Thread(() -> HttpServer.main(new String[0]));
        // A daemon thread lets the JVM exit after the tests even though main keeps serving.
        server.setDaemon(true);
        server.start();
        // Retries every 100 ms; after 101 refused attempts, about ten seconds, the last
        // IOException is thrown.
        for (int tries = 0; ; tries++) {
            try {
                new Socket("127.0.0.1", 80).close();
                return;
            } catch (IOException e) {
                if (tries == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    static void write(String name, String text) throws IOException {
        Path path = Path.of(name);
        Files.createDirectories(path.getParent());
        // ISO_8859_1 writes one byte per character, so body.length() in served equals the byte
        // count.
        Files.writeString(path, text, StandardCharsets.ISO_8859_1);
    }

    static String served(String body) {
        // LF line ends and no space after the colon; "docs index" gives Content-Length:10.
        return "HTTP/1.0 200 OK\nContent-Length:" + body.length() + "\n\n" + body;
    }

    /** Sends the request lines and reads the whole reply until the server closes. */
    static String request(String... lines) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            // The trailing CRLF pair ends the header block with a blank line.
            socket.getOutputStream().write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void startPrintsDocumentRootAndPort() {
        String out = console.toString();
        assertTrue(out, out.contains("[httpd] DocumentRoot=" + new File("www").getAbsolutePath() + "\n"));
        assertTrue(out, out.contains("[httpd] Listen=80\n"));
    }

    @Test
    public void fileIsServedWholeInChunks() throws IOException {
        assertEquals(served(big.toString()), request("GET /a.html HTTP/1.0"));
    }

    @Test
    public void folderServesItsIndex() throws IOException {
        assertEquals(served("docs index"), request("GET /docs/ HTTP/1.0"));
    }

    @Test
    public void queryStringIsDropped() throws IOException {
        assertEquals(served(big.toString()), request("GET /a.html?x=1 HTTP/1.0"));
    }

    @Test
    public void hiddenParentAndRelativePathsAreForbidden() throws IOException {
        assertEquals(forbidden, request("GET /.hidden HTTP/1.0"));
        assertEquals(forbidden, request("GET /a..html HTTP/1.0"));
        // A target without a leading slash is refused like the two above.
        assertEquals(forbidden, request("GET a.html HTTP/1.0"));
    }

    @Test
    public void missingFileIsNotFound() throws IOException {
        assertEquals("HTTP/1.0 404 Not Found\n\n<html><body>404 Not Found</body></html>", request("GET /none.html HTTP/1.0"));
    }

    @Test
    public void onlyTheLastGetLineIsAnswered() throws IOException {
        // A request without a GET line gets an empty reply before the close.
        assertEquals("", request("HEAD /a.html HTTP/1.0"));
        // The first line alone would give 404, yet the reply answers the second.
        assertEquals(served("docs index"), request("GET /none.html HTTP/1.0", "GET /docs/ HTTP/1.0"));
    }

    @Test
    public void eachRequestIsLogged() throws IOException {
        request("GET /a.html HTTP/1.0");
        request("GET /none.html HTTP/1.0");
        String out = console.toString();
        assertTrue(out, out.contains("[httpd] 127.0.0.1 - \"GET /a.html HTTP/1.0\" 200 " + big.length() + "\n"));
        // The 404 log line carries the status text in capitals, unlike the reply.
        assertTrue(out, out.contains("[httpd] 127.0.0.1 - \"GET /none.html HTTP/1.0\" 404 NOT FOUND\n"));
    }
}
