/*
 * Plays lessons and typed notation through MainService and reads each AudioTrack write through
 * Host, checking pitch with semitone and duration by byte length. Also presses the notification's
 * two actions to play, pause and quit.
 */
package com.velvalia.carnatic;

import static com.velvalia.carnatic.Host.semitone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * One count at tempo 140, 37748 bytes; note lengths below are multiples or halves of it.
     */
    private static final int COUNT = MainService.getLength(140);

    @Test
    public void aLessonPlaysItsSwarasAtTheTickedSpeedsThenTheNextLesson() throws Exception {
        // pitch D, Dheerasankarabharanam: s r g m p d n are 2, 4, 6, 7, 9, 11 and 13 semitones above C4
        RuntimeEnvironment.getApplication().getSharedPreferences("Carnatic", 0).edit()
                .putInt("PITCH", 2).putInt("RAGAM", 28).putInt("LESSON", 8).putBoolean("SPEED2", false).commit();
        Host host = new Host();
        host.click(R.id.playButton);
        List<Integer> notes = new ArrayList<>();
        List<String> kalams = new ArrayList<>();
        Spinner lessons = host.view(R.id.lessonList);
        // Lesson 8 plays until the spinner moves on to the next lesson.
        while (lessons.getSelectedItemPosition() == 8) {
            byte[] write = host.write();
            // Runs the main looper so the speed indicator shows the write's kalam.
            host.idle(0);
            // Only the first eight writes are checked for pitch.
            if (notes.size() < 8) notes.add(semitone(write));
            if (!kalams.contains(host.text(R.id.speedIndicator))) kalams.add(host.text(R.id.speedIndicator));
            assertEquals("STOP", host.text(R.id.playButton));
        }
        // "srg,, srg,, gm gm" in 1st speed: each swara four counts, a comma four counts of rest
        assertEquals(Arrays.asList(2, 4, 6, null, 2, 4, 6, null), notes);
        assertEquals(Arrays.asList("Kalam 1.", "Kalam 3."), kalams);
        assertEquals(host.activity.getResources().getStringArray(R.array.lessons)[9], host.text(R.id.lessonValueTextView));
        host.click(R.id.playButton);
        assertEquals("PLAY", host.text(R.id.playButton));
        assertEquals("", host.text(R.id.speedIndicator));
    }

    @Test
    public void aNotationPlaysOnceWithHeldHalfAndOctaveNotes() throws Exception {
        Host host = new Host();
        // "P+," is P at 8, up two octaves by the capital and '+', giving 32 for two counts; "d-"
        // is 9 down an octave, -3; swaras between '*' take half a count; the final x is a rest.
        byte[] write = host.playNotation("s,*rg*P+,d-*s*\nx");
        // pitch C#, Mayamalavagowla: S R1 G3 M1 P D1 N3
        int[][] expected = {{1, 2 * COUNT}, {2, COUNT / 2}, {5, COUNT / 2}, {32, 2 * COUNT}, {-3, COUNT}, {1, COUNT / 2}};
        for (int[] note : expected) {
            assertArrayEquals(note, new int[]{semitone(write), write.length});
            write = host.write();
        }
        assertNull(semitone(write));
        // The notation plays once: nothing is written after the closing rest.
        assertNull(host.write());
        assertEquals("PLAY", host.text(R.id.playButton));
    }

    @Test
    public void theNotificationPlaysPausesAndQuits() throws Exception {
        Host host = new Host();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("Carnatic").getImportance());
        // Notification 1 carries two actions: the first plays or pauses, the second quits.
        Notification.Action[] actions = Shadows.shadowOf(manager).getNotification(1).actions;
        assertEquals(2, actions.length);
        actions[0].actionIntent.send();
        assertTrue(host.write().length > 0);
        host.idle(0);
        assertEquals("STOP", host.text(R.id.playButton));

        Shadows.shadowOf(manager).getNotification(1).actions[0].actionIntent.send();
        host.idle(0);
        assertEquals("PLAY", host.text(R.id.playButton));
        assertNull(host.write());

        // Quitting destroys the service and finishes the activity.
        Shadows.shadowOf(manager).getNotification(1).actions[1].actionIntent.send();
        host.idle(0);
        assertNull(host.service);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void quittingWhileALessonPlaysLeavesNoNotification() throws Exception {
        Host host = new Host();
        assertTrue(host.playNotation("srg").length > 0);
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Shadows.shadowOf(manager).getNotification(1).actions[1].actionIntent.send();
        host.idle(0);
        assertNull(host.service);
        assertNull(host.write());
        // Quitting mid-play leaves no notification posted.
        assertEquals(0, Shadows.shadowOf(manager).size());
    }
}
