package com.briderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.briderex.utils.ScanInput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanInputServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ScanInputService service;

    @Before
    public void setUp() throws Exception {
        // Written before the service is built, so every test's first scan reads "ABC123" unless it
        // writes its own list.
        codes("ABC123");
        service = Robolectric.buildIntentService(ScanInputService.class).create().get();
    }

    /** The codes that the scanner reads next, from the first. */
    private static void codes(String... lines) throws Exception {
        // Closing first makes the next scan reopen the file and start at its first line.
        ScanInput.closeScanner();
        // SCANINPUT_CODES must name a writable file; with no lines the file is empty and a scan
        // finds no code.
        Files.write(Paths.get(System.getenv("SCANINPUT_CODES")), Arrays.asList(lines));
    }

    /** Delivers the intent that the service's own call asked Android to start. */
    private void deliverStarted() {
        ScanInputHost.deliver(service, shadowOf(app).getNextStartedService());
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private long vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void inputIntentBroadcastsText() {
        ScanInputHost.deliver(service, new Intent("com.briderex.action.INPUT").putExtra("com.briderex.extra.text", "hello"));
        assertEquals(1, broadcasts().size());
        assertEquals("com.briderex.action.INPUT_TEXT", broadcasts().get(0).getAction());
        assertEquals("hello", broadcasts().get(0).getStringExtra("scaninput_data"));
    }

    @Test
    public void scanBroadcastsCodeAsCallersAction() {
        service.Scan(app, ScanInputService.BROADCAST_GET_TEXT, "my.SCANNED", "code");
        deliverStarted();
        assertEquals(1, broadcasts().size());
        assertEquals("my.SCANNED", broadcasts().get(0).getAction());
        assertEquals("ABC123", broadcasts().get(0).getStringExtra("code"));
        assertEquals(200, vibrated());
    }

    @Test
    public void scanInAutoModeBroadcastsInputText() {
        service.Scan(app, ScanInputService.AUTO_GET_TEXT);
        deliverStarted();
        assertEquals(1, broadcasts().size());
        assertEquals("com.briderex.action.INPUT_TEXT", broadcasts().get(0).getAction());
        assertEquals("ABC123", broadcasts().get(0).getStringExtra("scaninput_data"));
    }

    @Test
    public void scanSendsNothingWithoutCodeOrInNoTextMode() throws Exception {
        codes();
        service.Scan(app, ScanInputService.AUTO_GET_TEXT);
        deliverStarted();
        assertEquals(0, vibrated());

        codes("ABC123");
        service.Scan(app, ScanInputService.NOT_GET_TEXT);
        deliverStarted();
        // NOT_GET_TEXT still reads a code and vibrates; it only leaves out the broadcast.
        assertEquals(200, vibrated());
        // Covers both scans: neither the empty read nor the NOT_GET_TEXT read broadcast anything.
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void startScanKeepsCodeUntilSendData() throws Exception {
        codes("ABC123", "DEF456");
        // The code is read and vibrated for now but held; only SendData broadcasts it.
        service.StartScan(ScanInputService.BROADCAST_GET_TEXT, "my.SCANNED", "code");
        ScanInputHost.idle();
        assertEquals(200, vibrated());
        assertTrue(broadcasts().isEmpty());
        service.SendData();
        ScanInputHost.idle();

        // The scanner is not reopened between StartScan calls, so this one reads the second line,
        // "DEF456".
        service.StartScan(ScanInputService.AUTO_GET_TEXT);
        ScanInputHost.idle();
        service.SendData();
        ScanInputHost.idle();
        assertEquals(2, broadcasts().size());
        assertEquals("my.SCANNED", broadcasts().get(0).getAction());
        assertEquals("ABC123", broadcasts().get(0).getStringExtra("code"));
        assertEquals("com.briderex.action.INPUT_TEXT", broadcasts().get(1).getAction());
        assertEquals("DEF456", broadcasts().get(1).getStringExtra("scaninput_data"));
    }

    @Test
    public void closeIntentAndStopServiceCloseTheScanner() throws Exception {
        codes("ABC123", "DEF456");
        service.Scan(app, ScanInputService.AUTO_GET_TEXT);
        deliverStarted();
        ScanInputHost.deliver(service, new Intent("com.briderex.action.SCAN_INPUT_CLOSE"));
        service.Scan(app, ScanInputService.AUTO_GET_TEXT);
        deliverStarted();
        service.StopService();
        ScanInputHost.idle();
        service.Scan(app, ScanInputService.AUTO_GET_TEXT);
        deliverStarted();
        // Three "ABC123" codes show that the close intent and StopService each make the next scan
        // start the file over.
        assertEquals(3, broadcasts().size());
        for (Intent sent : broadcasts()) {
            assertEquals("ABC123", sent.getStringExtra("scaninput_data"));
        }
    }

    @Test
    public void startServiceStartsItAndGetInstanceReturnsWhatAndroidBuilt() {
        ScanInputService caller = new ScanInputService(app);
        caller.StartService(app);
        Intent started = null;
        // StartService must have asked for two starts, both with this action and an explicit
        // component; the last one builds the instance.
        for (int i = 0; i < 2; i++) {
            started = shadowOf(app).getNextStartedService();
            assertEquals("com.briderex.action.SCAN_INPUT2", started.getAction());
            assertEquals(new ComponentName("com.briderex", "com.briderex.ScanInputService"), started.getComponent());
        }
        ScanInputService built = Robolectric.buildIntentService(ScanInputService.class, started).create().get();
        // getInstance, called on another object, returns the instance Android built.
        assertSame(built, caller.getInstance());
    }

    @Test
    public void inputOneByOneTypesTheText() throws Exception {
        Path typed = Paths.get(System.getenv("SCANINPUT_TYPED"));
        // Removes output from earlier runs so the wait below sees only this text.
        Files.deleteIfExists(typed);
        // The count of open pipes before typing; once typing ends it must fall back to this.
        long pipes = pipes();
        // The apostrophe and the space must arrive unchanged in the typed file.
        ScanInputHost.deliver(service, new Intent("com.briderex.action.INPUTONEBYONE").putExtra("com.briderex.extra.text", "it's 42"));
        // One 10 s deadline covers both waits.
        long end = System.currentTimeMillis() + 10000;
        // A trailing newline marks the text as fully written.
        while (!(Files.exists(typed) && Files.readString(typed).endsWith("\n")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(List.of("it's 42"), Files.readAllLines(typed));
        while (pipes() > pipes && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("the shell's connection is closed", pipes, pipes());
    }

    private static long pipes() throws IOException {
        // Relies on /proc/self/fd, so this check works only on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith("pipe:");
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }
}
