/*
 * Robolectric tests of getting a scenario pack by code and of what follows once it opens. Before
 * each test Host.prepare runs. Each test then drives the launcher, the notepad or DownloadService
 * directly, and checks the files under the pak and root paths, the toasts, the started screens,
 * Config and the requests StandInServer recorded. StandInServer's lists and its streamed flag are
 * static and shared by all tests, so a test counts a list before acting or resets the flag in
 * finally. Reminders and removal are checked through Robolectric's AlarmManager shadow and
 * JobManager's requests.
 */
package ru.zenlatra.wiserabbit.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.vrallev.android.cat.instance.CatLazy;
import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.Host;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.cleanup.CleanJob;
import ru.zenlatra.wiserabbit.dialogs.TimerDialog;
import ru.zenlatra.wiserabbit.services.DownloadService;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from what Host.prepare sets up and not from
        // screens or files another test left.
        Host.prepare();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Scheduled alarms are read from Robolectric's shadow of the app's AlarmManager, so tests
        // can count and inspect reminders without anything firing them.
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void rightCodeDownloadsConfirmsAndOpensTheFirstPage() throws Exception {
        // confirmations is static and lives for the whole run, so its size before opening marks
        // where this test's entry will land; e.g. with 2 earlier entries the new one is read at
        // index 2.
        final int confirmed = StandInServer.confirmations.size();
        ActivityNotepad notepad = Host.openSample();

        assertEquals("\\Scenario\\Start\\1.png", Host.page(notepad));
        // Start's 3 pages and the code-less Yard after it
        assertEquals(4, notepad.navigatorAdapter.getCount());
        // Once the pack is open the pak folder is empty and the unpacked files sit under root_path
        // in a folder named by the code.
        assertEquals(0, Host.external(R.string.pak_path).list().length);
        assertTrue(new File(Host.external(R.string.root_path), "12345/Scenario/Door/1.png").exists());
        // The confirmation may be posted on another thread after the notepad opens; the callable
        // returns null while the list has not grown past the snapshot and true once it has.
        Host.waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                return StandInServer.confirmations.size() > confirmed ? true : null;
            }
        });
        // The posted form's code field must name the code that was downloaded.
        assertEquals("12345", StandInServer.confirmations.get(confirmed).get("code"));
    }

    /**
     * Shared check for a failed download: polls until the latest toast is the download error text,
     * then asserts it so a failure reports the toast actually seen.
     */
    private static void downloadErrorIsShown(final Activity launcher) throws Exception {
        Host.waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                return launcher.getString(R.string.pack_download_error).equals(Host.latestToast()) ? true : null;
            }
        });
        assertEquals(launcher.getString(R.string.pack_download_error), Host.latestToast());
    }

    @Test
    public void unknownOrEmptyCodeShowsTheErrorAndLeavesNoPack() throws Exception {
        final Activity launcher = Host.launch();
        // An unknown code and an empty field must fail the same way; each pass types the code,
        // asks for the pack and expects the error toast.
        for (String code : new String[]{"999", ""}) {
            Host.type(launcher, R.id.edittext_code, code);
            Host.click(launcher, R.id.button_get_pak);
            downloadErrorIsShown(launcher);
            File[] paks = Host.external(R.string.pak_path).listFiles();
            // File.listFiles gives null when the pak folder does not exist, which passes as no
            // pack just as an empty folder does.
            assertTrue(paks == null || paks.length == 0);
            // Clearing toasts makes the next pass wait for its own error toast instead of matching
            // the one just shown.
            org.robolectric.shadows.ShadowToast.reset();
        }
        // Neither attempt may start a screen.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void twoPacksInThePakFolderAreRefused() throws Exception {
        // Two .pak files are placed before launch; the launcher shows the many-files error as soon
        // as it opens, with no click, and starts nothing.
        Host.external(R.string.pak_path).mkdirs();
        new File(Host.external(R.string.pak_path), "a.pak").createNewFile();
        new File(Host.external(R.string.pak_path), "b.pak").createNewFile();
        Activity launcher = Host.launch();
        assertEquals(launcher.getString(R.string.error_many_files_in_directory), Host.latestToast());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void fileInPlaceOfThePakFolderShowsTheDownloadError() throws Exception {
        // A plain file is created at the pak folder's own path, after making its parent, so the
        // download has no folder to write into and must end with the error toast.
        File pak = Host.external(R.string.pak_path);
        pak.getParentFile().mkdirs();
        pak.createNewFile();
        Activity launcher = Host.launch();
        Host.type(launcher, R.id.edittext_code, Host.SAMPLE_CODE);
        Host.click(launcher, R.id.button_get_pak);
        downloadErrorIsShown(launcher);
    }

    @Test
    public void packLeftByADownloadThatDidNotEndIsDownloadedAgain() throws Exception {
        // the app was killed while it wrote the pack: its code is kept as started, its file is partial
        Config.get.setDownProcessStarted(Host.SAMPLE_CODE);
        // A four-byte file is left under the sample code's name as the partly written pack.
        Host.external(R.string.pak_path).mkdirs();
        Files.write(new File(Host.external(R.string.pak_path), "12345.pak").toPath(), new byte[]{'P', 'K', 3, 4});
        // On launch the partial file is deleted, nothing is started and the code field is filled
        // with the code marked as started, so one click downloads it again.
        Activity launcher = Host.launch();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertFalse(new File(Host.external(R.string.pak_path), "12345.pak").exists());
        assertEquals(Host.SAMPLE_CODE, ((EditText) launcher.findViewById(R.id.edittext_code)).getText().toString());

        // After the click, the second screen Host.next gives must be the notepad, so the pack was
        // fetched and opened anew.
        Host.click(launcher, R.id.button_get_pak);
        Host.next();
        assertTrue(Host.next() instanceof ActivityNotepad);
    }

    /** The sample pack zipped with no entries for its folders, the scenario first. */
    private static byte[] sampleWithoutFolderEntries() throws Exception {
        // The sample's folder is found relative to the working directory; only regular files are
        // zipped below, so the archive holds no directory entries.
        Path folder = Paths.get("stubs/packs/" + Host.SAMPLE_CODE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            // Sorting the paths in reverse order puts Scenario/... ahead of names such as
            // Hint/..., which is how the scenario comes first; entry names are relative to the
            // pack folder.
            for (Path file : files.filter(Files::isRegularFile).sorted(Comparator.reverseOrder()).toList()) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
            }
        }
        // Read only after the try has closed the ZipOutputStream, which is when the archive's
        // closing directory is written; bytes taken earlier would not be a whole archive.
        return bytes.toByteArray();
    }

    @Test
    public void packIsRefusedWhenCutAndOpenedWithoutFolderEntries() throws Exception {
        byte[] pack = sampleWithoutFolderEntries();
        // The cut pack keeps the first half of the archive, e.g. 9,000 of 18,000 bytes, so its end
        // is missing; the flat pack is whole but has no folder entries.
        StandInServer.addPack("cut", "cut.pak", Arrays.copyOf(pack, pack.length / 2));
        StandInServer.addPack("flat", "flat.pak", pack);
        Activity launcher = Host.launch();
        Host.type(launcher, R.id.edittext_code, "cut");
        Host.click(launcher, R.id.button_get_pak);
        // After the cut pack fails, the second screen is PreStartActivity with the download error
        // toast, and the next attempt is made from that screen.
        Host.next();
        launcher = Host.next();
        assertTrue(launcher instanceof PreStartActivity);
        assertEquals(launcher.getString(R.string.pack_download_error), Host.latestToast());

        Host.type(launcher, R.id.edittext_code, "flat");
        Host.click(launcher, R.id.button_get_pak);
        Host.next();
        assertTrue(Host.next() instanceof ActivityNotepad);
        // The flat pack opens, so unpacking creates the folders its file entries name even though
        // no entry stands for a folder.
        assertTrue(new File(Host.external(R.string.root_path), "flat/Scenario/Door/1.png").exists());
    }

    @Test
    public void packThatCannotBeOpenedReturnsToTheLauncher() throws Exception {
        // Bytes that are not a zip at all are served for the code broken.
        StandInServer.addPack("broken", "broken.pak", "not a zip".getBytes());
        Activity launcher = Host.launch();
        Host.type(launcher, R.id.edittext_code, "broken");
        Host.click(launcher, R.id.button_get_pak);
        Host.next();
        Activity screen = Host.next();

        assertTrue(screen instanceof PreStartActivity);
        assertEquals(launcher.getString(R.string.pack_download_error), Host.latestToast());
        // The failed pack is removed and no scenario is recorded.
        assertEquals(0, Host.external(R.string.pak_path).list().length);
        assertFalse(Config.get.haveScenario());
    }

    @Test
    public void restartOpensTheSavedPageAndSetsTheRemindersAgain() throws Exception {
        ActivityNotepad notepad = Host.openSample();
        // Next twice and Previous once leave the notepad on page 2 of Start.
        Host.click(notepad, R.id.btnNext);
        Host.click(notepad, R.id.btnNext);
        Host.click(notepad, R.id.btnPrevious);
        assertEquals("\\Scenario\\Start\\2.png", Host.page(notepad));
        // Every reminder set so far is cancelled, so the count after the restart shows only alarms
        // the restart sets again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            ((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }

        // a new process: the state comes from storage
        Config.get = new Config(Host.app());
        // With a stored scenario the launcher moves on by itself, so the next screen is the
        // notepad.
        Host.launch();
        Activity restarted = Host.next();

        assertTrue(restarted instanceof ActivityNotepad);
        // The page may be set after the activity starts; the callable returns null until Host.page
        // gives a value.
        Host.waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                return Host.page(restarted);
            }
        });
        assertEquals("\\Scenario\\Start\\2.png", Host.page(restarted));
        // Exactly one alarm again, the same count that opening the sample sets.
        assertEquals(1, alarms().size());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.btnCheck).getVisibility());
    }

    @Test
    public void reminderIsShownOnThePageScreen() throws Exception {
        ActivityNotepad notepad = Host.openSample();
        // Reminder times are counted from the stored start time.
        long start = Config.get.getStartDateTime().toMillis(true);

        // Time1="2" of 48 hours; Time2="100" is already past and sets nothing
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // 48 hours less the 2 in Time1 puts the alarm at the start plus 46 hours.
        assertEquals(start + TimeUnit.HOURS.toMillis(46), alarm.triggerAtTime);

        // Firing the alarm's PendingIntent by hand and running queued tasks must bring up the
        // TimerDialog on the notepad, its text in the MESSAGE argument.
        alarm.operation.send();
        Host.idle(0);
        TimerDialog dialog = (TimerDialog) notepad.getSupportFragmentManager().findFragmentByTag("TimerDialog");
        assertNotNull(dialog);
        assertEquals("Осталось два часа", dialog.getArguments().getString("MESSAGE"));
    }

    @Test
    public void removalTimeRunsTheCleanJob() throws Exception {
        Host.openSample();
        // Opening the sample schedules a CleanJob request whose start is 72 hours.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(CleanJob.TAG).iterator().next();
        assertEquals(TimeUnit.HOURS.toMillis(72), request.getStartMs());

        // the platform runs the job once its window has come
        PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
        // A JobProxy.Common built on the service and the request's id runs the pending request
        // directly, without waiting out the 72 hours.
        JobProxy.Common common = new JobProxy.Common(service, new CatLazy(), request.getJobId());
        common.executeJobRequest(common.getPendingRequest(true, false));

        // The job removes the stored scenario and the unpacked folder, so the launcher starts
        // nothing and offers the get-pack button again.
        assertFalse(Config.get.haveScenario());
        assertFalse(new File(Host.external(R.string.root_path), "12345").exists());
        Activity launcher = Host.launch();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.button_get_pak).getVisibility());
    }

    @Test
    public void downloadServiceDownloadsThePackOrReportsTheError() throws Exception {
        Host.launch();
        // Progress broadcasts are gathered by a receiver registered on the app for the service's
        // progress action.
        final List<Intent> broadcasts = new ArrayList<Intent>();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("wiserabbit.download.progress"));

        Intent intent = new Intent(Host.app(), DownloadService.class).putExtra("downloadCode", Host.SAMPLE_CODE);
        // Each start gets its own startId (1, 2, 3); the download counts as done when the last
        // broadcast reports progress 100.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        Host.waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                return !broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1).getIntExtra("progress", 0) == 100 ? true : null;
            }
        });
        assertEquals(100, broadcasts.get(broadcasts.size() - 1).getIntExtra("progress", 0));
        assertTrue(new File(Host.external(R.string.pak_path), "12345.pak").length() > 0);

        // a server that streams the pack with no length
        broadcasts.clear();
        // streamed is static on StandInServer, so it is reset in finally even if the wait fails,
        // keeping later downloads sized.
        StandInServer.streamed = true;
        try {
            Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 2);
            Host.waitFor(new Callable<Object>() {
                @Override
                public Object call() {
                    return broadcasts.isEmpty() ? null : true;
                }
            });
        } finally {
            StandInServer.streamed = false;
        }
        // With no Content-Length the test expects a single broadcast, already at 100, instead of
        // steps.
        assertEquals(1, broadcasts.size());
        assertEquals(100, broadcasts.get(0).getIntExtra("progress", 0));

        broadcasts.clear();
        // The same intent is reused with an unknown code; StandInServer answers 404 without
        // File-Name, and the one broadcast must carry downError 1.
        intent.putExtra("downloadCode", "999");
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 3);
        Host.waitFor(new Callable<Object>() {
            @Override
            public Object call() {
                return broadcasts.isEmpty() ? null : true;
            }
        });
        assertEquals(1, broadcasts.get(0).getIntExtra("downError", -1));
    }
}
