/*
 * Checks how Api requests turn stub-server replies into callbacks. A Reply records the success
 * payload or the error code and waits on the main looper until one of them arrives. Giving a Reply
 * a URL answers every string-resource lookup with that URL. This points the request at a non-JSON
 * file or at a closed port.
 */
package ru.caltevan.caltevan;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

public class ApiReplyTest extends AppTest {

    /** Records the reply; a non-null url stands in for every string resource the request reads. */
    class Reply extends Callback {
        JSONObject ok;
        final String url;

        Reply(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess(int id, JSONObject r) {
            ok = r;
        }

        @Override
        public Context getContext() {
            // With a null url the request reads the app's real resources, so it goes to the stub
            // server on its configured port.
            return url == null ? app : new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    Resources r = app.getResources();
                    // The subclass reuses the real assets, display metrics and configuration and
                    // overrides only getString, so only string lookups are redirected.
                    return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                        @Override
                        public String getString(int id) {
                            return url;
                        }
                    };
                }
            };
        }

        Reply config() {
            Api.getConfig(1, this);
            return await();
        }

        Reply await() {
            // Returns once either callback has fired; error stays 0 until onError sets it.
            waitUntil(() -> ok != null || error != 0);
            return this;
        }
    }

    /** Api.send: code 0 or no code → onSuccess; a server code → onError with it. */
    @Test
    public void serverRepliesReachSuccessOrError() throws Exception {
        assertTrue(new Reply(null).config().ok.getJSONObject("data").has("duty"));
        Reply s = new Reply(null);
        Api.getStatus(1, s);
        assertTrue(s.await().ok.has("1"));
        // Saving a bad token makes the levels request fail with the server's code 2, and onSuccess
        // must not have run.
        AuthPrefs.saveToken(app, "bad", "n");
        Reply l = new Reply(null);
        Api.getLevels(1, l);
        assertEquals(2, l.await().error);
        assertNull(l.ok);
    }

    /** Api.send: a body that is not JSON gives -2, a network failure -1. */
    @Test
    public void nonJsonAndNetworkFailureCodes() throws Exception {
        // The archive's download link serves a body that is not JSON, so the config request
        // reports -2.
        String link = new JSONObject(get(app.getString(R.string.rating))).getString("https_link");
        assertEquals(-2, new Reply(link).config().error);
        int port;
        // Binding port 0 picks a free loopback port. Closing the socket at once leaves nothing
        // listening there, so the connection fails and Api reports -1.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        assertEquals(-1, new Reply("http://127.0.0.1:" + port + "/config").config().error);
    }
}
