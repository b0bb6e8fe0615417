/*
 * Gives each login test a running sign-in server, a Robolectric activity, and a UserListener that
 * pushes every result into one of three queues. Tests call startSdk to set the SDK up, then await
 * results from logins, relations or wakeups. await drives the main looper, because Robolectric
 * runs posted UI work only when it is idled. The server starts before and stops after every test,
 * so a test may stop it early to make requests fail.
 */
package com.tencent.ysdk.shell.module.user.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import signinserver.SignInServer;

/**
 * The SDK as the game sets it up (YSDKApi on an activity, with a UserListener), against the
 * sign-in server stand-in; the listener's results are queued for the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignInTestBase {

    protected SignInServer server;
    protected Activity activity;
    /**
     * JUnit makes a new instance for every test, so each test gets fresh queues and no result
     * leaks between tests.
     */
    protected final BlockingQueue<UserLoginRet> logins = new LinkedBlockingQueue<>();
    protected final BlockingQueue<UserRelationRet> relations = new LinkedBlockingQueue<>();
    protected final BlockingQueue<WakeupRet> wakeups = new LinkedBlockingQueue<>();

    protected final UserListener listener = new UserListener() {
        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            logins.add(ret);
        }

        @Override
        public void OnRelationNotify(UserRelationRet ret) {
            relations.add(ret);
        }

        @Override
        public void OnWakeupNotify(WakeupRet ret) {
            wakeups.add(ret);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = SignInServer.start(SignInServer.DEFAULT_CONFIG);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sets the SDK up as a start does and returns the result of the auto-login that the listener
     * starts (the config has it on).
     */
    protected UserLoginRet startSdk() {
        YSDKApi.init(activity);
        // The listener is set after init. startSdk returns the first login result, so it blocks
        // until the auto-login has reported.
        YSDKApi.setUserListener(listener);
        return await(logins);
    }

    /**
     * The next item, running the UI thread meanwhile; fails after 10 s.
     */
    public static <T> T await(BlockingQueue<T> queue) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        try {
            while (System.nanoTime() < end) {
                // Idling the main looper runs the callbacks posted to the UI thread, which is how
                // the listener gets called under Robolectric.
                shadowOf(Looper.getMainLooper()).idle();
                // Polling 10 ms at a time alternates looper runs with queue checks until about 10
                // s after the call began.
                T item = queue.poll(10, TimeUnit.MILLISECONDS);
                if (item != null) {
                    return item;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt restores the flag and falls through to the failing assertion.
            Thread.currentThread().interrupt();
        }
        // assertNotNull on null always throws, so await never hands null back to a test.
        assertNotNull("no result within 10 s", null);
        return null;
    }

    protected static void assertLoggedIn(UserLoginRet ret, int platform) {
        assertEquals(ret.msg, 0, ret.flag);
        assertEquals(0, ret.ret);
        assertEquals(platform, ret.platform);
    }
}
