/*
 * Checks YLog once it runs on xlog: the defaults init writes back into the config, pruning of old
 * files, each level reaching xlog and the listener, close and open, class-name tags and a native
 * LogImp that faults. The @Before runs init only while getLoggerConfig is still null, so later
 * tests reuse the same static CONFIG, CALLS list, log directory and open YLog.xlog file.
 */
package com.util.app_utils.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.mars.xlog.Log;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YLogTest {
    private static final LogConfig CONFIG = new LogConfig();
    private static final List<String> CALLS = new ArrayList<>();
    private static File sLogDir;

    @Before
    public void initOnce() throws Exception {
        if (YLog.getLoggerConfig() != null) {
            return;
        }
        Context app = RuntimeEnvironment.getApplication();
        sLogDir = new File(app.getFilesDir(), "iklogger");
        sLogDir.mkdirs();
        // Three 40-byte files make 120 bytes against maxLogSize 100; the times make a oldest (97 *
        // 1,000,000), then b, then c, so removing a alone leaves 80 bytes.
        for (String name : new String[]{"b", "a", "c"}) {
            File file = new File(sLogDir, name);
            Files.write(file.toPath(), new byte[40]);
            file.setLastModified(1_000_000L * name.charAt(0));
        }
        CONFIG.maxLogSize = 100;
        CONFIG.isTagWithClassName = true;
        YLog.init(app, CONFIG, new YLog.LogListener() {
            public void beforeLog(int level, String format, Object... args) { CALLS.add("before " + level + " " + format); }
            public void afterLog(int level, String format, Object... args) { CALLS.add("after " + level); }
        });
    }

    private static String logFile() throws Exception {
        // Flushes first so buffered lines are in YLog.xlog before it is read.
        YLog.flush();
        return new String(Files.readAllBytes(new File(sLogDir, "YLog.xlog").toPath()));
    }

    @Test
    public void initWritesDefaultsBackPrunesOldestFirstAndOpensXlog() throws Exception {
        String filesDir = sLogDir.getParent();
        // init fills the unset fields of the passed config in place, from the app's files dir.
        assertEquals(filesDir + "/iklogger", CONFIG.logPath);
        assertEquals(filesDir + "/recorder_log", CONFIG.cachePath);
        assertEquals("YLog", CONFIG.bizName);
        assertEquals("YLog", CONFIG.namePreFix);
        assertFalse(new File(sLogDir, "a").exists());
        assertTrue(new File(sLogDir, "b").exists() && new File(sLogDir, "c").exists());
        assertTrue(logFile().contains("[I]") && logFile().contains("[YLog] -- YLog Logger Recorder Init --"));
        // A second init changes nothing: the config is still the first instance.
        YLog.init(RuntimeEnvironment.getApplication(), new LogConfig(), null);
        assertSame(CONFIG, YLog.getLoggerConfig());
    }

    @Test
    public void eachLevelReachesXlogAndTheListenerWithItsNumber() throws Exception {
        CALLS.clear();
        YLog.verbose("T", "v%d", 0);
        YLog.debug("T", "d");
        YLog.info("T", "i");
        YLog.warn("T", "w");
        YLog.error("T", "e %s", "x");
        // The listener gets the raw format before each line and levels 0 to 4 from verbose to
        // error, after each line.
        assertEquals(Arrays.asList("before 0 v%d", "after 0", "before 1 d", "after 1", "before 2 i", "after 2",
                "before 3 w", "after 3", "before 4 e %s", "after 4"), CALLS);
        assertTrue(logFile().contains("[V]") && logFile().contains("[T] v0") && logFile().contains("[E]"));
        assertTrue(logFile().contains("[T] e x"));
    }

    @Test
    public void closeStopsWritingAndOpenResumes() throws Exception {
        YLog.close();
        YLog.i("T", "while closed");
        YLog.open();
        YLog.i("T", "reopened");
        // Lines logged while closed are lost, not written once the log reopens.
        assertFalse(logFile().contains("while closed"));
        assertTrue(logFile().contains("reopened"));
    }

    @Test
    public void tagNamesTheCallingClass() throws Exception {
        // The call comes from an anonymous class, yet the tag names YLogTest.
        new Runnable() {
            @Override
            public void run() {
                YLog.i("tagged");
            }
        }.run();
        assertTrue(logFile().contains("[YLog:YLogTest] tagged"));
    }

    @Test
    public void aFaultingLogImpNeverReachesTheCaller() throws Exception {
        // Every method of this LogImp throws UnsatisfiedLinkError.
        Log.LogImp failing = (Log.LogImp) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Log.LogImp.class},
                (proxy, method, args) -> { throw new UnsatisfiedLinkError("native"); });
        LogImp logImp = new LogImp(failing);
        Log.setLogImp(logImp);
        try {
            YLog.e("T", "lost");
            YLog.flush();
            // The wrapper keeps the error from the caller and answers defaults: level 6 and
            // instance 0.
            assertEquals(6, logImp.getLogLevel(0));
            assertEquals(0, logImp.openLogInstance(0, 0, "", "", "", 0));
        } finally {
            // Puts a working LogImp back so later tests still write to the file.
            Log.setLogImp(new LogImp(YLog.getXlog()));
        }
    }
}
