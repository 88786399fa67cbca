/*
 * A directory element that holds nothing except the path given to its parent.
 */
package ru.zenlatra.wiserabbit.models;

public class VideoElement extends DirectoryElement{

    public VideoElement(String path)
    {
        super(path);
    }
}
