/*
 * Wraps two private preference files: "config" keeps the scenario XML, the name of the pack folder
 * and the download codes, and "progress" keeps the clock, scores and per-page or per-directory
 * flags of one game. reset clears progress alone, deleteScenario clears the scenario keys and then
 * calls reset, and delPak deletes the pack folders on storage before deleteScenario. The end time
 * and the notification set are not stored: each call builds a fresh XmlParser over this instance,
 * which reads the stored scenario. The four menu flags live only in memory and are lost with the
 * process.
 */
package ru.zenlatra.wiserabbit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.format.Time;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Persistent state of the app: the scenario of the current pack and the progress of its game.
 * The scenario lives in one preferences file, the progress of the game (reset before every new
 * download) in another.
 */
public class Config {
	/** Made by MyApplication before anything else runs. */
	public static Config get;

	/**
	 * Keys of the "config" file; the keys of the "progress" file are written inline as literals,
	 * so a renamed key there must be changed in both its getter and its setter.
	 */
	private static final String SCENARIO = "scenario";
	private static final String SCENARIO_FILE = "scenario_file";
	private static final String DOWNLOAD_CODE = "download_code";
	private static final String DOWN_PROCESS_CODE = "down_process_code";

	/**
	 * The application context is kept, so the static instance holds no activity alive.
	 */
	private final Context context;
	private final SharedPreferences settings;
	private final SharedPreferences progress;

	/**
	 * Only set here, never written to either preference file.
	 */
	private boolean menuVisible;
	private boolean canVisibleMenu;
	private boolean checked;
	private boolean notepad;

	public Config(Context context) {
		this.context = context.getApplicationContext();
		settings = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		progress = context.getSharedPreferences("progress", Context.MODE_PRIVATE);
	}

	public boolean haveScenario() {
		return settings.contains(SCENARIO);
	}

	public String getScenario() {
		return settings.getString(SCENARIO, null);
	}

	public void setupScenario(String xml) {
		settings.edit().putString(SCENARIO, xml).apply();
	}

	/** Forgets the scenario and the progress of its game. */
	public void deleteScenario() {
		// Both scenario keys go in one edit, so no state is left with a folder but no scenario;
		// reset then clears the game that belonged to it.
		settings.edit().remove(SCENARIO).remove(SCENARIO_FILE).apply();
		reset();
	}

	/** Removes what the pack left on storage, and the scenario, so the next start offers the download. */
	public void delPak() {
		// The resource paths are joined to the storage path with no separator added, so the
		// resource text must supply its own slashes.
		String storage = Environment.getExternalStorageDirectory().getPath();
		// Both the folder of downloaded archives and the folder of unpacked packs are removed, the
		// folders themselves included.
		deleteFiles(new File(storage + context.getString(R.string.pak_path)));
		deleteFiles(new File(storage + context.getString(R.string.root_path)));
		deleteScenario();
	}

	/**
	 * Depth-first, because File.delete does not remove a directory that still has children;
	 * listFiles returns null for a plain file, which ends the recursion there.
	 */
	private static void deleteFiles(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFiles(f);
			}
		}
		file.delete();
	}

	/** Clears the progress, scores and flags of the last game. */
	public void reset() {
		// clear removes every progress key, including the hint, letter, password and
		// ok_dir_/fail_dir_ flags keyed by position or name, so any new progress key is reset too.
		progress.edit().clear().apply();
	}

	/** Folder of the unpacked pack under root_path. */
	public String getCurrentScenarioFile() {
		// Empty by default, so with no folder set getPackFile resolves paths straight under
		// root_path.
		return settings.getString(SCENARIO_FILE, "");
	}

	public void setCurrentScenarioFile(String folder) {
		settings.edit().putString(SCENARIO_FILE, folder).apply();
	}

	/** Letters come in the same pack as the scenario. */
	public String getCurrentLetterFile() {
		return getCurrentScenarioFile();
	}

	public int getCurrentNotepadImageIndex() {
		return progress.getInt("notepad_image_index", 0);
	}

	public void setCurrentNotepadImageIndex(int index) {
		progress.edit().putInt("notepad_image_index", index).apply();
	}

	public void setCurrentDirectoryIndex(int index) {
		progress.edit().putInt("directory_index", index).apply();
	}

	public void setHelperDirectoryIndex(int index) {
		progress.edit().putInt("helper_directory_index", index).apply();
	}

	public void setHelperImageIndex(int index) {
		progress.edit().putInt("helper_image_index", index).apply();
	}

	public String getDownProcessCode() {
		// Null while no download is marked as running.
		return settings.getString(DOWN_PROCESS_CODE, null);
	}

	public boolean setDownProcessStarted(String code) {
		// commit writes synchronously and returns whether the marker reached disk, unlike the
		// apply calls used elsewhere, which return nothing.
		return settings.edit().putString(DOWN_PROCESS_CODE, code).commit();
	}

	public void setDownProcessEnded() {
		settings.edit().remove(DOWN_PROCESS_CODE).apply();
	}

	public String getDownloadCode() {
		return settings.getString(DOWNLOAD_CODE, "");
	}

	public void setDownloadCode(String code) {
		settings.edit().putString(DOWNLOAD_CODE, code).apply();
	}

	public void setStartDateTime(long millis) {
		progress.edit().putLong("start_time", millis).apply();
	}

	public Time getStartDateTime() {
		// A game never started reads as time 0, the epoch.
		return toTime(progress.getLong("start_time", 0));
	}

	/** The start plus the scenario's hours for the game. */
	public Time getEndDateTime() {
		// Example: a start at 10:00 and 48 hours for the game give 10:00 two days later.
		long hours = new XmlParser(context, this).getHoursForGame();
		return toTime(progress.getLong("start_time", 0) + TimeUnit.HOURS.toMillis(hours));
	}

	private static Time toTime(long millis) {
		Time time = new Time();
		time.set(millis);
		return time;
	}

	/** Keeps the moment the game was completed. */
	public void setCompleteTime(long millis) {
		progress.edit().putLong("complete_time", millis).apply();
	}

	/** Time from the start to the completion as "HH:MM". */
	public String getCompleteTime() {
		// Example: a start at 0 and a completion at 5,400,000 ms give 90 minutes, so hours 1 and
		// minutes 30.
		long minutes = TimeUnit.MILLISECONDS.toMinutes(progress.getLong("complete_time", 0) - progress.getLong("start_time", 0));
		return Utils.hoursMinutesToTime(minutes / 60, minutes % 60);
	}

	public Set<String> getNotificationsWithTimes() {
		return new XmlParser(context, this).getNotificationsWithTime();
	}

	public int getScore() {
		return progress.getInt("score", 0);
	}

	public void setScore(int score) {
		progress.edit().putInt("score", score).apply();
	}

	public int getScoreBunned() {
		// Penalty marks; showHintDialog adds each paid hint's marks to this total.
		return progress.getInt("score_bunned", 0);
	}

	public void setScoreBunned(int score) {
		progress.edit().putInt("score_bunned", score).apply();
	}

	public float getRating() {
		return progress.getFloat("rating", 0);
	}

	public void setRating(float rating) {
		progress.edit().putFloat("rating", rating).apply();
	}

	public String getCallback() {
		return progress.getString("callback", "");
	}

	public void setCallback(String callback) {
		progress.edit().putString("callback", callback).apply();
	}

	/** Nothing in the app asks the player for these: they go to the server empty. */
	public String getUserEmail() {
		return "";
	}

	public String getUserLogin() {
		return "";
	}

	public boolean getGlobalKeyEntered() {
		return progress.getBoolean("global_key_entered", false);
	}

	public void setGlobalKeyEntered() {
		progress.edit().putBoolean("global_key_entered", true).apply();
	}

	public boolean isOkDirUse(String name) {
		// Keyed by directory name, so two directories with the same name share one flag.
		return progress.getBoolean("ok_dir_" + name, false);
	}

	public void setOkDirUse(boolean use, String name) {
		progress.edit().putBoolean("ok_dir_" + name, use).apply();
	}

	public boolean isFailDirUse(String name) {
		return progress.getBoolean("fail_dir_" + name, false);
	}

	public void setFailDirUse(boolean use, String name) {
		progress.edit().putBoolean("fail_dir_" + name, use).apply();
	}

	public boolean isHintUse(int position) {
		// Keyed by page position, and kept apart from letter hints by the letter_hint_ prefix, so
		// position 3 of the notepad and position 3 of a letter do not collide.
		return progress.getBoolean("hint_" + position, false);
	}

	public void useHint(int position) {
		progress.edit().putBoolean("hint_" + position, true).apply();
	}

	public boolean isLetterHintUse(int position) {
		return progress.getBoolean("letter_hint_" + position, false);
	}

	public void useLetterHint(int position) {
		progress.edit().putBoolean("letter_hint_" + position, true).apply();
	}

	public boolean isLetterOpened(int position) {
		return progress.getBoolean("letter_" + position, false);
	}

	public void openLetter(int position) {
		progress.edit().putBoolean("letter_" + position, true).apply();
	}

	public boolean isReferCodeUse(int position) {
		return progress.getBoolean("refer_code_" + position, false);
	}

	public void useReferCode(int position) {
		progress.edit().putBoolean("refer_code_" + position, true).apply();
	}

	/** Whether the helper directory still asks for its password. */
	public boolean isPasswordUsedForHelperDirectory(String name) {
		// Defaults to true, so a directory never recorded still asks for its password.
		return progress.getBoolean("helper_password_" + name, true);
	}

	public void setPasswordStatusForHelperDirectory(String name, boolean used) {
		progress.edit().putBoolean("helper_password_" + name, used).apply();
	}

	public void setMenuVisible(boolean visible) {
		menuVisible = visible;
	}

	public void setCanVisibleMenu(boolean canVisible) {
		canVisibleMenu = canVisible;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setNotepad(boolean notepad) {
		this.notepad = notepad;
	}
}
