package ru.zenlatra.wiserabbit.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.VideoController;
import ru.zenlatra.wiserabbit.models.DirectoryElement;
import ru.zenlatra.wiserabbit.models.HintDirectory;
import ru.zenlatra.wiserabbit.models.HintImage;

/**
 * Activity вызываемый при нажатии на кнопку "Подсказки" на Activity письма, которое явлеется наследником ActivityBase
 */
public class HintActivity extends ActivityBase {

    private static final String TAG = "My";
    public static final String INTENT_PARAM_OPENED_IMAGE_PATH = "OpenedImagePath";
    public static final String INTENT_PARAM_TIP_VIDEO_FILE_PATH = "VideoFilePath";

    protected VideoController videoController;
    private ImageView hintImage;

    private ArrayList<HintDirectory> mHintDirectories;
    int mHintDirectoryIndex;

    // параметры для воспоизведения звука при открытии изображений подсказок
    private MediaPlayer soundOpenHint;

    private Config config = Config.get;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens on the first page of the chosen hint directory.
        mFlipper.setCurrentIndex(0);
    }

    @Override
    protected void initUI() {
        super.initUI();

        menuButton.setVisibility(View.GONE);
        mBack.setVisibility(View.VISIBLE);

        // получаем необходимые размеры для видео контроллера
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        videoController = new VideoController(this, displayMetrics);

        // проставляем текст в Заголовок
        setTitle(R.string.title_hint);

        // получаем все директории подсказок из xml файла
        mHintDirectories = xmlParser.getHintDirectories();

        // получаем путь к уже открытому изображению, чтобы отобразить его в Galery
        String openedHintPath = getIntent().getStringExtra(INTENT_PARAM_OPENED_IMAGE_PATH);
        // ищем индекс папки к которой относится открытое изображение
        for (int i = 0; i < mHintDirectories.size(); i++) {
            // Every hint directory needs at least one image, or get(0) throws.
            HintDirectory hint = mHintDirectories.get(i);
            DirectoryElement image = hint.getImages().get(0);
            // This matches the opened path case-insensitively against each directory's first
            // image. There is no break, so the last match wins. With no match, or a null extra,
            // the index stays at its default 0.
            if (image.getPath().equalsIgnoreCase(openedHintPath)) {
                mHintDirectoryIndex = i;
            }
        }

        // получаем директорию выбранных подсказок
        HintDirectory hintDirectory = mHintDirectories.get(mHintDirectoryIndex);

        navigatorAdapter.addImages(hintDirectory.getImages());
        navigatorAdapter.notifyDataSetChanged();

        // определяем видимость панели управления видео
        String videoFilepath = getIntent().getStringExtra(INTENT_PARAM_TIP_VIDEO_FILE_PATH);
        // The panel is hidden when the video extra is missing or empty; a non-empty path leaves
        // its visibility unchanged.
        if (videoFilepath == null) {
            videoController.setControlPanelVisibility(View.INVISIBLE);
        } else {
            // если необходимо отобразить подсказку вместе с видео,
            // спрашиваем видео проигрываться будет или нет?
            if (videoFilepath.length() == 0) {
                videoController.setControlPanelVisibility(View.INVISIBLE);
            }
        }

        // These are registered after videoController is created just above.
        videoController.setAnimationListener(this);
        videoController.setOnClickListener(this);
        videoController.setOnCompletionListener(smallVideoCompletionListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            Log.d(TAG, "Result: data is null");
        } else {
            // флаг, принявший положительно значение, если ввод ключа прошёл успешно
            boolean isGoodKeyEntered = data.getBooleanExtra("is_code_valid", false);
            // если ключ принят
            if (resultCode == 1 && isGoodKeyEntered== true) {
                Log.d(TAG, "Result: good key get!!!");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // перелистываем с небольщой анимацией
        overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_up_back);
    }

    @Override
    protected void setPageAt(int position) {
        super.setPageAt(position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void handleOnVideoViewAnimationEnd() {
        // если это изображение
        if (currentDirectoryElement instanceof HintImage) {
            String filePath = ((HintImage) currentDirectoryElement).getVideoPath();
            // Backslashes become "/" so the stored path can be appended to the scenario folder.
            filePath = filePath.replace('\\', '/');
            // No separator is inserted, so the video path must begin with "/".
            String path  = android.os.Environment.getExternalStorageDirectory().getPath() +
                            getString(R.string.root_path) + config.getCurrentScenarioFile() + filePath;
            File videoFile = new File(path);
            Log.d(TAG, "Video: " + videoFile.getPath());
            videoController.play(videoFile);
        }
    }
}
