// Stand-in for the okandroid image picker's image record.
package com.okandroid.imagepicker;

public class ImageInfo {

    public String filePath;
    public long fileLength;
    public String mimeType;
}
