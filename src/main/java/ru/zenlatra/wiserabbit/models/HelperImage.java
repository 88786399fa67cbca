/*
 * A helper directory's image, with the path of its video and a scaled flag; only the video path
 * has a getter.
 */
package ru.zenlatra.wiserabbit.models;

public class HelperImage extends DirectoryElement {
    private String mVideoFilePath;
    private boolean mScaled;

    public HelperImage(String path, String videoFilePath, boolean scaled) {
        super(path);
        mVideoFilePath = videoFilePath;
        mScaled = scaled;
    }

    public String getVideoFilePath() {
        return mVideoFilePath;
    }
}
