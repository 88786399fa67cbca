package ru.zenlatra.wiserabbit;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with the stand-in server serving the sample pack, and shows
 * the launcher screen; given -Dcode=CODE it types the code, presses the download button and shows
 * the screen that it reaches. Run: mvn -B -q test -Dtest=StartApp [-Dcode=12345]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepare();
        Activity launcher = Host.launch();
        System.out.println(Host.describe(launcher));

        String code = System.getProperty("code");
        if (code != null) {
            Host.type(launcher, R.id.edittext_code, code);
            Host.click(launcher, R.id.button_get_pak);
            Activity screen = Host.next();
            System.out.println("toast: " + Host.latestToast());
            while (screen.isFinishing()) {
                screen = Host.next();
            }
            Host.idle(1000);
            System.out.println(Host.describe(screen));
        }
    }
}
