/*
 * Robolectric tests of the launched screen: the first lesson, the default ragam and file name, a
 * foreground service with one bound connection, and the PLAY label. They also check that checkbox,
 * spinner, text and panel choices survive a close and relaunch through `Host`, and that back
 * presses exit only when two come within 2 s.
 */
package com.velvalia.carnatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Host host = new Host();

    @Test
    public void theScreenComesUpWithTheFirstLessonAndTheServiceStartedAndBound() {
        assertEquals("Sarali Varisai 1", ((Spinner) host.view(R.id.lessonList)).getSelectedItem());
        assertEquals("srgm pdnS\nSndp mgrs", host.text(R.id.lessonValueTextView));
        assertTrue(host.text(R.id.ragam).startsWith("15. Mayamalavagowla ("));
        assertEquals("Filename: untitled.txt", host.text(R.id.fileName));
        // The service must have posted a foreground notification, and the application must hold
        // exactly one bound connection.
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        assertEquals("PLAY", host.text(R.id.playButton));
    }

    @Test
    public void theSettingsSavedOnPauseComeBackOnTheNextStart() {
        ((CheckBox) host.view(R.id.speed2)).setChecked(false);
        ((CheckBox) host.view(R.id.gapBetweenLessons)).setChecked(true);
        ((CheckBox) host.view(R.id.playJalraApp)).setChecked(true);
        ((Spinner) host.view(R.id.lessonList)).setSelection(3);
        ((TextView) host.view(R.id.customLesson)).setText("srgm");
        // Clicking the header swaps the panels: the notation layout becomes visible and the lesson
        // layout gone, and this too must survive the relaunch.
        host.click(R.id.notationLayoutHeader);
        host.close();
        host.launch();
        assertFalse(((CheckBox) host.view(R.id.speed2)).isChecked());
        assertTrue(((CheckBox) host.view(R.id.speed3)).isChecked());
        assertTrue(((CheckBox) host.view(R.id.gapBetweenLessons)).isChecked());
        assertTrue(((CheckBox) host.view(R.id.playJalraApp)).isChecked());
        assertEquals(3, ((Spinner) host.view(R.id.lessonList)).getSelectedItemPosition());
        assertEquals("srgm", host.text(R.id.customLesson));
        assertEquals(View.VISIBLE, host.view(R.id.notationLayout).getVisibility());
        assertEquals(View.GONE, host.view(R.id.lessonLayout).getVisibility());
    }

    @Test
    public void aSecondBackPressWithin2sStopsTheServiceAndClosesTheScreen() throws InterruptedException {
        host.activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting past the 2 s window makes the next press count as a first press again, so the
        // toast repeats and the screen stays.
        Thread.sleep(2100);
        ShadowToast.reset();
        host.activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());
        assertNotNull(host.service);
        // This press comes within 2 s of the last. After `idle(0)`, the activity is finishing and
        // `host.service` is null.
        host.activity.onBackPressed();
        host.idle(0);
        assertTrue(host.activity.isFinishing());
        assertNull(host.service);
    }
}
