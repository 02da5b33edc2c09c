/*
 * Runs the example app once under Robolectric, serving configs from stubs/data on the port named
 * in the manifest's API meta-data, and ends when MainActivity logs a result or 10 seconds pass.
 */
package com.example.masapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubs.ConfigServer;
import util.Utils;

/**
 * Runs the example app under Robolectric against the config server stand-in (stubs/data), with the
 * app key given as -DappKey, printing the SDK's log and the result. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Mirrors every log line, the SDK's and MainActivity's, to standard output so the run
        // prints them.
        ShadowLog.stream = System.out;
        String api = Utils.getMetaString(RuntimeEnvironment.getApplication(), "com.yodo1.mas.API", null);
        ConfigServer server = new ConfigServer(Uri.parse(api).getPort(), new File("stubs/data"), System.out);
        try {
            // A missing appKey system property puts a null extra, so MainActivity passes null as
            // the key.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra(MainActivity.EXTRA_APP_KEY, System.getProperty("appKey"));
            Robolectric.buildActivity(MainActivity.class, intent).setup();
            long end = System.currentTimeMillis() + 10_000;
            // Idling the main looper each round runs the callbacks posted there; any line under
            // MainActivity's tag ends the wait.
            while (ShadowLog.getLogsForTag(MainActivity.TAG).isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopped in finally so the port is released even when setup throws.
            server.stop();
        }
    }
}
