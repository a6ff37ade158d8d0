// Working replacement for mobile-ffmpeg's Config: return codes and the last command's output.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile String lastCommandOutput;

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }
}
