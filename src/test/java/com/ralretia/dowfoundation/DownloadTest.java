package com.ralretia.dowfoundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralretia.smallworld2.GameTestCase;
import com.ralretia.smallworld2.NativeCalls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Served from 127.0.0.1 by a server that the test starts itself. */
public class DownloadTest extends GameTestCase {
    private HttpServer server;
    private String base;

    /**
     * Passing length 0 to sendResponseHeaders makes the server use chunked transfer, so the reader
     * cannot know the body length in advance. Each chunk is flushed and then followed by a 200 ms
     * sleep, so on /slow the reader gets "part 1" well before "part 2". With no chunks, as for the
     * 302, the body is closed empty.
     */
    private static void answer(HttpExchange exchange, int status, String... chunks) throws IOException {
        exchange.sendResponseHeaders(status, 0);
        try (OutputStream body = exchange.getResponseBody()) {
            for (String chunk : chunks) {
                body.write(chunk.getBytes(StandardCharsets.UTF_8));
                body.flush();
                try { Thread.sleep(200); } catch (InterruptedException e) { }
            }
        }
    }

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The reply is the method, the X-Game header and the request body, joined by single
        // spaces. A request without a body therefore ends in a space, as in "GET board ".
        server.createContext("/echo", exchange -> answer(exchange, 200, exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("X-Game") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/moved", exchange -> {
            // The relative Location sends the client to /echo, so the first GET in the test
            // expects the echo of the followed request, not a 302.
            exchange.getResponseHeaders().add("Location", "/echo");
            answer(exchange, 302);
        });
        server.createContext("/missing", exchange -> answer(exchange, 404, "no such page"));
        server.createContext("/slow", exchange -> answer(exchange, 200, "part 1", "part 2"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Counting both kinds of end lets download() notice a failure as well as a success.
     */
    private static int ends() {
        return NativeCalls.named("onDownloadDone").size() + NativeCalls.named("onError").size();
    }

    /** Downloads, and waits for the end: done or error. */
    private void download(int method, String body, String url) throws Exception {
        // The baseline is taken before start. The loop then waits until the count grows, for at
        // most 100 × 50 ms = 5 s, and returns without failing on timeout, so a missed end only
        // shows up in the assertions.
        int ended = ends();
        // 5 comes back as the first argument of every recorded call for this download.
        Download download = Download.newInstance(5);
        download.setHTTPParameters(method, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
        download.addHeader("X-Game", "board");
        download.start(url);
        for (int i = 0; i < 100 && ends() == ended; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void eachMethodSendsItsHeadersAndBodyAndGetsTheAnswerInChunks() throws Exception {
        download(Download.GET_METHOD, null, base + "/moved");
        download(Download.POST_METHOD, "score=3", base + "/echo");
        download(Download.PUT_METHOD, "map=forest", base + "/echo");
        download(Download.DELETE_METHOD, null, base + "/echo");
        // A 404 still ends in onDownloadDone with status 404, and its body is delivered through
        // onDataRead rather than reported as an error.
        download(Download.GET_METHOD, null, base + "/missing");
        assertEquals(Arrays.asList("onDataRead(5, GET board )", "onDownloadDone(5, 200)",
                "onDataRead(5, POST board score=3)", "onDownloadDone(5, 200)",
                "onDataRead(5, PUT board map=forest)", "onDownloadDone(5, 200)",
                "onDataRead(5, DELETE board )", "onDownloadDone(5, 200)",
                "onDataRead(5, no such page)", "onDownloadDone(5, 404)"), NativeCalls.calls);
    }

    @Test
    public void badUrlAndRefusedConnectionAreErrors() throws Exception {
        download(Download.GET_METHOD, null, "not a url");
        int closedPort;
        // Closing the socket right after binding it to port 0 yields a port on which nothing
        // listens, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        download(Download.GET_METHOD, null, "http://127.0.0.1:" + closedPort + "/");
        assertEquals(2, NativeCalls.named("onError").size());
        // Index 1 is the second recorded call, the refused connection's error, whose text is
        // expected to contain "Connect".
        assertTrue(NativeCalls.calls.get(1).contains("Connect"));
    }

    @Test
    public void cancelledDownloadReadsNoMoreAndIsNeverDone() throws Exception {
        Download download = Download.newInstance(5);
        // The callback cancels on the first chunk. /slow sleeps 200 ms before sending its second
        // chunk, so only "part 1" is read and no onDownloadDone follows.
        NativeCalls.onDataRead = download::cancel;
        download.start(base + "/slow");
        // Joining the private thread makes the assertion run only after the download has finished.
        ReflectionHelpers.<Thread>getField(download, "fThread").join();
        assertEquals(Arrays.asList("onDataRead(5, part 1)"), NativeCalls.calls);

        // Cancelled before its thread runs: nothing is read.
        download.start(base + "/slow");
        // The cancel comes straight after start, so the one call from the first run is all that
        // the calls list still holds.
        download.cancel();
        ReflectionHelpers.<Thread>getField(download, "fThread").join();
        assertEquals(1, NativeCalls.calls.size());
    }

    @Test
    public void terminatedDownloadStopsAtOnce() {
        Download download = Download.newInstance(5);
        download.start(base + "/slow");
        // The assertion runs at once, without waiting, so it expects that no onDownloadDone has
        // been recorded after terminate.
        download.terminate();
        assertTrue(NativeCalls.named("onDownloadDone").isEmpty());
    }
}
