/*
 * Robolectric tests of entering codes from the notepad of the sample pack. Before each test, setUp
 * starts the server, downloads the pack through the launcher and opens the notepad on its first
 * page. Each test then presses the code button, types a code and checks the code screen's result
 * code: 1 for a plain directory code, 2 for a fail key, 3 for the global key, 4 for the last
 * directory. It also checks the notepad's page count, the page on show and the score. Scores are
 * read after idling 1 s, because marks arrive after a delay.
 */
package ru.zenlatra.wiserabbit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.widget.RatingBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.Host;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.dialogs.CallbackDialog;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CodeScreenTest {
    private ActivityNotepad notepad;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        notepad = Host.openSample();
    }

    @Test
    public void rightCodeOpensTheNextDirectoryAndItsMarksFollow() throws Exception {
        Activity codeScreen = Host.enterCode(notepad, "4321");

        // Result 1 means the code opened a directory; the screen finishes and its result is passed
        // back to the notepad.
        assertEquals(1, shadowOf(codeScreen).getResultCode());
        assertEquals("Дверь открыта", Host.latestToast());
        // Door's two pages and the code-less Hall after it
        assertEquals(7, notepad.navigatorAdapter.getCount());
        assertEquals("\\Scenario\\Door\\1.png", Host.page(notepad));
        // Marks are not added at once: the score stays 0 until the 1 s idle runs the delayed
        // update, then reaches 10.
        assertEquals(0, Config.get.getScore());
        Host.idle(1000);
        assertEquals(10, Config.get.getScore());
    }

    @Test
    public void wrongOrEmptyCodeKeepsTheCodeScreen() throws Exception {
        // A wrong code and an empty code both keep the code screen open with the same toast, and
        // neither adds pages, so the notepad keeps its starting 4.
        for (String code : new String[]{"0000", ""}) {
            Activity codeScreen = Host.enterCode(notepad, code);
            assertFalse(codeScreen.isFinishing());
            assertEquals("Дверь не открывается", Host.latestToast());
        }
        assertEquals(4, notepad.navigatorAdapter.getCount());
    }

    @Test
    public void failKeyOpensTheFailPagesOnce() throws Exception {
        Activity codeScreen = Host.enterCode(notepad, "1234");
        assertEquals(2, shadowOf(codeScreen).getResultCode());
        // The fail key comes back in the result's "u_s_n" extra, and the notepad jumps to the fail
        // page.
        assertEquals("1234", shadowOf(codeScreen).getResultIntent().getStringExtra("u_s_n"));
        assertEquals("\\FailExit\\WrongDoor\\1.png", Host.page(notepad));
        Host.idle(1000);
        // A fail costs 3 marks, taking the score from 0 to -3.
        assertEquals(-3, Config.get.getScore());

        // The same fail key entered again neither takes marks again nor adds its page again,
        // leaving 4 + 1 = 5 pages.
        Host.enterCode(notepad, "1234");
        Host.idle(1000);
        assertEquals(-3, Config.get.getScore());
        assertEquals(5, notepad.navigatorAdapter.getCount());
    }

    @Test
    public void globalKeyCompletesTheGameAndScoresOnce() throws Exception {
        // The global key returns 3, gives 20 marks and sets the entered flag; entering it a second
        // time adds nothing.
        Activity codeScreen = Host.enterCode(notepad, "7777");
        assertEquals(3, shadowOf(codeScreen).getResultCode());
        Host.idle(1000);
        assertEquals(20, Config.get.getScore());
        assertTrue(Config.get.getGlobalKeyEntered());

        Host.enterCode(notepad, "7777");
        Host.idle(1000);
        assertEquals(20, Config.get.getScore());
    }

    @Test
    public void lastDirectoryOpenedByItsPlainCodeScoresItsMarksOnce() throws Exception {
        // Final without Time="true": its code is a plain code, not the global key
        Config.get.setupScenario(Config.get.getScenario().replace(" Time=\"true\"", ""));
        // Door's code first gives 10; Final's code then returns 1 as a plain code and adds 20,
        // making 30, and a game done within the first minute reads "00:00".
        Host.enterCode(notepad, "4321");
        Host.idle(1000);
        Activity codeScreen = Host.enterCode(notepad, "7777");
        assertEquals(1, shadowOf(codeScreen).getResultCode());
        Host.idle(1000);
        assertEquals(30, Config.get.getScore());
        assertEquals("00:00", Config.get.getCompleteTime());
        // The rating dialog still comes, and waiting for it leaves the score at 30, so the marks
        // are not added twice.
        assertNotNull(ratingDialog());
        assertEquals(30, Config.get.getScore());
    }

    @Test
    public void directoryWithoutPagesLeavesTheNotepadOnItsLastPage() throws Exception {
        // Final holds no page of its own; the app is started again to read it so
        Config.get.setupScenario(Config.get.getScenario().replace("<Image FullPath=\"\\Scenario\\Final\\1.png\" />", ""));
        // Launching again goes straight on to the notepad, the next screen started, which reads
        // the edited scenario.
        Host.launch();
        final ActivityNotepad restarted = (ActivityNotepad) Host.next();
        Host.waitFor(() -> Host.page(restarted));
        Host.enterCode(restarted, "4321");
        Host.enterCode(restarted, "7777");
        // With Final holding no page, its code leaves Hall, the last page, on show, and Previous
        // steps back to Door's second page.
        assertEquals("\\Scenario\\Hall\\1.png", Host.page(restarted));
        Host.click(restarted, R.id.btnPrevious);
        assertEquals("\\Scenario\\Door\\2.png", Host.page(restarted));
    }

    /** The rating dialog, which comes 4 s after the game is completed. */
    private CallbackDialog ratingDialog() throws Exception {
        // Idles 3 s, then polls the fragment manager by TAG for up to 20 s more; the result is
        // null if the dialog never comes.
        Host.idle(3000);
        return Host.waitFor(new Callable<CallbackDialog>() {
            @Override
            public CallbackDialog call() {
                return (CallbackDialog) notepad.getSupportFragmentManager().findFragmentByTag(CallbackDialog.TAG);
            }
        });
    }

    @Test
    public void lastDirectoryCompletesTheGameAndTheRatingIsSent() throws Exception {
        Host.enterCode(notepad, "4321");
        Host.idle(1000);
        Activity codeScreen = Host.enterCode(notepad, "7777");
        // With its Time flag, Final's code returns 4 and shows Final's page; the score reaches 10
        // + 20 = 30.
        assertEquals(4, shadowOf(codeScreen).getResultCode());
        assertEquals("\\Scenario\\Final\\1.png", Host.page(notepad));
        Host.idle(1000);
        assertEquals(30, Config.get.getScore());
        assertEquals("00:00", Config.get.getCompleteTime());

        // the player leaves the notepad before the rating dialog comes, and comes back to it
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, save state and stop come before the delayed dialog fires, so the test checks that
        // the dialog is still shown after the state save and is visible once the notepad resumes.
        instrumentation.callActivityOnPause(notepad);
        instrumentation.callActivityOnSaveInstanceState(notepad, new Bundle());
        instrumentation.callActivityOnStop(notepad);
        // The count recorded before rating marks the index where the rating's entry will land in
        // the server's statistics list.
        final int sent = StandInServer.statistics.size();
        CallbackDialog rating = ratingDialog();
        instrumentation.callActivityOnRestart(notepad);
        instrumentation.callActivityOnStart(notepad);
        instrumentation.callActivityOnResume(notepad);
        assertNotNull(rating);
        assertTrue(rating.getDialog().isShowing());
        AlertDialog dialog = (AlertDialog) rating.getDialog();
        // Four stars are set on the bar directly; answerDialog then types the review into the
        // dialog's text field and presses OK.
        Host.find(dialog.getWindow().getDecorView(), RatingBar.class).setRating(4);
        Host.answerDialog("Отлично");
        // waitFor keeps polling only while the call returns null, so a missing toast maps to null
        // and the sent toast maps to true.
        Host.waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                return notepad.getString(R.string.feetback_is_sended).equals(Host.latestToast()) ? true : null;
            }
        });
        // The entry carries the pack code, the score 30, the rating as the float text "4.0", the
        // review, and the game time formatted as "00:00:00".
        Map<String, String> statistic = StandInServer.statistics.get(sent);
        assertEquals("12345", statistic.get("code_value"));
        assertEquals("30", statistic.get("code_points"));
        assertEquals("4.0", statistic.get("code_marks"));
        assertEquals("Отлично", statistic.get("game_reviews"));
        assertEquals("00:00:00", statistic.get("code_time_of_game"));
    }
}
