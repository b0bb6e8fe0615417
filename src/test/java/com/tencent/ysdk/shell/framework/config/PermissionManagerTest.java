/*
 * Checks PermissionManager's API switches. After init, a known API is allowed and an unknown one
 * is not. After setApiPermission, only an entry whose value is exactly the number 1 allows its
 * API. Malformed or null input keeps the last set in place.
 */
package com.tencent.ysdk.shell.framework.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Test
    public void apiNeedsItsPermissionSetToOne() {
        PermissionManager manager = PermissionManager.getInstance();
        manager.init();
        assertTrue(manager.hasApiPermission("WGLoginQQ"));
        assertFalse(manager.hasApiPermission("WGUnknown"));

        manager.setApiPermission("{\"WGLoginQQ\":2,\"WGLoginWX\":\"yes\",\"WGRefreshWXToken\":1}");
        assertFalse(manager.hasApiPermission("WGLoginQQ"));
        assertFalse(manager.hasApiPermission("WGLoginWX"));
        assertTrue(manager.hasApiPermission("WGRefreshWXToken"));

        manager.setApiPermission("not json");
        manager.setApiPermission(null);
        assertTrue("bad input keeps the permissions", manager.hasApiPermission("WGRefreshWXToken"));
        // init runs again so the shared singleton ends the test in its default state for later
        // tests.
        manager.init();
    }
}
