/*
 * An image element with its own video path, a scale flag and a tip, which meets IHaveTipElement by
 * returning the tip path, mark count and description given to the constructor. There are no
 * setters, so every value stays as the constructor set it.
 */
package ru.zenlatra.wiserabbit.models;

public class ReferenceImage extends DirectoryElement implements IHaveTipElement {

    private String mVideoPath;
    private String mTipPath;
    private int mTipMarks;
    private String mTipDescription;
    private boolean mScaled;

    /**
     * The element path goes to the parent, and the remaining values are copied into this object's
     * fields.
     */
    public ReferenceImage(String path, String videoFilePath, String tipPath, String tipVideoPath, int tipMarks, String tipDescription, boolean scaled) {
        super(path);
        mVideoPath = videoFilePath;
        mTipPath = tipPath;
        mTipMarks = tipMarks;
        mTipDescription = tipDescription;
        mScaled = scaled;
    }

    public boolean isScaled()
    {
        return mScaled;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    @Override
    public String getTipPath() {
        return mTipPath;
    }

    @Override
    public int getTipMarks() {
        return mTipMarks;
    }

    @Override
    public String getTipDescription() {
        return mTipDescription;
    }

}
