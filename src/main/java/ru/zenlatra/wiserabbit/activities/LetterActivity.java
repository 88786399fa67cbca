/*
 * Shows the images of one letter directory from the scenario XML in the base gallery. The
 * directory is chosen by comparing the "OpenedImagePath" extra with each letter's first image
 * path. The "VideoFilePath" extra decides whether the video panel can stay visible. The hint
 * button checks that the current image's tip file exists, then either asks whether to use the hint
 * or, once chosen for that page, opens HintActivity. When the video view's animation ends, the
 * current letter image's video is played from the scenario folder.
 */
package ru.zenlatra.wiserabbit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.VideoController;
import ru.zenlatra.wiserabbit.models.LetterDirectory;
import ru.zenlatra.wiserabbit.models.LetterImage;

/**
 * Activity, которое наследуется от ActivityBase для отображения писем
 */
public class LetterActivity extends ActivityBase {

    private static final String TAG = "LetterActivity";
    /**
     * The value is compared case-insensitively with the first image path of each letter directory.
     */
    public static final String INTENT_PARAM_OPENED_IMAGE_PATH = "OpenedImagePath";
    /**
     * If this extra is null or empty, the video panel is hidden; a non-empty value leaves the
     * panel as the controller set it.
     */
    public static final String INTENT_PARAM_LETTER_VIDEO_FILE_PATH = "VideoFilePath";

    protected VideoController videoController;

    private ArrayList<LetterDirectory> mLetterDirectories;
    /**
     * The index stays 0 when no letter matches, so the first letter directory is shown.
     */
    int mLetterDirectoryIndex;

    private Config config = Config.get;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs after super.onCreate, so the back button starts hidden whatever earlier setup
        // did.
        mBack.setVisibility(View.GONE);
        mFlipper.setCurrentIndex(0);
    }

    @Override
    protected void toggleControls() {
        super.toggleControls();
        // The back button is hidden again after the base toggle, so toggling the controls never
        // shows it.
        mBack.setVisibility(View.GONE);
    }

    @Override
    protected void initUI() {
        super.initUI();

        mBack.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.GONE);

        // получаем необходимые размеры для видео контроллера
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        videoController = new VideoController(this, displayMetrics);

        // проставляем текст в Заголовок
        setTitle(R.string.title_letter);

        // получаем все директории писем
        mLetterDirectories = xmlParser.getLetterDirectories();

        // получаем путь к уже открытому изображению, чтобы отобразить его в Galery
        String firstImagePath = getIntent().getStringExtra(INTENT_PARAM_OPENED_IMAGE_PATH);
        // The loop stops at the first match. Every letter directory needs at least one image for
        // getImage(0).
        for (int i = 0; i != mLetterDirectories.size(); i++) {
            LetterDirectory letter = mLetterDirectories.get(i);
            String imagePath = letter.getImage(0).getPath();
            if (imagePath.equalsIgnoreCase(firstImagePath)) {
                mLetterDirectoryIndex = i;
                break;
            }
        }
        // получаем директорию выбранного письма
        LetterDirectory letterDirectory = mLetterDirectories.get(mLetterDirectoryIndex);
        Log.e("LOG CODE LETTER ", letterDirectory.getCode() );
        // The valid-code message may be absent, so logging it is wrapped in a try that ignores any
        // exception.
        try{        Log.e("LOG VALID LETTER ", letterDirectory.getMessageValidCode() );}catch (Exception e){}
        navigatorAdapter.addImages(letterDirectory.getImages());
        navigatorAdapter.notifyDataSetChanged();

        // определяем видимость панели управления видео
        String videoFilepath = getIntent().getStringExtra(INTENT_PARAM_LETTER_VIDEO_FILE_PATH);
        // The null branch and the empty-string branch have the same effect: no usable video, so
        // the panel is hidden.
        if (videoFilepath == null) {
            videoController.setControlPanelVisibility(View.INVISIBLE);
        } else {
            // если необходимо отобразить письмо вместе с видео,
            // спрашиваем видео проигрываться будет или нет?
            if (videoFilepath.length() == 0) {
                videoController.setControlPanelVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is only logged; no state on this screen changes.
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
        // This finishes directly, with no transition override.
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    protected void handleButtonHintPressed() {
        // The current element is expected to be a LetterImage.
        LetterImage letter = (LetterImage)currentDirectoryElement;
        try {
            String filePath = letter.getTipPath();
            // Without a tip path, the button does nothing.
            if (filePath == null || filePath.length() == 0) {
                return;
            }

            filePath = filePath.replace('\\', '/');
            // The tip path is resolved under getCurrentLetterFile, while videos use
            // getCurrentScenarioFile.
            String path  = android.os.Environment.getExternalStorageDirectory().getPath() + getResources().getString(R.string.root_path)
                            + config.getCurrentLetterFile() + filePath;

            // проверяем существование пути
            File file = new File(path);
            // If the tip file is missing, neither the dialog nor HintActivity appears.
            if (!file.exists()) {
                return;
            }

        } catch (Exception e) {
            // Any exception while building or checking the path ends the handling silently.
            return;
        }

        // если подсказка не выбиралась ранее, то надо спросить пользователя требуется
        // ли ему подсказка
        if (config.isLetterHintUse(currentPagePosition) == false) {
            showHintDialog(letter.getTipMarks(), letter.getTipDescription(), currentPagePosition);
        } else {
            // переходим в Activity с подсказкой
            Intent intent = new Intent(this, HintActivity.class);
            // HintActivity picks the hint directory whose first image path equals this tip path,
            // ignoring case.
            intent.putExtra(HintActivity.INTENT_PARAM_OPENED_IMAGE_PATH, letter.getTipPath());
            config.setMenuVisible(false);
            startActivity(intent);
            // перелистываем с небольщой анимацией
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    @Override
    protected void handleOnVideoViewAnimationEnd() {
        // если это изображение письма
        if (currentDirectoryElement instanceof LetterImage) {
            String filePath = ((LetterImage) currentDirectoryElement).getVideoPath();
            // A path like "\Video\v.mp4" becomes "/Video/v.mp4" and is appended after storage
            // root, root_path and scenario.
            filePath = filePath.replace('\\', '/');
            String path  = Environment.getExternalStorageDirectory().getPath() +
                            getString(R.string.root_path) + config.getCurrentScenarioFile() + filePath;
            File videoFile = new File(path);
            Log.d(TAG, "Video: " + videoFile.getPath());
            videoController.play(videoFile);
        }
    }

}
