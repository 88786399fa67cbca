package ru.zenlatra.wiserabbit.models;

/** A file of the pack, by its path in the scenario XML. */
public class DirectoryElement {
    protected String mPath;

    public DirectoryElement(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
