package com.gallador.cocoskit.nativeui;

import static android.content.DialogInterface.*;
import static android.os.Looper.getMainLooper;
import static com.gallador.testing.GameLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UtilityDialogsTest.Engine.class)
public class UtilityDialogsTest {
    static final List<Boolean> results = new ArrayList<>();

    @Implements(UtilityDialogs.class)
    public static class Engine {
        @Implementation protected static void onResult(boolean yes) { results.add(yes); }
    }

    @Before public void start() throws Exception { results.clear(); launch(); }
    @After public void end() { finish(); }

    private static void click(int which, String label) {
        var button = getLatestAlertDialog().getButton(which);
        assertEquals(label, button.getText().toString());
        button.performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test public void infoDialog() {
        UtilityDialogs.showInfoDialog("News", "Level 2");
        var shown = shadowOf(getLatestAlertDialog());
        assertEquals("News", shown.getTitle().toString());
        assertEquals("Level 2", shown.getMessage().toString());
        click(BUTTON_NEUTRAL, "OK");
    }

    @Test public void confirmationDialog() {
        UtilityDialogs.showConfirmationDialog("Quit", "Sure?", "Yes", "No");
        click(BUTTON_POSITIVE, "Yes");
        UtilityDialogs.showConfirmationDialog("Quit", "Sure?", "Yes", "No");
        click(BUTTON_NEGATIVE, "No");
        assertEquals(List.of(true, false), results);
    }
}
