/*
 * Shows the pages of a single reference directory, chosen by matching its first image's path
 * against the OpenedImagePath extra, with the menu button hidden and the reference name as the
 * title. When a VideoFilePath extra is present, every page shows the video control panel, and the
 * end of the video view's fade-in plays that pack file instead of doing what the base class does.
 */
package ru.zenlatra.wiserabbit.activities;

import android.view.View;

import ru.zenlatra.wiserabbit.models.ReferenceDirectory;

/**
 * Pages of the reference directory whose first image is the extra OpenedImagePath; the extra
 * VideoFilePath is the reference's video.
 */
public class ReferenceActivity extends ActivityBase {
    private String videoFilePath;

    @Override
    protected void initUI() {
        super.initUI();
        menuButton.setVisibility(View.GONE);
        setTitle(xmlParser.getReferenceName());

        videoFilePath = getIntent().getStringExtra("VideoFilePath");
        String openedImagePath = getIntent().getStringExtra("OpenedImagePath");
        // Matching ignores case, and the loop stops at the first match; with no match, or with a
        // null extra (equalsIgnoreCase(null) is false), nothing is added and the navigator stays
        // empty.
        for (ReferenceDirectory directory : xmlParser.getReferenceDirectories()) {
            if (directory.getImage(0).getPath().equalsIgnoreCase(openedImagePath)) {
                navigatorAdapter.addImages(directory.getImages());
                break;
            }
        }
        navigatorAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setPageAt(int position) {
        super.setPageAt(position);
        // A null video path keeps the panel as the base class left it, so plain references show no
        // video controls.
        if (videoFilePath != null) {
            videoController.setControlPanelVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void handleOnVideoViewAnimationEnd() {
        if (videoFilePath != null) {
            videoController.play(getPackFile(this, videoFilePath));
        } else {
            super.handleOnVideoViewAnimationEnd();
        }
    }
}
