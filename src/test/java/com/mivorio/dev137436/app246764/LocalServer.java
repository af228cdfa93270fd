/*
 * Serves HTTP on the loopback interface at a port the OS picks, so tests can point the app at real
 * URLs. Every request first has its Accept header recorded, and then its path picks the answer.
 * /7.html gets a fixed HTML page, which can be held back until slowRelease. Other .html paths get
 * a page that is not audio. Paths starting with /slow stream an audio/mpeg body that pauses after
 * its first 64 KiB until released, and every other path gets a short audio/mpeg body naming that
 * path.
 */
package com.mivorio.dev137436.app246764;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on loopback for the tests: fixed answers by path, and one slow answer that holds
 * back most of its body until released.
 */
public class LocalServer implements AutoCloseable
{
    /**
     * Accept header of each request in arrival order, written by the server's handler thread and
     * read by the test thread. A request without the header is stored as the string "null", since
     * String.valueOf is given a null reference.
     */
    public final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /**
     * Counted down once the first 64 KiB of a slow response has been flushed, so a test can wait
     * until the client is mid-download.
     */
    public final CountDownLatch slowRequested = new CountDownLatch(1);
    public final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Set, the statistics page waits for slowRelease too.
     */
    public volatile boolean holdStatistics;
    private final HttpServer server;

    public LocalServer() throws IOException
    {
        // Port 0 lets the OS choose a free port, read back in url. Backlog 0 asks for the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        // Recorded before routing, so requests on every path are counted.
        acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody())
        {
            // The exact /7.html match must come before the generic .html branch, or this page
            // would get the "not audio" body.
            if (path.equals("/7.html"))
            {
                if (holdStatistics)
                {
                    // The wait is capped at 20 seconds, and the page is sent whether the latch was
                    // released or the wait timed out.
                    slowRelease.await(20, TimeUnit.SECONDS);
                }
                send(exchange, "text/html", "<html><body>12,1,40,100,9,128,Night Owls - Late Show, Part 2</body></html>".getBytes());
            } else if (path.endsWith(".html"))
            {
                send(exchange, "text/html; charset=utf-8", "<html>not audio</html>".getBytes());
            } else if (path.startsWith("/slow"))
            {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length is 3 << 20 = 3,145,728 bytes. The two writes, 65,536 and
                // then 3,145,728 - 65,536 = 3,080,192, add up to exactly that, which a
                // fixed-length response needs.
                exchange.sendResponseHeaders(200, 3 << 20);
                out.write(new byte[65536]);
                // Flushed before signalling, so the client already has the first chunk when the
                // test sees slowRequested.
                out.flush();
                slowRequested.countDown();
                slowRelease.await(20, TimeUnit.SECONDS);
                out.write(new byte[(3 << 20) - 65536]);
            } else
            {
                send(exchange, "audio/mpeg", ("audio of " + path).getBytes());
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag. The try-with-resources has already closed the response
            // stream by the time this runs.
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        // Writes to the same body stream the caller's try block closes, so send itself never
        // closes it.
        exchange.getResponseBody().write(body);
    }

    @Override
    public void close()
    {
        // Released before stopping, so a handler blocked on slowRelease returns instead of holding
        // the server.
        slowRelease.countDown();
        server.stop(0);
    }
}
