/*
 * The images of one hint, in order, kept as the list given.
 */
package ru.zenlatra.wiserabbit.models;

import java.util.ArrayList;

public class HintDirectory {
    private ArrayList<DirectoryElement> mImages;

    public HintDirectory(ArrayList<DirectoryElement> images) {
        mImages = images;
    }

    public ArrayList<DirectoryElement> getImages() {
        return mImages;
    }
}
