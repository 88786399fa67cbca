package ru.zenlatra.wiserabbit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import ru.zenlatra.wiserabbit.activities.ActivityNotepad;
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
            // the platform's permission screen, answered above
            shadowOf(app()).getNextStartedActivity();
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

    /** Downloads the sample pack from the launcher and waits for the notepad's first page. */
    public static ActivityNotepad openSample() throws Exception {
        Activity launcher = launch();
        type(launcher, R.id.edittext_code, SAMPLE_CODE);
        click(launcher, R.id.button_get_pak);
        next();
        final ActivityNotepad notepad = (ActivityNotepad) next();
        waitFor(new Callable<CharSequence>() {
            @Override
            public CharSequence call() {
                return page(notepad);
            }
        });
        // the loading dialog is gone
        ShadowDialog.reset();
        return notepad;
    }

    /** The path of the pack's page that a page screen shows. */
    public static CharSequence page(Activity screen) {
        ViewGroup flipper = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.pages)).getChildAt(0);
        return flipper.getChildCount() == 0 ? null : flipper.getChildAt(0).getContentDescription();
    }

    /**
     * Presses the code button of screen, types code on the code screen and presses its button;
     * the code screen's result goes back to screen.
     */
    public static Activity enterCode(Activity screen, String code) throws Exception {
        click(screen, R.id.btnCheck);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Activity codeScreen = start(request.intent);
        type(codeScreen, R.id.edittext_answer, code);
        click(codeScreen, R.id.button_check);
        if (codeScreen.isFinishing()) {
            shadowOf(screen).receiveResult(request.intent, shadowOf(codeScreen).getResultCode(), shadowOf(codeScreen).getResultIntent());
            idle(0);
        }
        return codeScreen;
    }

    /** Types text (when not null) into the latest dialog's field and presses its positive button. */
    public static void answerDialog(String text) {
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static File external(int path) {
        return new File(Environment.getExternalStorageDirectory().getPath() + app().getString(path));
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
