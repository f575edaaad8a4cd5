package com.briderex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Android's part for ScanInputService, with Robolectric as its host.
 * Delivers each intent URI of the system property "intent" (Intent.parseUri's form,
 * several separated by spaces) to the service, then prints each broadcast that the
 * service sent and how many ms the device vibrated.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanInputHost {
    private static int sStartId = 0;

    @Test
    public void run() throws Exception {
        Service service = Robolectric.buildIntentService(ScanInputService.class).create().get();
        // An unset or blank property gives "", which splits into one empty string; the check below
        // skips it, so nothing is delivered.
        for (String uri : System.getProperty("intent", "").trim().split("\\s+")) {
            if (!uri.isEmpty()) deliver(service, Intent.parseUri(uri, 0));
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + sent.toUri(0));
        }
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        System.out.println("vibrated: " + shadowOf(vibrator).getMilliseconds() + " ms");
    }

    /** Android's delivery of a start intent, then waits until the service's threads are idle. */
    static void deliver(Service service, Intent intent) {
        intent.setComponent(new ComponentName(service, ScanInputService.class));
        // Each delivery gets the next start id, counted across every deliver call in the process,
        // so the first is 1.
        service.onStartCommand(intent, 0, ++sStartId);
        idle();
    }

    /** Twice, since the IntentService's worker hands scans on to the service's own thread. */
    static void idle() {
        for (int pass = 0; pass < 2; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is never idled here; only the other threads' loopers are run
                // until they have nothing left.
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }
    }
}
