/*
 * Checks how MainService asks the Jalra app to start with a lesson: the request broadcast carries
 * NUMBER_OF_STATES and STARTING_STATE, no audio is written until the app's start broadcast
 * arrives, and without one the lesson plays alone after a toast. playLesson stores LESSON and
 * PLAY_JALRA before Host creates the activity, then presses PLAY; each test presses PLAY a second
 * time to stop.
 */
package com.velvalia.carnatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.example.jalra.JalraApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JalraTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Host playLesson(int lesson, boolean playJalra) {
        // commit writes the preferences at once, before the new activity reads them.
        app.getSharedPreferences("Carnatic", 0).edit().putInt("LESSON", lesson).putBoolean("PLAY_JALRA", playJalra).commit();
        Host host = new Host();
        host.click(R.id.playButton);
        return host;
    }

    /** The states of each request to the Jalra app so far, waiting a while for the first. */
    private List<String> startRequests() throws InterruptedException {
        List<String> states = new ArrayList<>();
        // Polls for up to about one second in 10 ms steps, stopping as soon as a request is seen.
        for (int i = 0; i < 100 && states.isEmpty(); i++) {
            Thread.sleep(10);
            // The broadcast list is copied so the loop reads a fixed snapshot.
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (MainService.BROADCAST_NOTIFICATION_START_M.equals(intent.getAction())) {
                    // -1 shows an extra that the intent lacks.
                    states.add(intent.getIntExtra("NUMBER_OF_STATES", -1) + "," + intent.getIntExtra("STARTING_STATE", -1));
                }
            }
        }
        return states;
    }

    @Test
    public void aLessonStartsInSyncWithTheJalraApp() throws Exception {
        Host host = playLesson(6, true);
        // Lesson 6 asks with "6,3", while lesson 0 below asks with "1,0".
        assertEquals("[6,3]", startRequests().toString());
        // No audio is written while the service waits for the Jalra app.
        assertNull(host.write());
        // Delivering the Jalra app's start broadcast ends the wait, so the first write follows and
        // no toast appears.
        new JalraApp().onReceive(app, new Intent(MainService.BROADCAST_NOTIFICATION_START_M));
        assertNotNull(host.write());
        assertNull(ShadowToast.getLatestToast());
        host.click(R.id.playButton);
    }

    @Test
    public void withoutAnAnswerTheLessonPlaysAloneAfterAToast() throws Exception {
        Host host = playLesson(0, true);
        assertEquals("[1,0]", startRequests().toString());
        assertNull(host.write());
        // Advancing the clock by 1000 ms lets the wait give up, show the toast and play alone.
        host.idle(1000);
        assertEquals("Jalra App is not running, please start it to play in Sync", ShadowToast.getTextOfLatestToast());
        assertNotNull(host.write());
        host.click(R.id.playButton);
    }

    @Test
    public void theJalraAppIsAskedOnlyWhenTheBoxIsTicked() throws Exception {
        Host host = playLesson(0, false);
        assertNotNull(host.write());
        assertTrue(startRequests().isEmpty());
        ((CheckBox) host.view(R.id.playJalraApp)).setChecked(true);
        assertEquals("[1,0]", startRequests().toString());
        host.click(R.id.playButton);
    }

    @Test
    public void stopWhileWaitingForTheJalraAppReturnsAtOnce() throws Exception {
        Host host = playLesson(0, true);
        // Waits up to about one second for the play thread to switch the button to STOP.
        for (int i = 0; i < 100 && !"STOP".equals(host.text(R.id.playButton)); i++) {
            Thread.sleep(10);
            host.idle(0);
        }
        assertEquals("STOP", host.text(R.id.playButton));
        // without the mend, Stop would wait for good: this ends the wait after 3 s instead
        final MainService service = host.service.get();
        Thread rescue = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    service.bJalraAppPlaying = true;
                } catch (InterruptedException e) {
                }
            }
        });
        rescue.start();
        host.click(R.id.playButton);
        // The rescue thread still running shows the click returned before its 3 s sleep ended.
        assertTrue(rescue.isAlive());
        // Interrupting it stops the later write to bJalraAppPlaying; the empty catch swallows the
        // interrupt.
        rescue.interrupt();
        assertEquals("PLAY", host.text(R.id.playButton));
        assertNull(host.write());
    }
}
