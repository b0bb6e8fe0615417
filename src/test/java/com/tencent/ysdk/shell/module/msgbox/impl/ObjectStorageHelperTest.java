/*
 * Checks that ObjectStorageHelper round-trips a serializable object by key and returns null for
 * deleted, unknown or unserializable entries. It also checks that the hex decoder rejects
 * malformed input.
 */
package com.tencent.ysdk.shell.module.msgbox.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.tencent.ysdk.shell.framework.YSDKSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObjectStorageHelperTest {

    @Before
    public void setUp() {
        YSDKSystem.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void savedObjectReadsBackUntilDeleted() {
        // The second item is not ASCII, so the round trip covers more than plain ASCII text.
        ArrayList<String> items = new ArrayList<>(List.of("msg1", "消息2"));
        ObjectStorageHelper.save("items", items);
        assertEquals(items, ObjectStorageHelper.read("items"));

        ObjectStorageHelper.delete("items");
        assertNull(ObjectStorageHelper.read("items"));
        assertNull(ObjectStorageHelper.read("never saved"));

        ObjectStorageHelper.save("thread", new Object());
        // save does not throw for a plain Object, and read afterwards finds nothing.
        assertNull("an object that cannot be serialized is not stored", ObjectStorageHelper.read("thread"));
    }

    @Test
    public void hexDecodingRejectsBadInput() {
        // Surrounding spaces are trimmed and both letter cases are accepted; FF comes back as the
        // signed byte -1.
        assertArrayEquals(new byte[]{10, -1, 63}, ObjectStorageHelper.stringToBytes(" 0aFF3f "));
        // An odd number of digits, or a non-hex character in either position of a pair, gives null
        // rather than a partial array.
        assertNull(ObjectStorageHelper.stringToBytes("abc"));
        assertNull(ObjectStorageHelper.stringToBytes("0G"));
        assertNull(ObjectStorageHelper.stringToBytes("G0"));
    }
}
