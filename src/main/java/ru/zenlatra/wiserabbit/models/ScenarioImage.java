/*
 * A scenario element that bundles its own video, a tip (path, marks and description), links to a
 * reference picture, that picture's video and a letter picture, and a scale flag. The constructor
 * only makes sure the stored path starts with a backslash. Every other value is kept exactly as it
 * was passed in, with no setters afterwards.
 */
package ru.zenlatra.wiserabbit.models;

public class ScenarioImage extends DirectoryElement implements IHaveTipElement {

    private String mLetterVideoPath;
    private String mReferencePath;
    private String mLetterPath;
    private String mReferenceVideoPath;
    private String mVideoFilePath;
    private String mTipPath;
    private int mTipMarks;
    private String mTipDescription;
    private boolean mScale;

    public ScenarioImage(String path, String videoFilePath, String tipPath, int tipMarks, String tipDescription, String referencePath, String letterPath, String referenceVideoPath, boolean scalePic) {
        super(path);
        // Adds a leading backslash when it is missing, so "a\b.png" becomes "\a\b.png" and
        // "\a\b.png" stays as it is. If the stored path is empty, substring throws
        // StringIndexOutOfBoundsException.
        if (!mPath.substring(0, 1).equals("\\"))
            mPath = "\\" + mPath;
        mReferencePath = referencePath;
        mLetterPath = letterPath;
        mReferenceVideoPath = referenceVideoPath;
        mVideoFilePath = videoFilePath;
        mTipPath = tipPath;
        mTipMarks = tipMarks;
        mTipDescription = tipDescription;
        mScale = scalePic;
    }

    @Override
    public String getTipPath() {
        return mTipPath;
    }

    public String getVideoFilePath() {
        return mVideoFilePath;
    }

    public String getReferencePath() {
        return mReferencePath;
    }

    public String getReferenceVideoPath() {
        return mReferenceVideoPath;
    }

    @Override
    public int getTipMarks() {
        return mTipMarks;
    }

    public boolean isScaled() {
        return mScale;
    }

    @Override
    public String getTipDescription() {
        return mTipDescription;
    }

    public String getLetterPath() {
        return mLetterPath;
    }

    public String getLetterVideoPath() {
        return mLetterVideoPath;
    }

}
