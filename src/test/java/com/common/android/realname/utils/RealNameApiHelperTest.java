/*
 * Tests the real-name verification helpers against the application's meta-data bundle and against
 * network responses. The setUp method takes the live meta-data Bundle that RealNameUtils reads, so
 * putting keys into it changes what those helpers return. The tearDown method removes those keys
 * again. One test routes HTTPS through a local socket that acts as a proxy and answers 503, so the
 * verify request fails. Another test turns on the sandbox flag and expects the listener to be told
 * the verification passed, with a fixed user record.
 */
package com.common.android.realname.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.common.android.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RealNameApiHelperTest {
    private Bundle metaData;

    @Before
    public void setUp() {
        metaData = AppUtils.getApplicationMetaData(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Removing both keys means the next test starts with no sandbox flag and no app code,
        // which the first assertion of sandboxAndAppCodeComeFromMetaData depends on.
        metaData.remove("RealNameVerifySandbox");
        metaData.remove("RealNameVerifyAppCode");
    }

    @Test
    public void sandboxAndAppCodeComeFromMetaData() {
        // With the key absent the sandbox check reads false.
        assertFalse(RealNameUtils.isSandboxForRealNameVerify());
        metaData.putBoolean("RealNameVerifySandbox", true);
        metaData.putString("RealNameVerifyAppCode", "code-1");
        assertTrue(RealNameUtils.isSandboxForRealNameVerify());
        assertEquals("code-1", RealNameUtils.getAliApiCode());
    }

    @Test
    public void failedVerificationRequestIsReportedAsFailed() throws Exception {
        // the https proxy setting points the request at this machine, where it is refused with a 503
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // These system properties make HttpsURLConnection open a CONNECT tunnel through the
            // proxy. Port 0 lets the OS pick a free port, and a backlog of 1 is enough for the
            // single request.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
            AtomicReference<String> request = new AtomicReference<>();
            new Thread(() -> {
                try (Socket socket = proxy.accept()) {
                    // Only the first request line is kept, which for a proxied HTTPS request is
                    // the CONNECT line naming the target host and port.
                    request.set(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    // A 503 to the CONNECT means the tunnel is never opened, so the request fails
                    // before reaching any real server.
                    socket.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            AtomicReference<RealNameApiHelper.VerifiedRealNameUser> failed = new AtomicReference<>();
            RealNameApiHelper.verify("code", "王五", "110101199003074477", new RealNameApiHelper.RealNameVerifyListener() {
                @Override
                public void onRealNameVerifyPassed(RealNameApiHelper.VerifiedRealNameUser user) {
                }

                @Override
                public void onRealNameVerifyFailed(RealNameApiHelper.VerifiedRealNameUser user) {
                    failed.set(user);
                }
            });
            // Waits up to 250 × 20 ms = 5 s for the failure callback, which comes from a
            // background request.
            for (int i = 0; i < 250 && failed.get() == null; i++) Thread.sleep(20);
            assertTrue(request.get().startsWith("CONNECT "));
            // The failed user carries an empty respCode, since no verification answer was
            // received.
            assertEquals("", failed.get().respCode);
        } finally {
            // Clearing the proxy properties in finally keeps later tests from sending their HTTPS
            // through a socket that is already closed.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void testerInTheSandboxIsPassedWithTheTesterRecord() throws InterruptedException {
        // With only the sandbox flag set and no app code, this input is expected to pass without
        // the network.
        metaData.putBoolean("RealNameVerifySandbox", true);
        AtomicReference<RealNameApiHelper.VerifiedRealNameUser> passed = new AtomicReference<>();
        RealNameApiHelper.verify("code", "李四", "110101201001011234", new RealNameApiHelper.RealNameVerifyListener() {
            @Override
            public void onRealNameVerifyPassed(RealNameApiHelper.VerifiedRealNameUser user) {
                passed.set(user);
            }

            @Override
            public void onRealNameVerifyFailed(RealNameApiHelper.VerifiedRealNameUser user) {
            }
        });
        // Waits up to 100 × 20 ms = 2 s for the passed callback.
        for (int i = 0; i < 100 && passed.get() == null; i++) Thread.sleep(20);
        assertEquals("0000", passed.get().respCode);
        // The passed record is not copied from the input: its idNo differs from the one given to
        // verify, and its age is the fixed value checked below.
        assertEquals("510623199905064019", passed.get().idNo);
        assertEquals("10", passed.get().age);
    }
}
