/*
 * Checks that YLog writes to android.util.Log under the BadIKLog tag when xlog is not open: before
 * any successful init, and after an init whose log path cannot be used.
 */
package com.util.app_utils.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class YLogFallbackTest {

    @Test
    public void beforeXlogIsUpLinesGoToAndroidLog() throws Exception {
        // A null config is rejected and leaves no config behind.
        assertThrows(IllegalArgumentException.class, () -> YLog.init(RuntimeEnvironment.getApplication(), null, null));
        assertNull(YLog.getLoggerConfig());
        YLog.i("%d apples", 3);
        // Arguments that do not fit the format are not applied: the raw format is logged with the
        // args in brackets, "%d items [x]".
        YLog.e("T", "%d items", "x");
        // Flushing and closing before init must not throw.
        YLog.flush();
        YLog.close();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BadIKLog");
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("3 apples", logs.get(0).msg);
        assertEquals("%d items [x]", logs.get(1).msg);
        LogConfig config = new LogConfig();
        // A plain file sits where the log directory should be, so the open fails and lines keep
        // going to android.util.Log.
        File notADirectory = new File(RuntimeEnvironment.getApplication().getFilesDir(), "iklogger");
        assertTrue(notADirectory.createNewFile());
        config.logPath = notADirectory.getPath();
        YLog.init(RuntimeEnvironment.getApplication(), config, null);
        YLog.i("after a failed open");
        // Index 2 is the third fallback line, after the two written before init.
        assertEquals("after a failed open", ShadowLog.getLogsForTag("BadIKLog").get(2).msg);
    }
}
