/*
 * Holds one scenario: its code, name and marks, an ordered list of elements, and the messages for
 * a valid and an invalid code, all given to the constructor. After construction, setters can add
 * an optional main directory, four numbered fail slots and a fail exit string. Until a setter
 * runs, these stay null, and the fail points stay 0. Callers read elements by position with
 * getImage, or take the whole list with getImages.
 */
package ru.zenlatra.wiserabbit.models;

import java.util.ArrayList;

public class ScenarioDirectory {
    String mMessageValidCode = null;
    String mMessageInvalidCode = null;
    String mName;
    String mCode;
    String mMainDirectory = null;
    int mMarks;

    /**
     * Fail slot 1 of 4. Each slot's setter writes the key, message and point in one call, so the
     * three values of a slot are replaced together.
     */
    String failKey1 = null;
    String failMessage1 = null;
    int failPoint1 = 0;

    String failKey2 = null;
    String failMessage2 = null;
    int failPoint2 = 0;

    String failKey3 = null;
    String failMessage3 = null;
    int failPoint3 = 0;

    String failKey4 = null;
    String failMessage4 = null;
    int failPoint4 = 0;

    String failExit = null;

    private ArrayList<DirectoryElement> mImages;

    public ScenarioDirectory(String code, int marks, ArrayList<DirectoryElement> images, String validMess, String invalidMess, String name) {
        mName = name;
        mCode = code;
        mMarks = marks;
        mImages = images;
        mMessageValidCode = validMess;
        mMessageInvalidCode = invalidMess;
    }

    public String getName() {
        return mName;
    }
    public String getMainDirectory() {return mMainDirectory;}
    public void setMainDirectory(String mMainDirectory) {this.mMainDirectory = mMainDirectory;}

    public void setFailKey1(String key, String message, int failPoint) {
        this.failKey1 = key; this.failMessage1 = message; this.failPoint1 = failPoint;}
    public String getFailKey1() {return failKey1;}
    public String getFailMessage1() {return failMessage1;}
    public int getFailPoint1() {return failPoint1;}

    public void setFailKey2(String key, String message, int failPoint) {
        this.failKey2 = key; this.failMessage2 = message; this.failPoint2 = failPoint;}
    public String getFailKey2() {return failKey2;}
    public String getFailMessage2() {return failMessage2;}
    public int getFailPoint2() {return failPoint2;}

    public void setFailKey3(String key, String message, int failPoint) {
        this.failKey3 = key; this.failMessage3 = message; this.failPoint3 = failPoint;}
    public String getFailKey3() {return failKey3;}
    public String getFailMessage3() {return failMessage3;}
    public int getFailPoint3() {return failPoint3;}

    public void setFailKey4(String key, String message, int failPoint) {
        this.failKey4 = key; this.failMessage4 = message;this.failPoint4 = failPoint;}
    public String getFailKey4() {return failKey4;}
    public String getFailMessage4() {return failMessage4;}
    public int getFailPoint4() {return failPoint4;}

    public void setFailExit(String mFailExit) {this.failExit = mFailExit;}
    public String getFailExit() {return failExit;}

    public String getCode() {
        return mCode;
    }

    public int getMarks() {
        return mMarks;
    }

    /**
     * Returns null rather than throwing when the index is at or past the end, so for a list of 3
     * elements, getImage(3) gives null. A negative index goes on to ArrayList.get, which throws
     * IndexOutOfBoundsException.
     */
    public DirectoryElement getImage(int index) {
        return index >= mImages.size() ? null : mImages.get(index);
    }

    public String getMessageValidCode() {
        return mMessageValidCode;
    }

    public String getMessageInvalidCode() {
        return mMessageInvalidCode;
    }

    /**
     * Returns the same list object that was passed to the constructor, so any change a caller
     * makes to it is also seen through getImage.
     */
    public ArrayList<DirectoryElement> getImages() {
        return mImages;
    }
}
