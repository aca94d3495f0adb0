/*
 * Drives the FastDfsHttpClient singleton against three loopback servers started on free ports: the
 * in-memory stub for the normal jobs, a second HttpServer whose answers lack the fields the client
 * reads, and a bare ServerSocket that sends one canned answer and watches for the close. The
 * settings are rewritten before each test to point at the stub, and the error and close tests
 * repoint them themselves. Settings go through a temporary properties file because loadConfig
 * takes a Prop read from a file.
 */
package com.ralvalor.datatransmit.fdfs.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvalor.datatransmit.fdfs.stub.FastDfsStubServer;
import com.ralvalor.platform.common.lite.kit.prop.Prop;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job against the FastDFS stand-in, the client's error paths against a server whose
 * answers lack what the client looks for, and checks that every job closes its connection.
 */
public class FastDfsHttpClientTest {
    /**
     * Ten single-digit bytes make offsets easy to check: offset 7 leaves "789", and offset 2 with
     * 4 gives "2345".
     */
    private static final byte[] DATA = "0123456789".getBytes();
    /** One 200 answer that every job can read. */
    private static final String ANSWER = "{\"fileid\":\"group1/M00/00/00/1\",\"create_time\":1,"
            + "\"file_size\":1,\"source_ip_addr\":\"127.0.0.1\",\"crc32\":1}";

    /** A call of the client. */
    private interface Job {
        /**
         * Declared to throw Exception, unlike Runnable, so lambdas can call client methods that
         * throw checked exceptions.
         */
        void run() throws Exception;
    }

    /**
     * Shared by all tests; files persist between them, but each upload gets a new id, so tests
     * don't see each other's files.
     */
    private static FastDfsStubServer stub;
    private static HttpServer broken;
    private final FastDfsHttpClient client = FastDfsHttpClient.getInstance();

    @BeforeClass
    public static void startServers() throws IOException {
        stub = new FastDfsStubServer(0);
        stub.start();
        // Upload gets 200 with no "fileid"; anything else gets 500 with no errno or errmsg.
        broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // The path alone picks the answer, so every job other than upload gets the 500.
            boolean upload = exchange.getRequestURI().getPath().equals("/upload");
            byte[] body = (upload ? "{\"status\":\"ok\"}" : "{\"error\":\"disk full\"}").getBytes();
            exchange.sendResponseHeaders(upload ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        broken.stop(0);
    }

    @Before
    public void useStub() throws IOException {
        // Resets the target so a test that repointed the client at another server can't affect the
        // next one.
        loadConfig(stub.getPort());
    }

    private static void loadConfig(int port) throws IOException {
        File file = File.createTempFile("fdfs-http", ".properties");
        file.deleteOnExit();
        // The timeout is 5000 ms, which bounds a hung call.
        Files.write(file.toPath(), ("fdfs.http.server=http://127.0.0.1:" + port + "\nfdfs.http.timeout=5000\n").getBytes());
        FastDfsHttpClient.loadConfig(new Prop(file.getPath()));
    }

    @Test
    public void uploadUnderDefaultName() throws Exception {
        String fid = client.upload(DATA);
        // The stub keeps everything from the last dot of the filename header, so an id with no dot
        // means no extension arrived.
        assertTrue(fid, fid.startsWith("group1/M00/") && !fid.contains("."));
        assertArrayEquals(DATA, client.download(fid));
    }

    @Test
    public void uploadUnderNonAsciiNameKeepsItsExtension() throws Exception {
        // The stub URL-decodes the filename header as UTF-8, so the id ending in ".データ" shows the
        // space and non-ASCII name survived the trip.
        String fid = client.upload(DATA, "報告 書.データ");
        assertTrue(fid, fid.endsWith(".データ"));
        assertArrayEquals(DATA, client.download(fid));
    }

    @Test
    public void appendAddsToTheEnd() throws Exception {
        String fid = client.upload(DATA);
        client.append(fid, "ab".getBytes());
        assertEquals("0123456789ab", new String(client.download(fid)));
    }

    @Test
    public void downloadWholeFromOffsetAndRange() throws Exception {
        String fid = client.upload(DATA);
        assertArrayEquals(DATA, client.download(fid));
        assertEquals("789", new String(client.download(fid, 7)));
        assertEquals("2345", new String(client.download(fid, 2, 4)));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String fid = client.upload(DATA);
        client.delete(fid);
        try {
            client.download(fid);
            fail("the deleted file was downloaded");
        } catch (HttpException e) {
            assertEquals(404, e.getHttpCode());
        }
    }

    @Test
    public void infoGivesSizeTimeAndAddress() throws Exception {
        // Truncated to whole seconds because the stub stores the create time in seconds; 1234567
        // ms becomes 1234000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        FileInfo info = client.getInfo(client.upload(DATA));
        assertEquals(DATA.length, info.getFileSize());
        assertTrue(info.toString(), info.getCreateTime().getTime() >= before
                && info.getCreateTime().getTime() <= System.currentTimeMillis());
        assertEquals("127.0.0.1", info.getSrcAddr());
    }

    @Test
    public void crc32AboveIntegerMaxValue() throws Exception {
        byte[] data = "a".getBytes();
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        // Guards the test's premise: the CRC32 of "a" is above Integer.MAX_VALUE, so the match
        // below needs the value kept as an unsigned long.
        assertTrue(crc32.getValue() > Integer.MAX_VALUE);
        assertEquals(crc32.getValue(), client.getCrc32(client.upload(data)));
    }

    @Test
    public void serverErrorBecomesHttpException() throws Exception {
        try {
            client.getInfo("group1/M00/00/00/not stored");
            fail("a file that is not stored had info");
        } catch (HttpException e) {
            // The stub answers an unknown id with 404, errno 2 and errmsg "file not exist".
            assertEquals("[404, Not Found] [2, file not exist]", e.toString());
        }
    }

    @Test
    public void errorBodyWithoutErrnoGivesAppCodeZero() throws Exception {
        // The broken server answers 500 with a body that has neither errno nor errmsg.
        loadConfig(broken.getAddress().getPort());
        try {
            client.getCrc32("group1/M00/00/00/1");
            fail("a 500 answer gave a crc32");
        } catch (HttpException e) {
            assertEquals(500, e.getHttpCode());
            assertEquals(0, e.getAppCode());
            assertNull(e.getAppMsg());
        }
    }

    @Test
    public void uploadAnswerWithoutFileIdIsIOException() throws Exception {
        // The broken server gives upload a 200 whose body has no "fileid".
        loadConfig(broken.getAddress().getPort());
        try {
            client.upload(DATA);
            fail("an answer with no fileid gave an id");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid Response Format"));
        }
    }

    @Test
    public void everyJobClosesItsConnection() throws Exception {
        String fid = "group1/M00/00/00/1";
        Job[] jobs = {() -> client.upload(DATA), () -> client.append(fid, DATA), () -> client.download(fid),
            () -> client.delete(fid), () -> client.getInfo(fid), () -> client.getCrc32(fid)};
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // One listener serves all six jobs in turn, each on its own connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            loadConfig(server.getLocalPort());
            for (int i = 0; i < jobs.length; i++) {
                // Submitted before the job runs so the socket is being accepted while the client
                // connects and waits for the answer.
                Future<Boolean> closed = executor.submit(() -> answerAndWaitForClose(server));
                jobs[i].run();
                // get blocks until the helper has seen the close or given up after two seconds.
                assertTrue("job " + i + " left its connection open", closed.get());
            }
        } finally {
            executor.shutdownNow();
        }
    }

    /** Answers one connection and tells whether the client closed it within two seconds. */
    private static boolean answerAndWaitForClose(ServerSocket server) throws IOException {
        try (Socket socket = server.accept()) {
            // ANSWER is ASCII, so its char count equals its byte count in Content-Length.
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + ANSWER.length()
                    + "\r\n\r\n" + ANSWER).getBytes());
            // Set after the answer is written, so only the wait for the client's close is bounded.
            socket.setSoTimeout(2000);
            // read returns -1 only once the client closes its side.
            while (socket.getInputStream().read() != -1) {
            }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (SocketException e) {
            // A client that closes with the answer unread resets the connection.
            return true;
        }
    }
}
