/*
 * A named helper directory with an optional password; a null password means none is asked.
 */
package ru.zenlatra.wiserabbit.models;

public class HelperDirectory {
    private String mName;
    private String mPassword;

    public HelperDirectory(String name, String password) {
        mName = name;
        mPassword = password;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }
}
