/*
 * A ReferenceDirectory subtype with no added state: its constructor passes the code, elements,
 * marks and both messages to the parent in the same order.
 */
package ru.zenlatra.wiserabbit.models;

import java.util.ArrayList;

public class LetterDirectory extends ReferenceDirectory {

    public LetterDirectory(String code, ArrayList<DirectoryElement> images, int marks, String messageValidCode, String messageInvalidCode)
    {
        super(code, images, marks, messageValidCode, messageInvalidCode);
    }
}
