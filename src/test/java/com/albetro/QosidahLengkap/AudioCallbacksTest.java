/*
 * Runs AudioCallbacks against a local status page whose HTTP status and body each test sets before
 * fetching. Every listener call is recorded in order. A fetch counts as finished once a TrackData
 * is recorded, and no listener call follows it.
 */
package com.albetro.QosidahLengkap;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** A live stream's status page 7.html read by AudioCallbacks from a server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCallbacksTest {
    private HttpServer server;
    private String stream;
    /**
     * Set on the test thread and read on the server thread.
     */
    private volatile int status;
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only the host and port of this URL matter, because the server answers only /7.html.
        stream = "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void readsTheStatsOfTheStatusPage() throws Exception {
        // Seven comma-separated fields inside an uppercase BODY tag. The title itself holds a
        // comma and non-ASCII letters.
        List<Object> calls = fetch(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>12,1,40,500,9,128,Sami Yusuf - İnşallah, live</BODY></html>");
        TrackData data = (TrackData) calls.get(0);
        // The title keeps everything after the sixth comma, including its own comma, and its UTF-8
        // letters survive decoding.
        assertEquals("12 1 40 500 9 128 Sami Yusuf - İnşallah, live", data.currentListeners + " " + data.online + " "
                + data.peakListeners + " " + data.maxListeners + " " + data.uniqueListeners + " " + data.bitrate + " " + data.getStreamTitle());
    }

    @Test
    public void anUnparsablePageOrAnHttpErrorIsReportedThenNoDataDelivered() throws Exception {
        // A 200 page without the numbers gives error code -1 and a 404 gives -3. Each error is
        // followed by the shared empty instance.
        assertEquals(Arrays.asList("error " + stream + " -1", TrackData.empty()), fetch(200, "<html><body>Stream offline</body></html>"));
        assertEquals(Arrays.asList("error " + stream + " -3", TrackData.empty()), fetch(404, "Not found"));
    }

    private List<Object> fetch(int status, String page) throws InterruptedException {
        this.status = status;
        this.page = page;
        final List<Object> calls = new ArrayList<>();
        new AudioCallbacks(new AudioCallbacks.Listener() {
            @Override
            public void onTrackData(TrackData trackData) {
                calls.add(trackData);
            }

            @Override
            public void onError(String url, int code) {
                calls.add("error " + url + " " + code);
            }
        }).execute(stream);
        Host.waitFor(() -> !calls.isEmpty() && calls.get(calls.size() - 1) instanceof TrackData); // onTrackData comes last
        return calls;
    }
}
