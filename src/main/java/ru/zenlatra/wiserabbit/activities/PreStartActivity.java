/*
 * Decides at start-up whether a scenario pack is present and, if none is, downloads one with a
 * code the user types. It gets storage permission through Nammu and counts the files in the pack
 * folder on external storage. One file opens MainActivity. More than one file gives an error. None
 * waits for the download button, unless Config already reports a scenario, in which case
 * ActivityNotepad opens. A download runs in two steps: checkFile reads the "File-Name" header on a
 * background thread, then startIonDownload streams the body into the pack folder under that name.
 * Config.get keeps the code of a started download until an end path calls setDownProcessEnded, so
 * a code still stored at the next start marks a partial pack, which is deleted.
 */
package ru.zenlatra.wiserabbit.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.Utils;
import ru.zenlatra.wiserabbit.dialogs.DialogExit;
import ru.zenlatra.wiserabbit.helper.LogHolder;

public class PreStartActivity extends AppCompatActivity {

    /**
     * Value of the "REQ" intent extra that makes onCreate prefill the code field with
     * Config.get.getDownloadCode(). Any other value, including a missing extra (read with default
     * 0), leaves the field as the layout sets it.
     */
    public static final int RELOAD = 1;

    private static final String TAG = "PreStartActivity";
    private static final String PAK_EXTENSION = "pak";
    EditText editTextCode;
    /**
     * Code trimmed from editTextCode when a download starts or an interrupted one is restored.
     * Each server request is built from it and it is saved as the download code on success, so
     * editing the field during a download does not change that download.
     */
    String downlCode;
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Shared by the download paths: showProgressDialog creates it, Ion and the polling and
     * receiver paths set its progress, and hideProgress dismisses it. It stays null until a dialog
     * is first made, which is why the progress setters check for null.
     */
    private ProgressDialog mProgressDialog;
    MediaPlayer soundStartApp;

    /**
     * Last listing of the pack folder, overwritten by checkIfDeviceHasScenario, buttonsClick and
     * deletePak, so it reflects whichever of them ran last; listFiles gives null when the folder
     * can't be read.
     */
    File[] mFilesInPakDirectory;
    File mPakDirectory;

    /**
     * Guard against starting a second download: startDownloadService sets it, and only
     * hideProgress clears it. While it is true, another button press does nothing.
     */
    boolean downloaded = false;

    Handler handlerDialogUpdate = new Handler();
    /**
     * Polls the DownloadManager status once a second: each run reposts itself with a 1000 ms
     * delay, so the loop goes on until stopDialogUpdate removes the pending callback.
     */
    Runnable runnableDialogUpdate = new Runnable() {
        public void run() {
            queryStatus();
            handlerDialogUpdate.postDelayed(this, 1000);
        }
    };
    /**
     * Set at the end of onCreate; only startDownload and queryStatus use it.
     */
    private DownloadManager mDownloadManager = null;
    private DownReceiver downReceiver = new DownReceiver();
    /**
     * Id that DownloadManager.enqueue returned for the current download; -1 means nothing is
     * tracked, and queryStatus then does nothing. It is set back to -1 when the download fails.
     */
    private long lastDownload = -1L;

    /**
     * Counter that queryStatus changes when the DownloadManager query returns no cursor.
     */
    int wait = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen awake while this activity is shown, including through a long download.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_pre_start_1);

        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "PreStartActivity - created");

        // A launch without the extra reads 0, which is not RELOAD.
        int reqTask = getIntent().getIntExtra("REQ",0);

        // Played when the user has to act (no pack, or too many files) and released in onDestroy.
        soundStartApp = MediaPlayer.create(this, R.raw.app_start);

        editTextCode = (EditText) findViewById(R.id.edittext_code);
        if (reqTask == RELOAD)
            editTextCode.setText(Config.get.getDownloadCode());

        // The pack folder lives on external storage, so it is scanned at once only when write
        // permission is already held; otherwise the scan waits for the Nammu callback in
        // askForPermission.
        int permissionCheck = ContextCompat.checkSelfPermission(this,    Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            checkIfDeviceHasScenario();
        }else{
            askForPermission();
        }
        mDownloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MediaPlayer.create returns null when the player can't be made, so release is skipped in
        // that case.
        if (soundStartApp != null)
            soundStartApp.release();
    }





    /**
     * Asks for write access. On refusal it shows a toast and asks again, so start-up cannot go
     * past this point without the permission. The system result reaches the callback through
     * onRequestPermissionsResult, which forwards it to Nammu.
     */
    void askForPermission(){

        Nammu.askForPermission(PreStartActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "Permission Granted");
                checkIfDeviceHasScenario();
            }

            @Override
            public void permissionRefused() {
                Toast.makeText(PreStartActivity.this, getString(R.string.error_no_permission),Toast.LENGTH_LONG).show();
                askForPermission();
            }
        });
    }


    /**
     * Routes by the number of files in the pack folder. With one file it opens MainActivity. With
     * two or more it plays the sound, shows an error and stays. With none it opens the notepad
     * screen if Config.get.haveScenario() is true, and otherwise plays the sound and waits for the
     * button. When listFiles returns null, no branch runs and the screen just stays.
     */
    void checkIfDeviceHasScenario(){
        //Заем проверяем сколько сценариев в нашей папке для сценариев

        Log.e(TAG,Environment.getExternalStorageDirectory().toString()
                + getResources().getString(R.string.pak_path));

        // The app data folder is made first because File.mkdir creates only the last element of a
        // path and fails when a parent is missing.
        File f = new File(Environment.getExternalStorageDirectory().toString()
                +"/Android/data/ru.zenlatra.wiserabbit/");
        if(!f.exists()) {
            f.mkdir();
        }
        mPakDirectory = new File(Environment.getExternalStorageDirectory().toString()
               + getResources().getString(R.string.pak_path));
        if(!mPakDirectory.exists()) {
            mPakDirectory.mkdir();
        }
        mFilesInPakDirectory = mPakDirectory.listFiles();

        // A non-empty stored process code means a download was started and never reached an end
        // path.
        if(( Config.get.getDownProcessCode()!=null) && (!Config.get.getDownProcessCode().isEmpty())) {
            editTextCode.setText(Config.get.getDownProcessCode());
            // The field is refilled with the interrupted code, so one press of the button repeats
            // that download.
            downlCode = editTextCode.getText().toString().trim();
            // the download did not end, so the file it left is partial: the pack is downloaded again
            deletePak();
            // deletePak also removes the folder, so the listing is set to an empty array to send
            // control into the no-pack branch below.
            mFilesInPakDirectory = new File[0];
        }

        if (mFilesInPakDirectory != null) {
            if(mFilesInPakDirectory.length == 1){
                // Marks the process ended before leaving, so the next start does not take this
                // pack for a partial one.
                Config.get.setDownProcessEnded();
                hideProgress();
                // The code is saved only when this run restored one from an interrupted download;
                // otherwise the saved code is kept.
                if((downlCode!=null)&&(!downlCode.isEmpty())) Config.get.setDownloadCode(downlCode);
                showMainActivity();
            } else if (mFilesInPakDirectory.length > 1) {
                // Если в папке оказалось больше 1 файла, то нужно показать сообщение, что пользователь
                // предварительно должен удалить все сценарии из папи сценариев и перезапустит программу.
                Config.get.setDownProcessEnded();
                soundStartApp.start();
                Toast.makeText(this, getResources().getString(R.string.error_many_files_in_directory), Toast.LENGTH_SHORT).show();
            } else {
                // Если сценария нет, то нужно предложить пользователю загрузить сценарий
                Config.get.setDownProcessEnded();
                // A scenario that Config already holds is enough to go on without a pack file: the
                // notepad opens with "check" set to true, and notification timers are started
                // first.
                if ((Config.get.haveScenario())) {
                    Intent intent = new Intent(this, ActivityNotepad.class);
                    intent.putExtra("check", true);
                    Utils.startNotificationTimers(getApplicationContext(), Config.get);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    soundStartApp.start();
                }
            }
        }
    }




    /**
     * Passes the permission result to Nammu so that the PermissionCallback in askForPermission
     * fires.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * finish() takes this screen off the back stack, so Back in MainActivity does not return here.
     */
    private void showMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Click handler that acts only on button_get_pak; it rescans the folder on each press instead
     * of trusting the listing from start-up.
     */
    public void buttonsClick(View v) {
        switch (v.getId()) {
            case R.id.button_get_pak:
                // Перед тем как начать закачку пака с сейвом(заданиями) с сервера
                // Нужно себя проверить. Если пак с сейвом был закачен до этого, но не был успешно загружен
                // Будет попытка запустить программу в обход нажатия кнопки загрузки, поэтому нужно проверять
                // загружен ли пакет или нет.
                // если пакет был до этого загружен, то его нужно скорее всего удалить из папки,а затем
                // начать новую закачку
                if(( Config.get.getDownProcessCode()!=null) && (!Config.get.getDownProcessCode().isEmpty())) {
                    // A partial pack from an interrupted download is removed before the folder is
                    // counted, so it is not mistaken for a finished one.
                    deletePak();
                }

                File f = new File(Environment.getExternalStorageDirectory().toString()
                        +"/Android/data/ru.zenlatra.wiserabbit/");
                if(!f.exists()) {
                    f.mkdir();
                }
                mPakDirectory = new File(Environment.getExternalStorageDirectory().toString()
                        + getResources().getString(R.string.pak_path));
                if(!mPakDirectory.exists()) {
                    mPakDirectory.mkdir();
                }
                mFilesInPakDirectory = mPakDirectory.listFiles();
                if (mFilesInPakDirectory == null) // the folder could not be made: the download shows the error
                    mFilesInPakDirectory = new File[0];

                // The same rule as at start-up applies here: several files block the download, an
                // empty folder starts one, and a single file skips the download and opens
                // MainActivity.
                if(mFilesInPakDirectory.length > 1) {
                    Toast.makeText(this, getResources().getString(R.string.error_many_files_in_directory), Toast.LENGTH_SHORT).show();
                } else if(mFilesInPakDirectory.length == 0){ // если каталог оказался пустым
                    // The code is read and trimmed at the moment of the click; this is the value
                    // sent to the server.
                    downlCode = editTextCode.getText().toString().trim();
                    startDownloadService();
                } else if(mFilesInPakDirectory.length == 1){//если файл ровно одни
                    // показываем меин активити загружаем данные о заданиях и начинаем идти по программе
                    showMainActivity();
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog
                        .setMessage(getString(R.string.waiting_for_quests_downloading));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Makes a new dialog only when none is showing, so repeated calls keep a single dialog.
     * Progress is reset to 0 after show.
     */
    private void showProgressDialog() {
        if ((mProgressDialog == null) || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.waiting_for_quests_downloading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            mProgressDialog.setProgress(0);
        }
    }


    /**
     * Clears the download guard as well as the dialog, so each end path that calls this lets the
     * button start a new download.
     */
    private void hideProgress(){
        downloaded = false;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the exit dialog instead of closing the activity.
        DialogExit.show(this);
    }

    /**
     * Writes the pack body to the pack folder under the name checkFile got. deletePak runs first
     * and removes the folder with its contents, so the folder must be made again before Ion writes
     * into it. On failure, downloadError wipes the folder again, which leaves no partial file. On
     * success, the download is marked ended, the code is saved and confirmed through Utils, and
     * MainActivity opens.
     */
    private void startIonDownload(final String fileName){

        deletePak();

        mPakDirectory = new File(Environment.getExternalStorageDirectory().toString()
                + getResources().getString(R.string.pak_path));
        if(!mPakDirectory.exists()) {
            mPakDirectory.mkdir();
        }

            LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "ION to file = " + fileName);

            Builders.Any.B request = Ion.with(getApplicationContext()) //ТЕПЕРЬ ЧЕРЕЗ ION
                    .load("http://downloads.example/test/server/ajax.php?download&code="
                            + downlCode);
            // Ion timeouts are in milliseconds, so this is 10 seconds.
            request.setTimeout(10000);
            // Ion moves this dialog's bar itself; the dialog was shown in checkFile's onPreExecute
            // before this runs.
            request.progressDialog(mProgressDialog);
            // The callback only prints the byte counts; the bar is driven by progressDialog above.
            request.progress(new ProgressCallback() {
                @Override
                public void onProgress(long downloaded, long total) {
                    System.out.println("" + downloaded + " / " + total);

                }
            }).write(new File(Environment.getExternalStorageDirectory().toString()
                    + getResources().getString(R.string.pak_path) + fileName))
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File file) {
                                    // downloaded file
                                    if(e!=null)
                                    {
                                        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "ION filed to download = " + e.getMessage());
                                        // downloadError wipes the whole pack folder, so a
                                        // half-written file is not left to be counted as a pack at
                                        // the next start.
                                        downloadError();
                                    }
                                    else
                                    {
                                        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "I///////FILE DOWNLOADED///////I");
                                        Config.get.setDownProcessEnded();
                                        hideProgress();
                                        Toast.makeText(getApplicationContext(), R.string.pack_downloding_complete, Toast.LENGTH_LONG).show();
                                        Config.get.setDownloadCode(downlCode);
                                        // The order matters: the code is saved before the server
                                        // confirmation and before MainActivity opens.
                                        Utils.sendDownloadConfirmation(downlCode);
                                        showMainActivity();
                                    }
                                }
                            });

    }

    /**
     * Starts a download at most once until hideProgress clears the guard.
     */
    private void startDownloadService(){
        if (!downloaded) {
            downloaded = true;
            LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "=======================DOWNLOAD=======================");

            // The code is stored before any network access, so a crash during the download is
            // found at the next start by checkIfDeviceHasScenario.
            Log.d("downlCode_saved", " "+ Config.get.setDownProcessStarted(downlCode)); // Сохраняем в настройках тот код, с которым мы начали скачивание,
                                                                           // если скачивание не пройдет или замениться файл скачивание пройдет успешно, то мы заситрем этот код

            checkFile();

        }
    }


    // Проверяем файл перед скачиванием на имя
    private void checkFile() {
        // Checks the file name before the download. onPreExecute shows the dialog on the UI
        // thread. doInBackground connects, reads only the "File-Name" header, disconnects and
        // returns the name, or null after reporting an error. onPostExecute starts the Ion
        // download only for a non-null name.
        AsyncTask<Void, Void, String> downloader = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected String doInBackground(Void[] params) {
                String downlFileName = null;

                try {
                    Config.get.reset();
                    URL url = new URL("http://downloads.example/test/server/ajax.php?download&code=" + downlCode);
                    LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "URL = http://downloads.example/test/server/ajax.php?download&code=" + downlCode);
                    HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
                    // Both timeouts are 600000 ms, that is 10 minutes each.
                    conexion.setReadTimeout(600000);
                    conexion.setConnectTimeout(600000);
                    conexion.connect();

                    // The local file name comes from this response header; a missing header gives
                    // null.
                    downlFileName = conexion.getHeaderField("File-Name");
                    conexion.disconnect();
                    Log.d("PreStartActivity", "File name = " + downlFileName);
                    LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "File name = " + downlFileName);
                    // The name is rejected when it is null, empty, the text "null" in any case, or
                    // not a plain name. For example, "dir/a.pak" fails because new
                    // File("dir/a.pak").getName() is "a.pak", which differs from the whole string.
                    if(downlFileName==null || downlFileName.isEmpty() || downlFileName.compareToIgnoreCase("null")==0
                            || !isPlainFileName(downlFileName))
                    {
                        Log.d("PreStartActivity", "Incorrect file name");
                        downlFileName = null;
                        // downloadError posts its UI work with runOnUiThread, so calling it from
                        // this background thread works. Setting the name to null makes
                        // onPostExecute skip the download.
                        downloadError();
                    }

                } catch (Exception e) {
                    LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "HttpURLConnection exception = " + e.getMessage());
                    // The second cause can be null, and the exception that follows is swallowed by
                    // the inner catch, so this logging never stops the error path.
                    try {
                        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "HttpURLConnection trace = " + Log.getStackTraceString(e.getCause().getCause()));
                    }
                    catch(Exception exc){

                    }
                   downlFileName = null;
                   downloadError();

                }
                return downlFileName;

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if(s!=null)
                {
                    startIonDownload(s);
                }
            }
        };

        downloader.execute();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Sends a DownloadManager request for the same code URL. The file goes to pak_path in the
     * public external directory under fileName, over Wi-Fi or mobile, not while roaming, and
     * hidden from the downloads UI. The returned id goes to lastDownload so that queryStatus can
     * poll it. The free-space figure is only logged.
     */
    private void startDownload(String fileName) {

        StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to double before multiplying. As ints, the product could overflow:
        // 2,000,000 blocks of 4096 bytes is about 8.2e9, more than Integer.MAX_VALUE.
        double MB_Available = (double)stat_fs.getAvailableBlocks()
                * (double)stat_fs.getBlockSize() / 1.0485783E7;

        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "Space available = " + MB_Available);

                Uri uri = Uri.parse("http://downloads.example/test/server/ajax.php?download&code=" + downlCode);


                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "-------Begin of file downloading-------");
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "URL = " + "http://downloads.example/test/server/ajax.php?download&code=" + downlCode);
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder","Path to save= " + getString(R.string.pak_path));
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "File name = " + fileName);

                DownloadManager.Request req = new DownloadManager.Request(uri);

                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                        .setAllowedOverRoaming(false).setVisibleInDownloadsUi(false).setTitle(getString(R.string.app_name))
                        .setDescription(getString(R.string.waiting_for_quests_downloading))

                        .setDestinationInExternalPublicDir(getString(R.string.pak_path),
                                fileName);

                lastDownload = mDownloadManager.enqueue(req);

                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "Column ID = "+lastDownload);

    }

    /**
     * Removes the pending poll, which ends the self-reposting loop of runnableDialogUpdate.
     */
    private void stopDialogUpdate(){
        handlerDialogUpdate.removeCallbacks(runnableDialogUpdate);

    }

    /**
     * File.getName returns the part after the last separator, so the equality holds only for a
     * name with no separator. "." and ".." pass that test and are rejected separately: as file
     * names they would point at the folder itself or at its parent.
     */
    private static boolean isPlainFileName(String name) {
        return name.equals(new File(name).getName())
                && !name.equals(".") && !name.equals("..");
    }


    /**
     * Schedules the first poll a second from now through the main looper. handlerDialogUpdate was
     * created along with the activity on the main thread, so queryStatus and its reposts run
     * there.
     */
    private void startDialogUpdate(){
            Handler mainHandler = new Handler(getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    handlerDialogUpdate.postDelayed(runnableDialogUpdate, 1000);
                }
            };

            mainHandler.post(myRunnable);

    }

    private void registerDownloadProcess(){
        // Listens for the app-defined "wiserabbit.download.progress" action.
        IntentFilter filter = new IntentFilter("wiserabbit.download.progress" );

        try {
            // unregisterReceiver throws when the receiver is not registered, and the exception is
            // swallowed, so repeated calls leave exactly one registration.
            unregisterReceiver(downReceiver);
        }catch (Exception e){

        }

        registerReceiver(downReceiver, filter);

    }


    /**
     * Reacts to the broadcasts: "progress" from 1 to 99 moves the bar, and 100 or more runs the
     * completion steps. Any positive "downError" shows an error and wipes the pack folder. Both
     * extras default to -1, so a broadcast without them changes nothing.
     */
    private class DownReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            final int  progress = intent.getExtras().getInt("progress", -1);

            if(progress > 0){ //Здесь проверяем не закончилось ли скачивание
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null) {
                            mProgressDialog.setProgress(progress);
                        }

                        if(progress >= 100) {
                            Config.get.setDownProcessEnded();
                            hideProgress();
                            Toast.makeText(getApplicationContext(), R.string.pack_downloding_complete, Toast.LENGTH_LONG).show();
                            Config.get.setDownloadCode(downlCode);
                            Utils.sendDownloadConfirmation(downlCode);
                            showMainActivity();
                        }
                    }
                });
            }
            // Read separately from progress, so a single broadcast can carry both values.
            final int  error = intent.getExtras().getInt("downError", -1);

            if(error > 0){ //Здесь проверяем не было ли ошибки скачивания
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        Toast.makeText(getApplicationContext(), R.string.pack_download_error, Toast.LENGTH_LONG).show();
                    }
                });
                // These run right away in onReceive, while the toast and the dismiss are posted to
                // the UI thread.
                Config.get.setDownProcessEnded();
                deletePak();
            }
        }
    }


    /**
     * Deletes every entry in the pack folder and then the folder itself. File.delete removes a
     * folder only when it is empty, so a subfolder that still has content, and with it the pack
     * folder, may stay; each result is logged. A missing folder is made first, and then removed
     * again by this same call. When listFiles returns null, nothing is deleted.
     */
    private void deletePak()
    {
        mPakDirectory = new File(Environment.getExternalStorageDirectory().toString()
                + getResources().getString(R.string.pak_path));
        if(!mPakDirectory.exists()) {
            mPakDirectory.mkdir();
        }
        mFilesInPakDirectory = mPakDirectory.listFiles();
        if(mFilesInPakDirectory != null) {
            for (File f : mFilesInPakDirectory) {
                Log.d("DELETE_PROG", f.getAbsolutePath() + " = " + f.delete());
            }
            if (mPakDirectory.exists()) {
                mPakDirectory.delete();
            }
        }
    }

    /**
     * Can be called from any thread: the dismiss and toast are posted to the UI thread, while
     * ending the process and wiping the folder run on the caller's thread.
     */
    private void downloadError(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Toast.makeText(getApplicationContext(), R.string.pack_download_error, Toast.LENGTH_LONG).show();
            }
        });
        Config.get.setDownProcessEnded();
        deletePak();
    }


    /**
     * Reads the current row of the tracked download and acts on its status. It returns 1 when the
     * query gives no cursor and 0 otherwise, including when no download is tracked.
     */
    private int queryStatus() {
        if (lastDownload != -1L) {
            DownloadManager.Query query = new DownloadManager.Query()
                    .setFilterById(lastDownload);
            Cursor c = mDownloadManager.query(query);
            if(c==null)
            {
                wait++;
                if(wait>5) {
                    hideProgress();
                    Config.get.setDownProcessEnded();
                }
                else wait = 0;
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus c == null" );
                return 1;
            }
            else {
                // A filter by a single id gives at most one row; the column reads below assume
                // that row is present.
                c.moveToFirst();
                Log.d(getClass().getName(), "COLUMN_ID: "
                        + c.getLong(c
                        .getColumnIndex(DownloadManager.COLUMN_ID)));
                Log.d(getClass().getName(),
                        "COLUMN_BYTES_DOWNLOADED_SO_FAR: "
                                + c.getLong(c
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                Log.d(getClass().getName(),
                        "COLUMN_LAST_MODIFIED_TIMESTAMP: "
                                + c.getLong(c
                                .getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
                Log.d(getClass().getName(),
                        "COLUMN_LOCAL_URI: "
                                + c.getString(c
                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                Log.d(getClass().getName(),
                        "COLUMN_STATUS: "
                                + c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS)));
                Log.d(getClass().getName(),
                        "COLUMN_REASON: "
                                + c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_REASON)));

                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus COLUMN_ID: "
                        + c.getLong(c
                        .getColumnIndex(DownloadManager.COLUMN_ID)));
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus COLUMN_BYTES_DOWNLOADED_SO_FAR: "
                        + c.getLong(c
                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus COLUMN_LAST_MODIFIED_TIMESTAMP: "
                        + c.getLong(c
                        .getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus COLUMN_LOCAL_URI: "
                        + c.getString(c
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus COLUMN_REASON: "
                        + c.getInt(c
                        .getColumnIndex(DownloadManager.COLUMN_REASON)));
                LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus COLUMN_ID: "
                        + c.getLong(c
                        .getColumnIndex(DownloadManager.COLUMN_ID)));



                switch (c.getInt(c
                        .getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    case DownloadManager.STATUS_PENDING:
                        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus DownloadManager.STATUS_PENDING ");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        int bytes_downloaded = c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // Computed in long so the product does not overflow int. For example,
                        // 1,500,000 bytes of 3,000,000 gives 150,000,000 / 3,000,000 = 50.
                        final int progress = (int) (bytes_downloaded * 100l / bytes_total);

                        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus DownloadManager.STATUS_RUNNING: progress = " + progress);


                        // The bar is always set from the UI thread, whichever thread runs this
                        // poll.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (mProgressDialog != null) {
                                    mProgressDialog.setProgress(progress);
                                }
                            }
                        });


                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus DownloadManager.STATUS_SUCCESSFUL");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                LogHolder.getInstance().addMessage(
                                        LogHolder.LEVEL_DEBUG,
                                        "LogHolder",
                                        "//////////////////////DOWNLOAD COMPLETED/////////////////////");


                                // The same completion steps as the Ion path: end the process, hide
                                // the dialog, save the code, open MainActivity.
                                Config.get.setDownProcessEnded();
                                hideProgress();
                                Toast.makeText(getApplicationContext(), R.string.pack_downloding_complete, Toast.LENGTH_LONG).show();
                                Config.get.setDownloadCode(downlCode);
                                showMainActivity();

                            }
                        });

                        break;
                    case DownloadManager.STATUS_FAILED: //Напиши в логах ошибку
                        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus DownloadManager.STATUS_FAILED: "+c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));

                        // Dropping the id makes the later polls skip the query for this download.
                        lastDownload = -1;
                        downloadError();


                        break;
                    default:
                        LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "@@@ queryStatus  COLUMN_STATUS not processed value = "+c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        break;
                }
                // Closes the cursor once the status has been handled.
                c.close();
            }
        }
        return 0;
    }


    /**
     * Copies the pack over a plain URLConnection on a background thread and sets the shared
     * dialog's progress as it reads. The first path, fName + ".pak", is the one deleted on
     * failure; the file is written under the "File-Name" header instead. Only a fully copied file
     * sets check, and onPostExecute then runs the usual completion steps.
     */
    private void downloadByUrlConnection(final String fName) {
        new AsyncTask<String, Void, String>() {

            private ProgressDialog progressDialog;
            boolean check = false;
            // Файл скачен?

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(String... params) {
                String urlDownload = "http://downloads.example/test/server/ajax.php?download&code=" + downlCode;

                String saveFile = Environment.getExternalStorageDirectory().toString()
                        + getResources().getString(R.string.pak_path)
                        + fName + ".pak";

                File downFile = new File(saveFile);

                try {
                    URL url = new URL(urlDownload);
                    URLConnection conexion = url.openConnection();
                    conexion.connect();

                    String headerFileName = conexion.getHeaderField("File-Name");
                    // A header with a path part is refused, which sends control to the failure
                    // branch below.
                    if (headerFileName != null && !isPlainFileName(headerFileName)) {
                        throw new Exception("Incorrect file name");
                    }

                    saveFile = Environment.getExternalStorageDirectory().toString()
                            + getResources().getString(R.string.pak_path)
                            + headerFileName;

                    System.out.println(saveFile);


                    int lenghtOfFile = conexion.getContentLength();

                    InputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = new FileOutputStream(saveFile);
                    BufferedOutputStream buffer = new BufferedOutputStream(output);

                    // Copies in 1 KB chunks, and the percentage is worked out in long arithmetic:
                    // after 512,000 of 1,024,000 bytes it is 51,200,000 / 1,024,000 = 50.
                    byte data[] = new byte[1024];

                    long total = 0;
                    int count;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        onProgressUpdate("" + (int) ((total * 100) / lenghtOfFile));
                        buffer.write(data, 0, count);
                    }
                    buffer.flush();
                    buffer.close();
                    output.close();
                    input.close();
                    // check is set only after the whole stream has been written and both streams
                    // are closed.
                    check = true;
                    return "ok";
                } catch (Exception e) {
                    check = false;
                    // On any failure the first-built path is deleted, downloadError wipes the
                    // folder, and null is returned, so onPostExecute does nothing.
                    downFile.delete();
                    downloadError();
                    Log.d("DOWNLOAD GET", "Файл не удалось загрузить");
                    return null;
                }
            }

            protected void onProgressUpdate(String... progress) {
                Log.d("ANDRO_ASYNC", progress[0]);
                mProgressDialog.setProgress(Integer.parseInt(progress[0]));
            }

            @Override
            protected void onPostExecute(String file) {
                // Completion depends on check rather than on the returned string.
                if(check) {
                    LogHolder.getInstance().addMessage(LogHolder.LEVEL_DEBUG, "LogHolder", "0///////FILE DOWNLOADED///////0");
                    Config.get.setDownProcessEnded();
                    hideProgress();
                    Toast.makeText(getApplicationContext(), R.string.pack_downloding_complete, Toast.LENGTH_LONG).show();
                    Config.get.setDownloadCode(downlCode);
                    showMainActivity();
                }
            }
        }.execute();
    }


}
