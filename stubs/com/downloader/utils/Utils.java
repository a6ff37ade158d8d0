// Working replacement for PRDownloader's utils: the id of a download.
package com.downloader.utils;

import java.io.File;

public class Utils {
    public static int getUniqueId(String url, String dirPath, String fileName) {
        return (url + File.separator + dirPath + File.separator + fileName).hashCode();
    }
}
