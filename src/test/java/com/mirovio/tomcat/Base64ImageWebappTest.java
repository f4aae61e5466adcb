/*
 * Checks that the webapp, run in an embedded Tomcat, turns image files into base64 data URIs when
 * asked and refuses bad requests. The class setup writes a small PNG under /content, starts Tomcat
 * on a free port and saves that port. All tests build URLs from that saved port. Teardown stops
 * Tomcat and deletes the image.
 */
package com.mirovio.tomcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the webapp from src/main/webapp in an embedded Tomcat 9 at the root context and sends
 * real HTTP requests, with a test image written into the server's /content folder.
 */
public class Base64ImageWebappTest {

    final static String IMAGE_NAME = "base64image-test dot.png";
    final static String IMAGE_URI = "/content/base64image-test%20dot.png";
    /**
     * These are the eight PNG signature bytes followed by three filler bytes, so the file looks
     * like a PNG without being a real image.
     */
    final static byte[] IMAGE_BYTES = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3 };

    static Tomcat tomcat;
    static Path image;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // This is the absolute /content directory at the filesystem root, so the test needs write
        // access there.
        image = Files.createDirectories(Paths.get("/content")).resolve(IMAGE_NAME);
        Files.write(image, IMAGE_BYTES);
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 makes the OS choose a free port, and the real port is only known after start.
        tomcat.setPort(0);
        // Calling this creates the default connector, so start() opens an HTTP port.
        tomcat.getConnector();
        tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        Files.deleteIfExists(image);
    }

    @Test
    public void base64RequestGivesDataUri() throws IOException {
        String expected = "data:image/png;base64," + Base64.getEncoder().encodeToString(IMAGE_BYTES);
        // The base64 result is expected both from the query parameter and from the /base64image
        // path prefix.
        assertResponse(200, expected, IMAGE_URI + "?responseType=base64");
        assertResponse(200, expected, "/base64image" + IMAGE_URI);
    }

    @Test
    public void otherRequestsAreServedByTomcat() throws IOException {
        // Without responseType=base64, the raw bytes must come back unchanged, for example with an
        // empty query or with JSON.
        for (String query : new String[] { "", "?responseType=JSON" }) {
            HttpURLConnection connection = open(IMAGE_URI + query);
            assertEquals(200, connection.getResponseCode());
            try (InputStream body = connection.getInputStream()) {
                assertArrayEquals(IMAGE_BYTES, IOUtils.toByteArray(body));
            }
        }
    }

    @Test
    public void refusals() throws IOException {
        assertResponse(403, "Permission denied.", "/etc/passwd?responseType=BASE64");
        // The encoded ".." must be refused just like a plain path outside /content.
        assertResponse(403, "Permission denied.", "/content/%2e%2e/etc/x.png?responseType=BASE64");
        assertResponse(403, "Permission denied: access non-image files prohibited.",
                "/content/notes.txt?responseType=BASE64");
        // A name with no extension gets a different message, which echoes the path.
        assertResponse(403, "Invalid file access for: /content/notes", "/content/notes?responseType=BASE64");
        HttpURLConnection missing = open("/content/missing-base64image-test.png?responseType=BASE64");
        assertEquals(500, missing.getResponseCode());
        assertTrue(body(missing).startsWith("Error: "));
    }

    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // For status 400 and above, HttpURLConnection.getInputStream throws, so the body is read
        // from the error stream instead.
        InputStream stream = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream();
        try (InputStream in = stream) {
            return IOUtils.toString(in, StandardCharsets.UTF_8).trim();
        }
    }

    private static void assertResponse(int status, String body, String path) throws IOException {
        HttpURLConnection connection = open(path);
        // The path is the assertion message, so a failure shows which request broke.
        assertEquals(path, status, connection.getResponseCode());
        assertEquals(path, body, body(connection));
    }
}
