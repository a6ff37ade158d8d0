// Working replacement for mobile-ffmpeg's FFmpeg: runs the machine's ffmpeg binary.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FFmpeg {
    public static int execute(String[] arguments) {
        String[] command = new String[arguments.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Process process = null;
        try {
            // Needs ffmpeg on PATH; the library runs its own bundled build.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; )
                output.write(buffer, 0, read);
            int rc = process.waitFor();
            Config.lastCommandOutput = output.toString();
            return rc;
        } catch (IOException e) {
            Config.lastCommandOutput = e.toString();
            return 1;
        } catch (InterruptedException e) {
            process.destroy();
            return Config.RETURN_CODE_CANCEL;
        }
    }
}
