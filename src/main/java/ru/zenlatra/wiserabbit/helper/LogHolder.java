package ru.zenlatra.wiserabbit.helper;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.zenlatra.wiserabbit.MyApplication;

/**
 * Logger that sends messages to logcat and appends errors to a daily text file.
 */
public class LogHolder {
    /**
     * Levels rise with severity. Both thresholds below compare with >=, so this order must be
     * kept.
     */
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFORMATION = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;
    private static final int LEVEL_ALL = 0;
    private static final int LEVEL_OFF = 6;
    /**
     * Only ERROR and FATAL reach logcat. Debug, information and warning messages are dropped
     * there.
     */
    private static final int SHOW_LEVEL = LEVEL_ERROR;
    private static final String GLOBAL_TAG = "wRabbit.";

    private static volatile LogHolder instance = null;
    private static final Object lock = new Object();

    private LogHolder() {

    }

    /**
     * Double-checked locking. The field is volatile so other threads see a fully built instance.
     * The local copy means the field is read only once on the fast path.
     */
    public static LogHolder getInstance() {
        LogHolder object = instance;
        if (object == null) {
            synchronized (lock) {
                object = instance;
                if (object == null) {
                    object = new LogHolder();
                    instance = object;
                }
            }
        }
        return object;
    }

    /**
     * Добавляет сообщение для лога вместе с указанной датой события
     *
     * @param context     Контекст, для физического сохранения в файл
     * @param codeLevel   Уровень события
     * @param codeMessage Тег сообщения
     * @param extraInfo   дополнительная информация о событии
     */
    public void addMessage(Context context, long dateTime, int codeLevel, String codeMessage, String extraInfo) {
        // codeMessage only becomes part of the logcat tag. It is never written to the file.
        showMessage(codeLevel, codeMessage, extraInfo);
        saveMessageToFile(context, dateTime, codeLevel, extraInfo);
    }

    /**
     * Добавляет сообщение для лога с текущей датой
     *
     * @param codeLevel   Уровень события
     * @param codeMessage Тег сообщения
     * @param extraInfo   дополнительная информация о событии
     */
    public void addMessage(int codeLevel, String codeMessage, String extraInfo) {
        showMessage(codeLevel, codeMessage, extraInfo);
        // Uses the application context and the current time, so it can be called from places that
        // have no context.
        saveMessageToFile(MyApplication.getInstance().getApplicationContext(), HelperTime.getCurrentTimeMills(), codeLevel, extraInfo);
    }

    /**
     * Отправляет сообщение на экран, чтобы видеть его в logcat
     *
     * @param codeLevel   Уровень события
     * @param codeMessage Тег сообщения
     * @param extraInfo   Дополнительная информация о событии
     */
    private void showMessage(int codeLevel, String codeMessage, String extraInfo) {
        // The tag is "wRabbit." (8 characters) plus codeMessage. A null codeMessage leaves only
        // the prefix.
        String loggingTag = GLOBAL_TAG;
        if (codeMessage != null) {
            loggingTag += codeMessage;
        }
        //ограничение длины tag 23 символа
        if (loggingTag.length() > 23) {
            // Android limits tags to 23 characters. A longer tag is cut to 22, e.g. a 20-character
            // codeMessage gives a 28-character tag, kept as its first 22.
            loggingTag = loggingTag.substring(0, 22);
        }
        //вывод сообщения в зависимости от уровня отладки
        if (codeLevel >= SHOW_LEVEL) {
            // A level above FATAL passes the threshold but falls to default, so nothing reaches
            // logcat.
            switch (codeLevel) {
                case LEVEL_DEBUG:
                    //DEBUG
                    Log.d(loggingTag, extraInfo);
                    break;
                case LEVEL_INFORMATION:
                    //INFORMATION
                    Log.i(loggingTag, extraInfo);
                    break;
                case LEVEL_WARNING:
                    //WARNING
                    Log.w(loggingTag, extraInfo);
                    break;
                case LEVEL_ERROR:
                    //ERROR
                    Log.e(loggingTag, extraInfo);
                    break;
                case LEVEL_FATAL:
                    //FATAL ERROR
                    Log.e(loggingTag, extraInfo);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Сохраняет сообщение в файл
     *
     * @param context   Контекст
     * @param codeLevel Уровень события
     * @param extraInfo Дополнительная информация
     */
    private void saveMessageToFile(Context context, long dateTime, int codeLevel, String extraInfo) {
        //если уровень ошибки указывает на ошибку логируем указанное событие в файл
        if (codeLevel >= LEVEL_ERROR) {
            // One file per value of HelperTime.getDateString(), so each day's errors share a file.
            File file = new File(StorageHelper.getLogPath(), HelperTime.getDateString() + ".txt");
            //добавление строки с указанием версии в псле, если такового файла нет
            if (!file.exists()) {
                BufferedWriter bw;
                try {
                    //формируем описание устройства
                    String manufacturer = Build.MODEL;
                    // The manufacturer is prefixed to the model unless the model name already
                    // starts with it, so it is not repeated.
                    if (!manufacturer.startsWith(Build.MANUFACTURER)) {
                        manufacturer = Build.MANUFACTURER + " " + manufacturer;
                    }
                    //создание файла
                    file.createNewFile();
                    bw = new BufferedWriter(new FileWriter(file, true));
                    //добавление версии операционной cистемы
                    bw.append("[Android version: " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT + "]\n");
                    //добавление вида устройства
                    bw.append("[Device: " + manufacturer + "]\n");
                    //добавление пустой строки
                    bw.append("\n");
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Opened in append mode, so earlier lines of the day are kept.
                BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
                String strLevel = "";
                // A level above FATAL is still written, but with an empty level name.
                switch (codeLevel) {
                    case LEVEL_DEBUG:
                        //DEBUG
                        strLevel = "Debug";
                        break;
                    case LEVEL_INFORMATION:
                        //INFORMATION
                        strLevel = "Information";
                        break;
                    case LEVEL_WARNING:
                        //WARNING
                        strLevel = "Warning";
                        break;
                    case LEVEL_ERROR:
                        //ERROR
                        strLevel = "Error";
                        break;
                    case LEVEL_FATAL:
                        //FATAL ERROR
                        strLevel = "Fatal Error";
                        break;
                    default:
                        break;
                }
                bw.append(HelperTime.convertDate(dateTime) + " / " + strLevel + ": " + extraInfo);
                bw.append("\n");
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
