/*
 * Keeps every Robolectric ActivityController it creates in one list, which start, deliver and
 * destroyAll share. deliver checks that list for a live MainActivity before it starts anything
 * new, and destroyAll ends the activities and empties the list, so it must run after each use.
 * declarePlatformPermissions is static and does not touch the list.
 */
package zykj;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, for the tests and the start: it creates the activities the app starts, hands a
 * new intent to the running MainActivity (singleTask), and ends them all afterwards.
 */
public class AppHost {

    /**
     * Controllers are kept in start order. Destroyed ones stay in the list until destroyAll, which
     * is why deliver checks isDestroyed.
     */
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so the activity returned is
        // already resumed.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    public MainActivity startApp() {
        return start(MainActivity.class, null);
    }

    /**
     * The activity the intent names: the running MainActivity gets it as a new intent, between a
     * pause and a resume (a recreate it asks for is run, and the new one returned); any other is
     * started.
     */
    public Activity deliver(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, otherwise getComponent() is null here.
        String name = intent.getComponent().getClassName();
        for (ActivityController<? extends Activity> controller : mControllers) {
            // The class-name test does not depend on the controller, so a MainActivity intent goes
            // to the first live MainActivity in the list. An intent for any other class falls
            // through to start.
            if (name.equals(MainActivity.class.getName()) && controller.get() instanceof MainActivity
                    && !controller.get().isDestroyed()) {
                controller.pause().newIntent(intent).resume();
                // Idling runs the work the resume posted, so the activity read afterwards reflects
                // it.
                shadowOf(Looper.getMainLooper()).idle();
                return controller.get();
            }
        }
        // A class name that is missing throws ClassNotFoundException. A class that is not an
        // Activity makes asSubclass throw ClassCastException.
        return start(Class.forName(name).asSubclass(Activity.class), intent);
    }

    public void destroyAll() {
        for (ActivityController<? extends Activity> controller : mControllers) {
            if (!controller.get().isDestroyed()) {
                // Controllers are ended in lifecycle order. Activities that are already destroyed
                // are skipped.
                controller.pause().stop().destroy();
            }
        }
        mControllers.clear();
    }

    /**
     * Robolectric has no table of the platform's permissions: this gives it the two the manifest names.
     */
    public static void declarePlatformPermissions() {
        PermissionInfo phone = new PermissionInfo();
        phone.name = Manifest.permission.READ_PHONE_STATE;
        // READ_PHONE_STATE is marked dangerous, so it is requested at runtime. INTERNET is marked
        // normal.
        phone.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        PermissionInfo internet = new PermissionInfo();
        internet.name = Manifest.permission.INTERNET;
        internet.protectionLevel = PermissionInfo.PROTECTION_NORMAL;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(phone);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(internet);
    }
}
