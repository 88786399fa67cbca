/*
 * Shows the images of one helper directory, chosen on the dashboard, with the menu turned off. The
 * directory index comes in through the "index" extra, and the images come from xmlParser. The
 * index and the current page are recorded in the shared Config. A long press opens the current
 * image in ScaleActivity. When the video view's animation ends, the current image's video is
 * played. Back goes to a fresh dashboard.
 */
package ru.zenlatra.wiserabbit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import ru.zenlatra.wiserabbit.R;
import ru.zenlatra.wiserabbit.models.DirectoryElement;
import ru.zenlatra.wiserabbit.models.HelperImage;

/**
 *  Activity вызываемый из окна подсказок
 */
public class ActivityHelper extends ActivityBase {
    private static final String TAG = "My";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu button is both hidden and disabled, so it can neither be seen nor triggered.
        menuButton.setVisibility(View.GONE); // скрываем кнопку вызова меню
        menuButton.setEnabled(false);

        config.setCanVisibleMenu(false); // запрещаем вызывать меню
        config.setChecked(true);

        checkBtn.setVisibility(View.VISIBLE);
        // The index is the grid position sent by the dashboard's startHelper; if the extra is
        // missing, it falls back to 0, the first helper directory.
        int index = getIntent().getIntExtra("index", 0);

        ArrayList<DirectoryElement> images = xmlParser.getFilesFromHelperDirectory(index);
        Log.i(TAG, "In Helper: " + images.size() + " files");

        navigatorAdapter.addImages(images);
        navigatorAdapter.notifyDataSetChanged();

        // The index is stored in the shared Config.get instance next to the current page, which
        // setPageAt records.
        config.setHelperDirectoryIndex(index);

        mFlipper.setCurrentIndex(0);
        mFlipper.setOnLongClickListener(pageImageLongClickListener);
        updateNavigation();
    }

    @Override
    protected void handleOnVideoViewAnimationEnd() {
        // если это изображение
        if (currentDirectoryElement instanceof HelperImage) {
            String filePath = ((HelperImage) currentDirectoryElement).getVideoFilePath();
            // Backslashes become slashes, so "\Helper\a.mp4" turns into "/Helper/a.mp4", which is
            // then added after storage root, root_path and scenario.
            filePath = filePath.replace('\\', '/');
            String path  = android.os.Environment.getExternalStorageDirectory().getPath() +
                            getString(R.string.root_path) + config.getCurrentScenarioFile() + filePath;
            File videoFile = new File(path);
            Log.d(TAG, "Video: " + videoFile.getPath());
            videoController.play(videoFile);
        }
    }

    @Override
    protected void setPageAt(int position) {
        super.setPageAt(position);

        config.setHelperImageIndex(position); // отмечаем текущее изображение
    }

    private View.OnLongClickListener pageImageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // This expects the current element to be a HelperImage. Returning false leaves the
            // long click unconsumed.
            HelperImage element = (HelperImage) currentDirectoryElement;
            Intent intent = new Intent(ActivityHelper.this, ScaleActivity.class);
            intent.putExtra("ImagePath", element.getPath());
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return false;
        }
    };

    @Override
    public void onBackPressed() {
        // The dashboard finished itself when it opened this screen, so back starts it again
        // instead of returning to it.
        Intent intent = new Intent(ActivityHelper.this, ActivityHelperDashboard.class);
        startActivity(intent);
        finish();
    }

}
