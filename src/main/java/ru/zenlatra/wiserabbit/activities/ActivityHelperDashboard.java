/*
 * Lists the helper directories from the scenario XML in a full-screen grid and reacts to a tap on
 * one. A name ending in ".3gp" or ".mp4" is treated as a video: the tap only shows the video
 * control panel and remembers the name. Any other entry opens ActivityHelper at that grid
 * position. If the entry has a password that Config still marks as required, a dialog asks for it
 * first. When the controller's animation ends, the remembered file is played from the scenario's
 * "Helper" folder, and when playback completes the panel is hidden again.
 */
package ru.zenlatra.wiserabbit.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import ru.zenlatra.wiserabbit.Config;
import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.VideoController;
import ru.zenlatra.wiserabbit.XmlParser;
import ru.zenlatra.wiserabbit.adapters.HelperDashboardAdapter;
import ru.zenlatra.wiserabbit.dialogs.InputPasswordDialog;
import ru.zenlatra.wiserabbit.models.HelperDirectory;

public class ActivityHelperDashboard extends FragmentActivity implements View.OnClickListener,
        Animation.AnimationListener {
	private static final String TAG = "My";

    private GridView dashboardGrid;
	private XmlParser mParser;

    /**
     * This is the same Config.get instance that ActivityHelper writes its directory and page
     * indexes into.
     */
    private Config config = Config.get;

    private VideoController videoController;
    private HelperDashboardAdapter dashboardAdapter;

    // имя видео файла, который был выбран строится на основе имени директории подсказки
    private String selectedVideoFileName;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_directory);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

		// The parser must exist before initUI, which reads the helper directory names from it.
		mParser = new XmlParser(this, config);

    	initUI();

        // The listeners are attached only after initUI, because dashboardGrid and videoController
        // are created there.
        dashboardGrid.setOnItemClickListener(dashboardGridItemClickListener);

        videoController.setOnClickListener(this);
        videoController.setAnimationListener(this);
        videoController.setOnCompletionListener(videoCompletionListener);
	}

    private void initUI() {
        dashboardGrid = (GridView) findViewById(R.id.GridView01);
        ArrayList<HelperDirectory> directoryNames = mParser.getHelperDirectoryNames();
        dashboardAdapter = new HelperDashboardAdapter(this, directoryNames);
        dashboardGrid.setAdapter(dashboardAdapter);

        // получаем необходимые размеры для видео контроллера
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The controller starts with its panel invisible; a tap on a video entry makes it visible.
        videoController = new VideoController(this, displayMetrics);
        videoController.setControlPanelVisibility(View.INVISIBLE);
    }

    /**
     * This screen finishes itself, so it does not stay under ActivityHelper; that screen's back
     * handler starts it again.
     */
    private void startHelper(int helperDirectoryIndexForLoadImages) {
        Intent intent = new Intent(ActivityHelperDashboard.this, ActivityHelper.class);
        // The grid position is used as the helper directory index. This lines up because the
        // adapter is built from the same getHelperDirectoryNames list, in the same order.
        intent.putExtra("index", helperDirectoryIndexForLoadImages);
        startActivity(intent);
        finish();
    }

    private AdapterView.OnItemClickListener dashboardGridItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
            // получаем выбранный элемент
            final HelperDirectory directory = (HelperDirectory) adapterView.getItemAtPosition(position);

            // The name is kept in a field so onAnimationEnd can later build the video path from
            // it.
            selectedVideoFileName = directory.getName(); //  Helper_name.mp4
            int dotIndex = selectedVideoFileName.lastIndexOf('.');
            // For "Lesson.mp4", dotIndex is 6 and the extension is ".mp4". For "Intro", dotIndex
            // is -1 and the extension is "", so it counts as a directory. The check is
            // case-sensitive, so ".MP4" also takes the directory branch.
            String videoExtension = dotIndex >= 0 ? selectedVideoFileName.substring(dotIndex) : ""; // .mp4
            if (videoExtension.equals(".3gp") || videoExtension.equals(".mp4")) {
                // The tap does not start playback; it only makes the panel's play and screen-mode
                // buttons available.
                videoController.setControlPanelVisibility(View.VISIBLE);
            }

            // если нет видео, то hide(INVISIBLE) контроллер
            else {
                videoController.setControlPanelVisibility(View.INVISIBLE);

                // если существует пароль, то проверяем можно ли запускать директорию без ввода пароля
                if (directory.getPassword() != null) {
                    // если пароль для данной директории не требуется
                    if (!config.isPasswordUsedForHelperDirectory(directory.getName())) {
                        // Config reports that this directory no longer needs a password, which is
                        // recorded after a correct entry, so it opens directly.
                        startHelper(position);
                    } else {
                        // если пароль для данной директории требуется, то запрашиваем его
                        InputPasswordDialog passwordDialog = new InputPasswordDialog();
                        passwordDialog.show(getSupportFragmentManager(), InputPasswordDialog.TAG);
                        passwordDialog.setOnPasswordInputed(new InputPasswordDialog.OnPasswordInputedListener() {
                            @Override
                            public void onPasswordInputed(String password) {
                                // The entry must match the stored password exactly. On a match,
                                // the status is stored as false so later taps skip the dialog.
                                if (password.equals(directory.getPassword())) {
                                    config.setPasswordStatusForHelperDirectory(directory.getName(), false);
                                    // при изменении статуса проверки пароля нужно сразу обновить UI
                                    dashboardAdapter.notifyDataSetChanged();
                                    startHelper(position);
                                }else{
                                    // A wrong entry only shows a toast; the helper is not opened.
                                    Toast.makeText(ActivityHelperDashboard.this, R.string.password_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } else {
                    // The directory has no password, so it opens straight away.
                    startHelper(position);
                }

            }

        }
    };

    // по окончании видео скрываем панель управления
    private MediaPlayer.OnCompletionListener videoCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            videoController.handleOnCompletion();
            // The panel is hidden after the controller's own completion handling, so it stays
            // hidden until the next video entry is tapped.
            videoController.setControlPanelVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onClick(View v) {
        // Both buttons belong to the video controller, which forwards its clicks here through
        // setOnClickListener(this).
        switch (v.getId()) {

            // если нажали кнопку воспроизведения видео
            case R.id.btnPlayVideo:
                videoController.handlePlayVideoButton();
                break;

            case R.id.btnToggleScreenMode:
                videoController.handleToggleScreenModeButton();
                break;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The path is the storage root, then root_path, then the scenario, then "/Helper/", then
        // the remembered name, for example ".../Helper/Lesson.mp4".
        String path  = android.os.Environment.getExternalStorageDirectory().getPath()
                + getString(R.string.root_path) + config.getCurrentScenarioFile() +
                File.separator + "Helper" + File.separator + selectedVideoFileName;

        File videoFile = new File(path);
        Log.d(TAG, "Video: " + videoFile.getPath());
        videoController.play(videoFile);
    }

    @Override
    public void onBackPressed() {
        // This clears the checked flag that ActivityHelper sets to true.
        config.setChecked(false);
        finish();
    }

}
