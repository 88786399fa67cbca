/*
 * Downloads one pack file over HTTP into the pak folder on external storage and reports the
 * outcome through broadcasts. onStartCommand stores the code from the intent and starts a
 * HeavyTask. That task runs downloadFile away from the main thread and then calls stopSelf with
 * the start id. The static serviceRuns flag lets other code stop a download between chunks.
 * Progress and errors all go out on one action, carrying either a progress extra or a downError
 * extra.
 */
package ru.zenlatra.wiserabbit.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.zenlatra.wiserabbit.R;

public class DownloadService extends Service {
    public static boolean serviceState = false;
    /**
     * Set when downloadFile begins and cleared by publishError. The read loop checks it before
     * each chunk and aborts when it is false.
     */
    public static boolean serviceRuns = false;

    private String TAG = "DownloadService_dw";
    private Looper mServiceLooper;
    private String downloadCode = "";
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        serviceState = true;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // After the system restarts a sticky service, the intent can be null. Returning here
        // avoids starting a download that has no code.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // получаем код загрузки
        Bundle extras = intent.getExtras();
        if(extras!=null)
        {
            String code = extras.getString("downloadCode");
            Log.d(TAG, "downloadCode = " + code);
            downloadCode = code;

        }

        // начинаем загрузку
        new HeavyTask().execute(startId);
        return START_STICKY;
    }



    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        serviceState = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        return null;
    }

    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG,"onHandleIntent");
    }

    void showNotification(String text, String textNew) {
    }

    public void downloadFile() {
        serviceRuns = true;

        new StatFs(Environment.getExternalStorageDirectory().getPath());

        String urlDownload = "http://downloads.example/test/server/ajax.php?download&code=" + downloadCode;

        // This first target uses the code as the file name. It is replaced further down by the
        // name from the server's File-Name header.
        String saveFile = Environment.getExternalStorageDirectory().toString() +
                getResources().getString(R.string.pak_path) + downloadCode + ".pak";

        try {
            URL url = new URL(urlDownload);

            HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
            conexion.setReadTimeout(600000);
            conexion.setConnectTimeout(600000);
            conexion.connect();

            //создаение папки Pak, если её ещё нет
            File mPakDirectory = new File(Environment.getExternalStorageDirectory().toString() +
                                                getResources().getString(R.string.pak_path));
            if (!mPakDirectory.exists()) {
                mPakDirectory.mkdir();
            }

            // file name
            String fileName = conexion.getHeaderField("File-Name");
            Log.d(TAG, "File name = " + fileName);
            // A missing header, an empty one, or the word "null" in any letter case counts as no
            // file name, and each is reported as error 1.
            if (fileName == null || fileName.isEmpty() || fileName.compareToIgnoreCase("null") == 0) {
                Log.d(TAG, "Incorrect file name");
                publishError(1);
                return;
            }

            saveFile = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.pak_path) + fileName;
            // Rejects names that resolve outside the pak folder, such as "../x.pak".
            if (!isInsideDirectory(mPakDirectory, new File(saveFile))) {
                Log.d(TAG, "Incorrect file name");
                publishError(1);
                return;
            }
            System.out.println(saveFile);

            // getContentLength returns -1 when the server sends no length. A length of 0 is
            // treated as a missing remote file and ends in the catch block as error 1.
            int lenghtOfFile = conexion.getContentLength();
            if (lenghtOfFile == 0) {
                throw new FileNotFoundException("Remote pack file does not exist");
            }
            Log.d(TAG, "File size = " + lenghtOfFile);
            // The header request is closed here, and the body is then fetched through
            // url.openStream, which is a second request to the same URL.
            conexion.disconnect();

            InputStream input = url.openStream();
            OutputStream output = new FileOutputStream(saveFile);

            byte[] data = new byte[4096];

            long total = 0;
            int lastProgress = -1;
            int count;

            while ((count = input.read(data)) != -1) {

                if(serviceRuns) {
                    total += count;
                    // The percentage is computed in long arithmetic so large files do not overflow
                    // an int: 2048 of 8192 bytes gives 25.
                    int progress = (int)(total * 100 / lenghtOfFile);
                    // -1: the server sent no length, the end is told after the loop
                    if(lenghtOfFile > 0 && lastProgress != progress) {
                        publishProgress(progress);
                        lastProgress = progress;
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }
                else {
                    // serviceRuns was cleared outside this loop. The streams are closed and, after
                    // a one-second pause, error 1 is sent. The partial file is left on disk.
                    Log.d(TAG, "Download Interrupted" + total);
                    output.close();
                    input.close();
                    Thread.sleep(1000);
                    publishError(1);
                    return;
                }
            }
            Log.d(TAG, "Download Finished");

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

            // When the length is known, a short body is reported as error 1, for example 5000 of
            // 8192 bytes.
            if (lenghtOfFile < 0) {
                publishProgress(100);
            } else if (total != lenghtOfFile) {
                publishError(1);
            }
        } catch (Exception e) {
            Log.d(TAG, "Download interrupted"+ e.getMessage());
            Log.d("DOWNLOAD GET", "Файл не удалось загрузить");
            // Every failure in this method is reported as the same error code 1, so receivers
            // cannot tell the causes apart.
            publishError(1);
        }

    }

    /**
     * Canonical paths resolve "..". The trailing separator stops a sibling folder such as /x/pak2
     * from passing as being inside /x/pak.
     */
    private static boolean isInsideDirectory(File directory, File file) throws java.io.IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private void publishProgress(int i) {
        Intent intent = new Intent();
        intent.setAction("wiserabbit.download.progress");

        intent.putExtra("progress",i);
        sendBroadcast(intent);
    }

    /**
     * Clearing serviceRuns first also stops any download loop that is still checking the flag.
     */
    private void publishError(int error) {
        serviceRuns = false;
        Intent intent = new Intent();

        intent.setAction("wiserabbit.download.progress");

        intent.putExtra("downError",error);
        sendBroadcast(intent);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            new HeavyTask().execute(msg.arg1);
        }
    }

    private class HeavyTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... startIds) {
            Log.d(TAG, "AsyncTask doInBackground");
            downloadFile();

            Log.d(TAG, "DownloadService.stopSelf");
            // stopSelf with a start id stops the service only if no newer start command has
            // arrived since, so when an older task finishes it does not end a newer one.
            stopSelf(startIds[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void someVoid) {

        }
    }

}
