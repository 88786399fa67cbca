/*
 * All the work runs in onCreate, and the activity finishes itself on every path. On success it
 * opens the notepad; after any failure it calls delPak, which wipes the pack folders and the
 * scenario, and returns to PreStartActivity.
 */
package ru.zenlatra.wiserabbit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import org.joda.time.format.DateTimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.Decompress;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.Utils;
import ru.zenlatra.wiserabbit.XmlParser;
import ru.zenlatra.wiserabbit.cleanup.CleanHelper;

/**
 * Opens the one pack of the pak folder: unpacks it under root_path into a folder named as the pack,
 * loads its scenario XML, starts the game clock, the reminders and the removal schedule, takes the
 * pack out of the pak folder and opens the notepad.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /** Format of the scenario's RemoveDate, as the database keeps dates. */
    private static final String REMOVE_DATE_FORMAT = "dd.MM.yyyy HH:mm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config config = Config.get;
        String storage = Environment.getExternalStorageDirectory().getPath();

        try {
            // Takes entry 0 of listFiles, whose order is unspecified; a missing folder (null) or
            // an empty one throws, and the catch below handles it.
            File pak = new File(storage + getString(R.string.pak_path)).listFiles()[0];
            // Drops only the last extension; example: game.v2.zip gives game.v2.
            String folder = pak.getName().replaceFirst("\\.[^.]*$", "");
            File location = new File(storage + getString(R.string.root_path) + folder + "/");
            Decompress.unzip(pak.getPath(), location.getPath() + "/");
            // The archive is removed before the scenario is checked, so a later failure cannot
            // retry it.
            pak.delete();

            config.setupScenario(readScenario(location));
            config.setCurrentScenarioFile(folder);
            XmlParser parser = new XmlParser(this, config);
            // A scenario without directories counts as a failed pack.
            if (parser.getScenarioDirectories().isEmpty()) {
                throw new IOException("No scenario directories in " + pak.getName());
            }

            config.setStartDateTime(System.currentTimeMillis());
            Utils.startNotificationTimers(getApplicationContext(), config);

            // Example: HoursToRemove 72 gives 259,200,000 ms; a RemoveDate, when present, replaces
            // this with its distance from now, and a date that does not parse throws into the
            // catch.
            long timeToRemove = TimeUnit.HOURS.toMillis(parser.getHoursToRemove());
            if (parser.getRemoveDate() != null) {
                timeToRemove = DateTimeFormat.forPattern(REMOVE_DATE_FORMAT).parseMillis(parser.getRemoveDate()) - System.currentTimeMillis();
            }
            // A RemoveDate already past gives zero or less, so no removal is scheduled.
            if (timeToRemove > 0) {
                CleanHelper.getInstance().createSchedule(timeToRemove);
            }

            Intent intent = new Intent(this, ActivityNotepad.class);
            intent.putExtra("check", true);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "The pack is not opened", e);
            config.delPak();
            Toast.makeText(this, R.string.pack_download_error, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, PreStartActivity.class));
        }
        finish();
    }

    /** Text of the first .xml file at the top of the unpacked pack. */
    private static String readScenario(File location) throws IOException {
        File[] files = location.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only the top level is searched, in listFiles order, and the name is lowercased
                // so .XML matches as well.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".xml")) {
                    InputStream input = new FileInputStream(file);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                    input.close();
                    // The bytes are decoded as UTF-8 only after the whole file has been read.
                    return output.toString("UTF-8");
                }
            }
        }
        throw new IOException("No scenario XML in " + location);
    }
}
