package com.velvalia.carnatic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs MainActivity in Robolectric and does the host's part that Robolectric leaves out for
 * MainService: it creates the service on the first startService intent and hands each intent to
 * its onStartCommand, hands its binder to bindService, and destroys it on stopService or
 * stopSelf before the main looper runs anything else.
 */
class Host implements ShadowAudioTrack.OnAudioDataWrittenListener {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<MainService> service;
    private int startId;
    final SynchronousQueue<byte[]> writes = new SynchronousQueue<>();
    private final Semaphore held = new Semaphore(0);
    private boolean holding;

    Host() {
        ShadowAudioTrack.addAudioDataListener(this);
        launch();
    }

    /** Takes a new MainActivity to the screen. */
    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        serve();
        controller.start().postCreate(null).resume().visible();
        idle(0);
    }

    /** Takes the screen out of the foreground and destroys it, as leaving the app does. */
    void close() {
        controller.pause().stop().destroy();
        idle(0);
    }

    private void serve() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MainService.class, intent).create();
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, MainService.class), service.get().onBind(intent));
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
    }

    /** Runs the main looper's tasks that fall due in the next ms milliseconds, one at a time. */
    void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; ; t++) {
            serve();
            while (!looper.isIdle()) {
                looper.runOneTask();
                serve();
            }
            if (t == ms) return;
            ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
        }
    }

    /** The play thread waits in each write to the AudioTrack until the test has taken the one before. */
    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        try {
            writes.put(audioData);
            held.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The next write to the AudioTrack, or null when none comes while the main looper idles. */
    byte[] write() throws InterruptedException {
        if (holding) held.release();
        for (int i = 0; i < 300; i++) {
            byte[] data = writes.poll(10, TimeUnit.MILLISECONDS);
            holding = data != null;
            if (holding) return data;
            idle(0);
        }
        return null;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle(0);
    }

    /** Types the notation in the Notation tab, presses PLAY and returns the first write. */
    byte[] playNotation(String notation) throws InterruptedException {
        click(R.id.notationLayoutHeader);
        ((TextView) view(R.id.customLesson)).setText(notation);
        click(R.id.playButton);
        return write();
    }

    MenuItem item(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    void menu(int id) {
        activity.onOptionsItemSelected(item(id));
        idle(0);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The semitones above C4 of the strongest tone in 16-bit stereo PCM, or null for silence. */
    static Integer semitone(byte[] pcm) {
        Integer best = null;
        double bestPower = 1e6;
        for (int n = -24; n <= 36; n++) {
            double hz = 261.63 * Math.pow(2, n / 12.0), re = 0, im = 0;
            for (int i = 0; i < Math.min(8192, pcm.length / 4); i++) {
                double sample = (short) ((pcm[4 * i] & 0xff) | (pcm[4 * i + 1] << 8));
                re += sample * Math.cos(2 * Math.PI * hz * i / 44100);
                im += sample * Math.sin(2 * Math.PI * hz * i / 44100);
            }
            if (re * re + im * im > bestPower) {
                bestPower = re * re + im * im;
                best = n;
            }
        }
        return best;
    }
}
