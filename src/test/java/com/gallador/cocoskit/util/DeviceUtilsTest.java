/*
 * Checks DeviceUtils' device id, its total memory figure and its keep-screen-on switch against
 * values set through Robolectric shadows on a launched game.
 */
package com.gallador.cocoskit.util;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static com.gallador.testing.GameLauncher.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @After public void end() { finish(); }

    @Test public void idMemoryAndSleep() throws Exception {
        var a = launch();
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 9");
        // The id joins manufacturer and model with a comma and no space.
        assertEquals("Acme,Phone 9", DeviceUtils.getDeviceId());
        var memory = new ActivityManager.MemoryInfo();
        // 3 << 30 bytes is 3 GiB; the expected 3072 means the result is in MiB, since (3 << 30) >>
        // 20 = 3072.
        memory.totalMem = 3L << 30;
        shadowOf(a.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(3072, DeviceUtils.getTotalSystemMemory());

        var window = a.getWindow().getAttributes();
        DeviceUtils.allowSleep(false);
        // allowSleep(false) sets FLAG_KEEP_SCREEN_ON on the window, and allowSleep(true) clears it
        // again.
        assertEquals(FLAG_KEEP_SCREEN_ON, window.flags & FLAG_KEEP_SCREEN_ON);
        DeviceUtils.allowSleep(true);
        assertEquals(0, window.flags & FLAG_KEEP_SCREEN_ON);
    }
}
