/*
 * A reference directory from the scenario: its code, its ordered pages, the marks it gives and the
 * messages for a valid and an invalid code. The image list is stored and returned without a copy,
 * so changes made through getImages show up here.
 */
package ru.zenlatra.wiserabbit.models;

import java.util.ArrayList;

public class ReferenceDirectory {
    private String mCode;
    private ArrayList<DirectoryElement> mImages;
    private int mMarks;
    private String mMessageValidCode;
    private String mMessageInvalidCode;

    public ReferenceDirectory(String code, ArrayList<DirectoryElement> images, int marks, String messageValidCode, String messageInvalidCode) {
        mCode = code;
        mImages = images;
        mMarks = marks;
        mMessageValidCode = messageValidCode;
        mMessageInvalidCode = messageInvalidCode;
    }

    public String getCode() {
        return mCode;
    }

    public ArrayList<DirectoryElement> getImages() {
        return mImages;
    }

    /**
     * The index must lie within the list; ReferenceActivity uses index 0 to recognise a directory.
     */
    public DirectoryElement getImage(int index) {
        return mImages.get(index);
    }

    public int getMarks() {
        return mMarks;
    }

    public String getMessageValidCode() {
        return mMessageValidCode;
    }

    public String getMessageInvalidCode() {
        return mMessageInvalidCode;
    }
}
