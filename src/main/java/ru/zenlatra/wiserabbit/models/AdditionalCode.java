/*
 * Holds one extra code from the scenario: its text, message, mark and whether it is answered. Only
 * the code can be read back.
 */
package ru.zenlatra.wiserabbit.models;

public class AdditionalCode {
    private String mCode;
    private String mMessage;
    private int mMark;
    private boolean mAnswered;

    public AdditionalCode(String code, String message, int mark, boolean answered) {
        mCode = code;
        mMessage = message;
        mMark = mark;
        mAnswered = answered;
    }

    public String getCode() {
        return mCode;
    }
}
