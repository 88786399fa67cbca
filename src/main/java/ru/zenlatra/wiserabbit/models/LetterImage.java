/*
 * A ReferenceImage subtype with no added state: its constructor passes all seven arguments to the
 * parent unchanged and in the same order.
 */
package ru.zenlatra.wiserabbit.models;

public class LetterImage extends ReferenceImage {

    public LetterImage(String path, String videoFilePath, String tipPath, String tipVideoPath, int tipMarks, String tipDescription, boolean scaled)
    {
        super(path, videoFilePath, tipPath, tipVideoPath, tipMarks, tipDescription, scaled);
    }

}
