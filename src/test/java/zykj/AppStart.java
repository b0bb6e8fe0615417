/*
 * Runs one scripted walk-through. It starts the server, declares the permissions, and starts
 * MainActivity. It then delivers the first activity MainActivity starts, taps submit, answers the
 * permission request with everything granted, ticks the agree box, taps the QQ login, and waits
 * for the splash to go. After each stage show prints the screen's texts and saves a numbered PNG.
 * At the end all activities are destroyed and the server is stopped.
 */
package zykj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tencent.tmgp.wujin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import signinserver.SignInServer;

/**
 * The program's start on its host, Robolectric: `mvn -q test -Dtest=AppStart` (not one of the
 * tests). With the sign-in server stand-in running, it starts MainActivity as the launcher would,
 * does the host's part (the screens the app starts, the permission dialog) and the user's taps,
 * prints each step and what each screen shows, and saves PNGs of the screens under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final AppHost mHost = new AppHost();
    /**
     * Numbers the screenshots. It is incremented before use, so the first file is screen-1.
     */
    private int mShots;

    @Test
    public void start() throws Exception {
        SignInServer server = SignInServer.start(SignInServer.DEFAULT_CONFIG);
        System.out.println("sign-in server stand-in started");
        AppHost.declarePlatformPermissions();
        MainActivity main = mHost.startApp();
        // 500 ms of looper time lets the start-up work posted by onCreate run before the first
        // screen is captured.
        idle(500);
        show("start", main);

        Intent started = shadowOf(main).getNextStartedActivity();
        System.out.println("app started: " + started.getComponent().getClassName());
        // This is the activity MainActivity started; it is not MainActivity itself, so the host
        // starts it and returns it.
        Activity agreement = mHost.deliver(started);
        show("agreement", agreement);
        System.out.println("user taps: " + text(agreement.findViewById(R.id.tv_submit)));
        agreement.findViewById(R.id.tv_submit).performClick();

        // The submit tap leaves a permission request on the main shadow. The answer reuses its
        // request code and grants every permission asked, in an array of the same length.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        System.out.println("permission dialog asks for: " + String.join(", ", asked));
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, granted);
        System.out.println("user grants them");
        ((CheckBox) main.findViewById(R.id.cb_agree)).setChecked(true);
        System.out.println("user ticks: " + text(main.findViewById(R.id.cb_agree)));
        show("login", main);

        System.out.println("user taps: " + text(main.findViewById(R.id.txtQQLogin)));
        main.findViewById(R.id.txtQQLogin).performClick();
        View splash = main.findViewById(R.id.splash_layout);
        // Polls at most 500 rounds of looper idle plus a 10 ms sleep, about 5 s. The sleeps give
        // time to work that runs outside the main looper.
        for (int i = 0; i < 500 && splash.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(splash.getVisibility() == View.VISIBLE ? "still on the splash" : "splash gone: logged in");
        show("game", main);

        mHost.destroyAll();
        server.stop();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Prints the visible texts of the screen and saves it as target/screen-N-name.png. */
    private void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("--- screen " + activity.getClass().getSimpleName() + " ---");
        printTexts(root);
        // Each side is at least 1 pixel because Bitmap.createBitmap rejects zero sizes. NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The third call, named login, writes target/screen-3-login.png. The target directory must
        // already exist.
        File file = new File("target/screen-" + (++mShots) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getPath());
    }

    private static void printTexts(View view) {
        // Walks the tree depth-first and skips hidden views along with their subtrees. Buttons and
        // check boxes are TextViews, so their labels are printed too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
