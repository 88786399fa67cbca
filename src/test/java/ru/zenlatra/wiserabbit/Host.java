package ru.zenlatra.wiserabbit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part of a run under Robolectric: the stand-in server with the sample pack, the
 * start sound's media info, the Android/data folder of external storage, and the screens that
 * the app starts.
 */
public class Host {
    public static final String SAMPLE_CODE = "12345";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void prepare() throws Exception {
        StandInServer.start(80);
        StandInServer.addPackFolder(new File("stubs/packs/" + SAMPLE_CODE));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.app_start),
                new ShadowMediaPlayer.MediaInfo(10, 0));
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
    }

    /** The launcher activity of the manifest, started as the launcher starts it; the player allows what it asks. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity activity = start(main.setClassName(app(), launcher.activityInfo.name));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            idle(0);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the next screen that the app asked for, waiting for it up to 20 s. */
    public static Activity next() throws Exception {
        Intent intent = waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(app()).getNextStartedActivity();
            }
        });
        return start(intent);
    }

    /** Runs the main looper until call gives something other than null, for 20 s at most. */
    public static <T> T waitFor(Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle(0);
            T result = call.call();
            if (result != null || System.currentTimeMillis() > end) {
                return result;
            }
            Thread.sleep(20);
        }
    }

    /** Runs what the main looper has due, and what falls due in the next millis. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the screen shows: its title and its visible texts, fields and buttons. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"\n");
        describe(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String kind = view instanceof EditText ? "field" : view instanceof Button ? "button" : "text";
            CharSequence hint = ((TextView) view).getHint();
            text.append("  ").append(kind).append(": ").append(((TextView) view).getText())
                    .append(hint != null ? " (" + hint + ")" : "").append('\n');
        } else if (view.getContentDescription() != null) {
            text.append("  image: ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
