/*
 * Drives HttpHelper against the in-process merchant server, against a server that answers with
 * HTML, and against no server. A recording UpdateActivity notes each callback HttpHelper reports.
 * Because those callbacks arrive later, every test polls the record's size with waitFor before
 * comparing the callback order and the database contents.
 */
package com.zenlelor.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.zenlelor.AppTestSupport;
import com.zenlelor.db.DatabaseHelper;
import com.zenlelor.main.UpdateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    /** Records the callbacks in order, as MapFragmentActivity receives them. */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each callback appends one word, so the tests can wait on the size and then compare order.
     * The context it returns is the Robolectric application, the one the database below is opened
     * with.
     */
    private final UpdateActivity recorder = new UpdateActivity() {
        public void onFinishedCategoriesUpdate() {
            calls.add("categories");
        }

        public void onFinishedDownload() {
            calls.add("download");
        }

        public void startMap() {
            calls.add("map");
        }

        public Context getAppContext() {
            return RuntimeEnvironment.getApplication();
        }
    };
    private HttpHelper http;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Runs before DatabaseHelper.getInstance, since that helper is reached through a static
        // accessor.
        AppTestSupport.resetStatics();
        http = new HttpHelper();
        // Set directly; without a delegate the recorder would see no callbacks and every waitFor
        // would stall.
        http.delegate = recorder;
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void categoriesThenAllMerchantsFillTheDatabase() throws Exception {
        HttpServer server = AppTestSupport.startMerchantServer();
        try {
            // Categories alone report one callback, and the served data yields two stored
            // categories.
            http.getCategories();
            AppTestSupport.waitFor(() -> calls.size() == 1);
            assertEquals(2, db.getAllCategorys().size());
            // getMerchants adds two callbacks, download then map, so the total awaited is 3. The
            // three merchants stored give 3000 as the last timestamp.
            http.getMerchants();
            AppTestSupport.waitFor(() -> calls.size() == 3);
            assertEquals(Arrays.asList("categories", "download", "map"), calls);
            assertEquals(3, db.getMerchantCount());
            assertEquals(3000, db.getMerchantLastTimestamp());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateFetchesOnlyMerchantsChangedAfterTheTimestamp() throws Exception {
        HttpServer server = AppTestSupport.startMerchantServer();
        try {
            // The server's updateStores action returns only merchants with updated_at after 2000.
            // Here that is one merchant, at 3000. No categories callback happens, so two calls are
            // awaited.
            http.updateMerchants(2000);
            AppTestSupport.waitFor(() -> calls.size() == 2);
            assertEquals(Arrays.asList("download", "map"), calls);
            assertEquals(1, db.getMerchantCount());
            assertEquals(3000, db.getMerchantLastTimestamp());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAnswerThatIsNotJsonStillStartsTheMap() throws Exception {
        // Takes the port named by the merchants.port property, so HttpHelper's requests reach this
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("merchants.port")), 0);
        server.createContext("/", exchange -> {
            // Status 200 with a body that does not parse as JSON.
            byte[] body = "<html>Service busy</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Each call is awaited before the next, so the two map callbacks are counted one at a
            // time. Neither download nor categories is reported.
            http.getMerchants();
            AppTestSupport.waitFor(() -> calls.size() == 1);
            http.updateMerchants(0);
            AppTestSupport.waitFor(() -> calls.size() == 2);
            assertEquals(Arrays.asList("map", "map"), calls);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutTheServiceTheMapStillStarts() throws Exception {
        // Nothing listens, so both requests fail. Each still leads to exactly one startMap, and
        // nothing is stored.
        http.getMerchants();
        http.updateMerchants(0);
        AppTestSupport.waitFor(() -> calls.size() == 2);
        assertEquals(Arrays.asList("map", "map"), calls);
        assertEquals(0, db.getMerchantCount());
    }
}
