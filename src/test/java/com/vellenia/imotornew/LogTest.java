/*
 * Checks two logging helpers under Robolectric: LogUtils writes through android.util.Log, which
 * ShadowLog captures, and its error output appears only while the static LogUtils.ERROR flag is
 * on. LogToFile.putLog appends a line that starts with a date and time to a log file on shadowed
 * external storage.
 */
package com.vellenia.imotornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.vellenia.imotornew.util.LogToFile;
import com.vellenia.imotornew.util.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

/** LogUtils follows its flags; putLog appends timestamped lines to the log file. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void logUtilsWritesOnlyWhenItsFlagIsOn() {
        // This is written with the flags as they stand, and the last assertion expects to find its
        // message under the tag "tag".
        LogUtils.debug("tag", "shown");
        LogUtils.error(LogTest.class, "hidden", null);
        LogUtils.ERROR = true;
        try {
            LogUtils.error(LogTest.class, "error shown", null);
        } finally {
            LogUtils.ERROR = false;
        }
        // Expects one debug entry plus the error written while the flag was on; if the hidden
        // error had been logged, the count would be three.
        assertEquals(2, ShadowLog.getLogs().stream().filter(l -> l.tag.equals("tag") || l.tag.equals("LogTest")).count());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("LogTest").get(0).type);
        assertEquals("shown", ShadowLog.getLogsForTag("tag").get(0).msg);
    }

    @Test
    public void putLogAppendsTimestampedLinesWhenStorageIsMounted() throws Exception {
        File file = new File("/mnt/sdcard/crash/E-bike.log");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // nanoTime makes the message unique, so a line left in the file by an earlier run cannot
        // satisfy the match.
        String message = "frame accepted " + System.nanoTime();
        LogToFile.putLog(message);
        Pattern line = Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d " + message + "$");
        boolean written = false;
        // The file is polled every 50 ms for up to about 10 seconds (200 × 50 ms), so the check
        // still passes if the line is written after putLog returns.
        for (int i = 0; i < 200 && !written; i++) {
            Thread.sleep(50);
            written = file.exists() && line.matcher(new String(Files.readAllBytes(file.toPath()))).find();
        }
        assertTrue(written);
    }
}
