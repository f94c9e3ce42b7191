package com.evridex.core.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.evridex.personal_safety.host.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternetImagePluginTest {
    /**
     * Set by serve in each test and stopped in stop after it.
     */
    private HttpServer server;

    /** Serves a 40x20 red PNG at /red.png, and /slow.png only after 2 s. */
    private String serve() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which getAddress reads back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same red PNG; only /slow.png waits first.
            if (exchange.getRequestURI().getPath().equals("/slow.png")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag keeps the interruption visible on the server
                    // thread after the sleep is cut short.
                    Thread.currentThread().interrupt();
                }
            }
            // The length given equals the body size, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) {
            // stop(0) closes the server at once, without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    private static Bitmap decode(String message) throws Exception {
        // The plugin's message is a JSON string. Wrapping it in brackets lets JSONArray unquote
        // it.
        String url = new JSONArray("[" + message + "]").getString(0);
        String prefix = "data:image/jpeg;base64,";
        assertTrue(url, url.startsWith(prefix));
        byte[] jpeg = Base64.decode(url.substring(prefix.length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void servedImageBecomesADataUrlResizedWhenAsked() throws Exception {
        String base = serve();
        Host host = Host.start();
        Bitmap full = decode(host.exec("InternetImagePlugin", "getImage", "[\"" + base + "/red.png\",null]").get(0).getMessage());
        assertEquals(40, full.getWidth());
        // Pixel (20, 10) is the center of the 40x20 image. The channel bounds allow for JPEG error
        // instead of requiring exact red.
        assertTrue(Color.red(full.getPixel(20, 10)) > 200 && Color.green(full.getPixel(20, 10)) < 50);
        // Resizing 40x20 to 10x5 keeps the 2:1 ratio; only the resulting width of 10 is checked.
        Bitmap small = decode(host.exec("InternetImagePlugin", "getImage",
                "[\"" + base + "/red.png\",{\"cacheVersion\":\"daily\",\"resize\":{\"width\":10,\"height\":5}}]").get(0).getMessage());
        assertEquals(10, small.getWidth());
    }

    @Test
    public void slowServerTimesOutAndBadOptionsAreRefused() throws Exception {
        String base = serve();
        Host host = Host.start();
        // The 300 ms timeout ends the request long before the 2 s delay, which gives the error
        // value 0.
        assertEquals("ERROR 0", Host.describe(host.exec("InternetImagePlugin", "getImage",
                "[\"" + base + "/slow.png\",{\"timeout\":300}]").get(0)));
        // A resize with a width but no height is refused as invalid options.
        assertEquals("ERROR \"Invalid 'options'\"", Host.describe(host.exec("InternetImagePlugin", "getImage",
                "[\"" + base + "/red.png\",{\"resize\":{\"width\":10}}]").get(0)));
    }

    @Test
    public void storedGsImageBecomesADataUrl() throws Exception {
        Host host = Host.start();
        // The upload's result is not checked. If nothing was stored, the getImage below fails the
        // test through decode's prefix assertion.
        host.exec("StoragePlugin", "uploadFile", "[\"avatars/zed.png\",\"src/test/resources/blue.png\",5000]");
        Bitmap blue = decode(host.exec("InternetImagePlugin", "getImage",
                "[\"gs://personal-safety-local.appspot.com/avatars/zed.png\",{\"timeout\":3000}]").get(0).getMessage());
        // Pixel (4, 4) is checked with margins for JPEG error, as with the red image.
        assertTrue(Color.blue(blue.getPixel(4, 4)) > 200 && Color.red(blue.getPixel(4, 4)) < 50);
    }
}
