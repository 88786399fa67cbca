/*
 * Robolectric tests of the parts behind the screens: reading the scenario through Config and
 * XmlParser, the day's log file, the database of directories to remove, the clean-job schedule,
 * and resetting a game. Before each test, setUp builds a scenario from the sample pack's
 * scenario.xml, adds an AdditionalCodes section and a Keyboard section just before the closing
 * Game tag, and stores it with Config.get.setupScenario. Config.get is a shared static that the
 * tests replace or change.
 */
package ru.zenlatra.wiserabbit;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import ru.zenlatra.wiserabbit.cleanup.CleanHelper;
import ru.zenlatra.wiserabbit.cleanup.CleanJob;
import ru.zenlatra.wiserabbit.database.Database;
import ru.zenlatra.wiserabbit.helper.HelperTime;
import ru.zenlatra.wiserabbit.helper.LogHolder;
import ru.zenlatra.wiserabbit.helper.StorageHelper;
import ru.zenlatra.wiserabbit.models.AdditionalCode;
import ru.zenlatra.wiserabbit.models.RemovedDirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Before
    public void setUp() throws Exception {
        // String.replace changes every "</Game>", so the added sections land correctly only while
        // the file holds exactly one closing Game tag.
        Config.get.setupScenario(new String(Files.readAllBytes(new File("stubs/packs/12345/scenario.xml").toPath()), StandardCharsets.UTF_8)
                .replace("</Game>", "<AdditionalCodes><Code Code=\"A1\" Message=\"m\" Mark=\"2\" Answered=\"false\" /></AdditionalCodes>"
                        + "<Keyboard>\n  <Pressed>\n    <Key Path=\"/Keys/1.png\" />\n  </Pressed>\n</Keyboard></Game>"));
    }

    @Test
    public void scenarioIsReadFromConfigAfterARestart() {
        // A new Config over the app drops the in-memory state, so the parser must read the
        // scenario saved by setUp; this is how the test shows it survives a restart.
        Config.get = new Config(Host.app());
        XmlParser parser = new XmlParser(Host.app(), Config.get);

        assertEquals(5, parser.getScenarioDirectories().size());
        assertEquals("Door", parser.getFailDirectories().get(0).getMainDirectory());
        assertEquals("555", parser.getReferenceDirectories().get(0).getCode());
        assertEquals("888", parser.getLetterDirectories().get(1).getCode());
        assertEquals("\\Hint\\Door\\1.png", parser.getHintDirectories().get(0).getImages().get(0).getPath());
        assertEquals("map", parser.getHelperDirectoryNames().get(0).getPassword());
        assertEquals("7777", parser.getGlobalKey());
        assertEquals(48, parser.getHoursForGame());
        // Notifications come back as "hours|text" strings in a set, so their order does not
        // matter.
        assertEquals(Set.of("2|Осталось два часа", "100|Поспешите"), Config.get.getNotificationsWithTimes());
        // an indented Pressed, and no RemovedByCode section
        assertEquals(List.of("/Keys/1.png"), parser.getPressedKeys());
        assertTrue(parser.getRemovedFilesForCode("4321").isEmpty());

        AdditionalCode code = parser.getAdditionalCodes().get(0);
        // Marking the code answered rewrites the stored scenario, and a further new Config reading
        // Answered="true" shows the change was saved.
        parser.setAdditionalCodeAnswered(code);
        assertTrue(new Config(Host.app()).getScenario().contains("Answered=\"true\""));
    }

    @Test
    public void logHolderWritesErrorsToTheDayFileWithTheHeaderOnce() throws Exception {
        // The log file is named by the day stamp plus ".txt" in the log folder; deleting it first
        // makes the header count start from nothing.
        File log = new File(StorageHelper.getLogPath(), HelperTime.getDateString() + ".txt");
        log.delete();
        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "T", "quiet");
        // A debug message writes nothing, so the file is not even created.
        assertFalse(log.exists());

        LogHolder.getInstance().addMessage(LogHolder.LEVEL_ERROR, "T", "first");
        LogHolder.getInstance().addMessage(LogHolder.LEVEL_FATAL, "T", "second");
        List<String> lines = Files.readAllLines(log.toPath());
        assertTrue(lines.get(0).startsWith("[Android version: "));
        assertEquals(1, lines.stream().filter(l -> l.startsWith("[Device: ")).count());
        assertTrue(lines.get(3).endsWith(" / Error: first"));
        assertTrue(lines.get(4).endsWith(" / Fatal Error: second"));
    }

    @Test
    public void databaseAddsListsAndRemovesDirectories() {
        // Clearing the singleton's static field makes getInstance open a database for this test's
        // application instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        Database database = Database.getInstance(Host.app());
        DateTime date = new DateTime(2026, 12, 17, 10, 30, 45);
        long id = database.addDirectory(new RemovedDirectory(0, "/games/12345", date));

        Database.DirectoriesCursor cursor = database.getDirectories();
        assertTrue(cursor.moveToFirst());
        RemovedDirectory read = cursor.getRemovedDirectory();
        cursor.close();
        assertEquals(id, read.getId());
        assertEquals("/games/12345", read.getPath());
        // Seconds are lost in storage: 10:30:45 comes back as 10:30:00.
        assertEquals(date.withSecondOfMinute(0), read.getDateToRemove());

        // removeDirectory returns the number of rows deleted: 1 here, after which the cursor is
        // empty.
        assertEquals(1, database.removeDirectory(read));
        assertEquals(0, database.getDirectories().getCount());
    }

    @Test
    public void cleanScheduleIsReplacedByTheNextOneAndRemoved() {
        // The second call replaces the first, so only one request with the clean tag is left, and
        // it holds the later start.
        CleanHelper.getInstance().createSchedule(60000);
        CleanHelper.getInstance().createSchedule(120000);
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(CleanJob.TAG);
        assertEquals(1, requests.size());
        JobRequest request = requests.iterator().next();
        assertEquals(120000, request.getStartMs());
        // The window closes 10000 ms after it opens: a start of 120000 gives an end of 130000.
        assertEquals(130000, request.getEndMs());

        CleanHelper.getInstance().remove(request.getJobId());
        assertTrue(JobManager.instance().getAllJobRequestsForTag(CleanJob.TAG).isEmpty());
    }

    @Test
    public void resetClearsTheGameButKeepsTheScenario() {
        Config config = Config.get;
        config.setStartDateTime(1000000);
        config.setScore(12);
        config.setOkDirUse(true, "Door");
        config.useHint(3);
        // End time is start plus the scenario's 48 hours: 1000000 + 48 × 3600000 = 173800000 ms.
        assertEquals(1000000 + 48 * 3600000L, config.getEndDateTime().toMillis(true));
        // Completion time is the time since the start, as hours:minutes: 125 minutes later,
        // 7500000 ms, reads "02:05".
        config.setCompleteTime(1000000 + (2 * 60 + 5) * 60000L);
        assertEquals("02:05", config.getCompleteTime());

        // reset zeroes the score and forgets used directories and hints, while the scenario stays
        // until deleteScenario removes it.
        config.reset();
        assertEquals(0, config.getScore());
        assertFalse(config.isOkDirUse("Door"));
        assertFalse(config.isHintUse(3));
        assertTrue(config.haveScenario());

        config.deleteScenario();
        assertFalse(config.haveScenario());
    }
}
