/*
 * Robolectric tests of the screens reached from the sample pack's notepad: hints, references,
 * letters, video, the helpers dashboard, results and leaving. Before each test Host.prepare runs
 * and the sample is opened, so every test starts on the first Start page and reaches later pages
 * with Next. Tests answer dialogs, then check Config's marks (getScoreBunned) and which activity
 * comes next, read from the app shadow's queue or through Host.next.
 */
package ru.zenlatra.wiserabbit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.Host;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.VideoController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {
    /**
     * The notepad on the sample's first page, opened anew before each test.
     */
    private ActivityNotepad notepad;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        notepad = Host.openSample();
    }

    private Intent nextStarted() {
        // Takes the next started intent off the app shadow's queue, so each call returns a later
        // intent, and null once none is left.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void hintIsOfferedForItsMarksOnceThenOpens() throws Exception {
        Host.click(notepad, R.id.btnHint);
        // The first click only offers the hint in a dialog; nothing starts until it is accepted.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Посмотрите на дверь"));
        assertNull(nextStarted());

        Host.answerDialog(null);
        // After accepting, scoreBunned is 5.
        assertEquals(5, Config.get.getScoreBunned());
        Activity hint = Host.next();
        assertTrue(hint instanceof HintActivity);
        assertEquals("\\Hint\\Door\\1.png", Host.page(hint));

        // With the dialog record cleared, a second click shows no offer, goes straight to
        // HintActivity and leaves the marks at 5, so a hint is paid for once.
        ShadowDialog.reset();
        Host.click(notepad, R.id.btnHint);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(nextStarted().getComponent().getClassName().endsWith("HintActivity"));
        assertEquals(5, Config.get.getScoreBunned());
    }

    @Test
    public void hintWithoutItsFileDoesNothing() throws Exception {
        // Without the hint's image the button does nothing: no offer and no screen.
        new File(Host.external(R.string.root_path), "12345/Hint/Door/1.png").delete();
        Host.click(notepad, R.id.btnHint);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted());
        // a page without TipPath has no hint button
        Host.click(notepad, R.id.btnNext);
        assertEquals(View.GONE, notepad.findViewById(R.id.btnHint).getVisibility());
    }

    @Test
    public void referenceWithCodeOpensForTheRightCodeOnly() throws Exception {
        // Page 2 holds a reference guarded by a code.
        Host.click(notepad, R.id.btnNext);
        Host.click(notepad, R.id.btnReference);
        // A wrong code gives the password_wrong toast, opens nothing and charges nothing.
        Host.answerDialog("000");
        assertEquals(notepad.getString(R.string.password_wrong), Host.latestToast());
        assertNull(nextStarted());
        assertEquals(0, Config.get.getScoreBunned());

        Host.click(notepad, R.id.btnReference);
        // The right code charges marks, to a total of 4, and opens the reference on its first
        // page; Next moves it to page 2.
        Host.answerDialog("555");
        assertEquals(4, Config.get.getScoreBunned());
        Activity reference = Host.next();
        assertTrue(reference instanceof ReferenceActivity);
        assertEquals("\\Reference\\Map\\1.png", Host.page(reference));
        Host.click(reference, R.id.btnNext);
        assertEquals("\\Reference\\Map\\2.png", Host.page(reference));

        // asked once
        ShadowDialog.reset();
        Host.click(notepad, R.id.btnReference);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(nextStarted().getComponent().getClassName().endsWith("ReferenceActivity"));
    }

    @Test
    public void letterOpensOverTheNotepadAndBackClosesIt() throws Exception {
        // Page 3 holds a letter; its button reads letter_sealed until the letter is opened.
        Host.click(notepad, R.id.btnNext);
        Host.click(notepad, R.id.btnNext);
        TextView letterButton = (TextView) notepad.findViewById(R.id.btnLetter);
        assertEquals(notepad.getString(R.string.letter_sealed), letterButton.getText().toString());

        // Opening shows the letter in the notepad's fragment container and renames the button.
        Host.click(notepad, R.id.btnLetter);
        View container = notepad.findViewById(R.id.fragment_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(Host.describe(notepad).contains("image: \\Letter\\Note\\1.png"));
        assertEquals(notepad.getString(R.string.title_letter), letterButton.getText().toString());

        // Back first closes the letter and hides the container; no leave dialog appears, unlike
        // back with nothing open.
        notepad.onBackPressed();
        Host.idle(0);
        assertEquals(View.GONE, container.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sealedLetterOpensForItsCodeOnly() throws Exception {
        // After the code 4321 is entered, the next page holds a letter that asks for a code.
        Host.enterCode(notepad, "4321");
        Host.click(notepad, R.id.btnNext);
        Host.click(notepad, R.id.btnLetter);
        // A wrong code keeps the container hidden.
        Host.answerDialog("000");
        assertEquals(View.GONE, notepad.findViewById(R.id.fragment_container).getVisibility());

        Host.click(notepad, R.id.btnLetter);
        // 888 opens it, brings the marks to 3 and shows the Seal image.
        Host.answerDialog("888");
        assertEquals(3, Config.get.getScoreBunned());
        assertTrue(Host.describe(notepad).contains("image: \\Letter\\Seal\\1.png"));
        assertEquals(notepad.getString(R.string.title_letter), ((TextView) notepad.findViewById(R.id.btnLetter)).getText().toString());
    }

    @Test
    public void letterScreenOffersItsHintAsALetterHint() throws Exception {
        // LetterActivity is started directly, with the image path in its extra.
        Activity letter = Host.start(new Intent(Host.app(), LetterActivity.class)
                .putExtra(LetterActivity.INTENT_PARAM_OPENED_IMAGE_PATH, "\\Letter\\Note\\1.png"));
        assertEquals("\\Letter\\Note\\1.png", Host.page(letter));

        Host.click(letter, R.id.btnHint);
        Host.answerDialog(null);
        // A hint taken on the letter screen is recorded as letter hint 0, not as page hint 0, and
        // brings the marks to 2.
        assertTrue(Config.get.isLetterHintUse(0));
        assertFalse(Config.get.isHintUse(0));
        assertEquals(2, Config.get.getScoreBunned());
        assertTrue(Host.next() instanceof HintActivity);
    }

    @Test
    public void videoPlaysStopsAndGoesFullScreenAndBack() throws Exception {
        // Page 2 has no video, so its button is invisible; page 3 has one.
        Host.click(notepad, R.id.btnNext);
        assertEquals(View.INVISIBLE, notepad.findViewById(R.id.btnPlayVideo).getVisibility());
        Host.click(notepad, R.id.btnNext);
        assertEquals(View.VISIBLE, notepad.findViewById(R.id.btnPlayVideo).getVisibility());

        VideoView video = (VideoView) notepad.findViewById(R.id.smallVideoView);
        Host.click(notepad, R.id.btnPlayVideo);
        // Advancing 1000 ms lets the video view appear with the clip's path.
        Host.idle(1000);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadowOf(video).getVideoPath().endsWith("/games/12345/Scenario/Start/clip.mp4"));

        // Back in full screen returns to normal mode instead of asking to leave.
        Host.click(notepad, R.id.btnToggleScreenMode);
        assertEquals(VideoController.FULL_SCREEN, notepad.videoController.getScreenMode());
        notepad.onBackPressed();
        assertEquals(VideoController.NORMAL_SCREEN, notepad.videoController.getScreenMode());
        assertNull(ShadowDialog.getLatestDialog());

        // A second play click hides the video view.
        Host.click(notepad, R.id.btnPlayVideo);
        assertEquals(View.GONE, video.getVisibility());
    }

    /**
     * Opens the popup menu and fires the item whose id is the given string resource id, then runs
     * queued tasks so the chosen screen or window appears.
     */
    private void menu(int item) {
        Host.click(notepad, R.id.btnMenu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Host.idle(0);
    }

    @Test
    public void helpersAskTheirPasswordUntilGivenAndShowTheirPages() throws Exception {
        menu(R.string.helpers);
        Activity dashboard = Host.next();
        GridView grid = (GridView) dashboard.findViewById(R.id.GridView01);
        shadowOf(grid).populateItems();
        // An entry still locked shows " (Пароль)" after its name.
        assertEquals("Maps (Пароль)", ((TextView) grid.getChildAt(0)).getText().toString());

        // A wrong password gives the toast and starts nothing; the right one opens the helper on
        // its first page.
        shadowOf(grid).performItemClick(0);
        Host.answerDialog("wrong");
        assertEquals(dashboard.getString(R.string.password_wrong), Host.latestToast());
        assertNull(nextStarted());
        shadowOf(grid).performItemClick(0);
        Host.answerDialog("map");
        Activity helper = Host.next();
        assertEquals("\\Helper\\Maps\\1.png", Host.page(helper));

        ((android.view.ViewGroup) helper.findViewById(R.id.pages)).getChildAt(0).performLongClick();
        Intent scale = nextStarted();
        assertEquals("\\Helper\\Maps\\1.png", scale.getStringExtra("ImagePath"));
        assertTrue(Host.start(scale) instanceof ScaleActivity);

        // After back, the dashboard lists Maps without the password marker and opens it with no
        // question, so the password is kept once given.
        helper.onBackPressed();
        Activity dashboardAgain = Host.next();
        GridView gridAgain = (GridView) dashboardAgain.findViewById(R.id.GridView01);
        shadowOf(gridAgain).populateItems();
        assertEquals("Maps", ((TextView) gridAgain.getChildAt(0)).getText().toString());
        shadowOf(gridAgain).performItemClick(0);
        assertTrue(Host.next() instanceof ActivityHelper);

        // a video entry shows the video panel only
        Activity dashboardThird = Host.start(new Intent(Host.app(), ActivityHelperDashboard.class));
        GridView gridThird = (GridView) dashboardThird.findViewById(R.id.GridView01);
        shadowOf(gridThird).populateItems();
        shadowOf(gridThird).performItemClick(1);
        assertEquals(View.VISIBLE, dashboardThird.findViewById(R.id.btnPlayVideo).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void resultsShowTheScoreShareItAndResetOnlyWithThePassword() throws Exception {
        // 30 points with 8 marked gives a result of 30 - 8 = 22.
        Config.get.setScore(30);
        Config.get.setScoreBunned(8);
        menu(R.string.results);
        View results = shadowOf(Host.app()).getLatestPopupWindow().getContentView();
        assertEquals("22", ((TextView) results.findViewById(R.id.tvResult)).getText().toString());

        results.findViewById(R.id.btnSendBase64).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT; its Base64 text decodes to a
        // line ending in the result 22.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("17,QUEST,22", new String(Base64.decode(share.getStringExtra(Intent.EXTRA_TEXT), Base64.DEFAULT)));

        results.findViewById(R.id.btnResetGame).performClick();
        // 11111 leaves the scenario in place; 00000 removes it and its folder and returns to
        // PreStartActivity.
        Host.answerDialog("11111");
        assertTrue(Config.get.haveScenario());
        results.findViewById(R.id.btnResetGame).performClick();
        Host.answerDialog("00000");
        assertFalse(Config.get.haveScenario());
        assertFalse(new File(Host.external(R.string.root_path), "12345").exists());
        assertTrue(Host.next() instanceof PreStartActivity);
    }

    @Test
    public void backOnTheNotepadAsksBeforeLeaving() throws Exception {
        // Back on the notepad asks first; confirming the dialog finishes the notepad.
        notepad.onBackPressed();
        Host.answerDialog(null);
        assertTrue(notepad.isFinishing());
    }
}
