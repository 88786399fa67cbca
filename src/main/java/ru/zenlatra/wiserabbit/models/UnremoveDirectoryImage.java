/*
 * Pairs an image path with a video path; neither value has a getter.
 */
package ru.zenlatra.wiserabbit.models;

public class UnremoveDirectoryImage {
    private String mPath;
    private String mVideoPath;

    public UnremoveDirectoryImage(String path, String videoPath) {
        mPath = path;
        mVideoPath = videoPath;
    }
}
