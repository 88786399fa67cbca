/*
 * A directory element for a hint picture that also keeps a video path and a scale flag, both fixed
 * when it is constructed.
 */
package ru.zenlatra.wiserabbit.models;

public class HintImage extends DirectoryElement {
    private boolean mScaled = false;
    private String mVideoPath;

    public HintImage(String path, String video, boolean scaled) {
        super(path);
        mVideoPath = video;
        mScaled = scaled;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public boolean isScaled()
    {
        return mScaled;
    }
}
