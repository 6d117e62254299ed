/*
 * Appends one line per call to log.txt under the app's external storage folder, prefixed with the
 * current local time to the second.
 */
package hsl.p2pipcam.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends timed lines to the app's log file.
 */
public class DBLog {
    public static final String LOG_FILE = FileHelper.ROOT_PATH + "log.txt";

    /**
     * Synchronized so that lines written from several threads through this method do not
     * interleave.
     */
    public static synchronized void writeLoseMesage(String msg) {
        try {
            // FileWriter fails on a missing folder, so the root is made first.
            new File(FileHelper.ROOT_PATH).mkdirs();
            // true opens in append mode, so earlier lines are kept.
            FileWriter writer = new FileWriter(LOG_FILE, true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
