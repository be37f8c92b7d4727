/*
 * Runs the lesson player as a bound, sticky foreground service. It reads lesson settings from
 * start intents and broadcasts, turns the chosen lesson text into a string of note characters, and
 * feeds each note's sound bytes from Instrument into one streaming AudioTrack on a worker thread.
 * Control comes in through three broadcast receivers (start, stop, quit) driven by a media-style
 * notification, and through protected setters that a bound client reaches via LocalBinder. While a
 * list lesson plays, the service can ask a companion JALRA app to play along, and the worker waits
 * until that app answers or a one-second timeout releases it. Progress goes back out as broadcasts
 * carrying the action, lesson index and speed.
 */
package com.velvalia.carnatic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;

public class MainService extends Service {

    // JALRA app controlled start/stop
    final static String BROADCAST_NOTIFICATION_START_M = "com.example.jalra.notificationIntentStartM";
    final static String BROADCAST_NOTIFICATION_STOP_M = "com.example.jalra.notificationIntentStopM";
    final static String BROADCAST_NOTIFICATION_UPDATE_M = "com.example.jalra.notificationIntentUpdateM";
    /**
     * Action of the reply broadcast from the JALRA app; jalraAppStart registers
     * jalraStopStartNotification for it the first time it runs.
     */
    final static String BROADCAST_NOTIFICATION_STARTED_M = "com.example.jalra.notifyStartStop";

    /**
     * Actions sent by this service's own notification buttons and caught by its receivers;
     * BROADCAST_START_STOP carries progress out to listeners through notifyActivity.
     */
    final static String BROADCAST_NOTIFICATION_START = "com.example.carnatic.notificationIntentStart";
    final static String BROADCAST_NOTIFICATION_STOP = "com.example.carnatic.notificationIntentStop";
    final static String BROADCAST_NOTIFICATION_QUIT = "com.example.carnatic.quit";
    final static String BROADCAST_START_STOP = "com.example.carnatic.notifyStartStop";

    private Context mContext;

    /**
     * Reused outgoing intents: notifyActivity overwrites the extras of notifyStartStop on every
     * call.
     */
    private Intent notifyStartStop, notifyQuit;
    /**
     * startIntent, stopIntent and quitIntent back the notification's buttons; viewIntent opens
     * MainActivity when the notification body is tapped.
     */
    private Intent startIntent, stopIntent, quitIntent, viewIntent;
    private PendingIntent viewPendingIntent;

    /**
     * True from startPlaying until the worker thread finishes or stopPlaying runs; the worker loop
     * reads it, and setNotification reads it to choose the play or pause button.
     */
    private boolean bPlaying = false;
    private boolean bAllowedToRecord;
    /**
     * bPlayJalraApp decides whether the worker asks the JALRA app to play along and waits for it;
     * bGapBetweenLessons adds sixteen tempo lengths of silence after each lesson.
     */
    private boolean bPlayJalraApp, bGapBetweenLessons;
    /**
     * Which speeds to build for each list lesson, in the order 1, 2, 3. The worker reads them when
     * it builds a lesson, so changes apply from the next lesson.
     */
    private boolean bSpeed1, bSpeed2, bSpeed3;
    private int iPitch, iRagam;
    /**
     * iTempoLength is the byte length of one beat's audio, derived from iTempo by getLength. The
     * worker reads it for every note, so a tempo change is heard on the next note.
     */
    private int iTempo, iTempoLength;
    /**
     * lessonType 0 plays entries from the lessons resource, and 1 plays strCustomLesson.
     * iLessonStart and iLessonEnd select a character range to start with, where equal values mean
     * from iLessonStart to the end. iKalam is the speed being played (1 to 3), or 0 between
     * lessons.
     */
    private int lessonType, iLesson, iLessonStart, iLessonEnd, iKalam, iCount;
    private String strCustomLesson;

    /**
     * Worker thread of the last startPlaying call. It is kept after it ends, so stopPlaying may
     * join a finished thread, which returns at once.
     */
    private Thread musicPlayer;
    /**
     * The single output stream: 44100 Hz, stereo, 16-bit PCM, so one frame is 4 bytes.
     */
    private AudioTrack audioTrackStream = null;

    /**
     * Pattern request for the JALRA app: iStates is sent as NUMBER_OF_STATES and iStyle as
     * STARTING_STATE.
     */
    private int iStyle, iStates = 1;
    private Instrument harmonium;
    /**
     * Latest pitch from the microphone detector, written by the dispatcher thread that
     * pitchDetection starts.
     */
    private float pitchInHz;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets a client bound in the same process call the service's protected setters directly.
     */
    public class LocalBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    /**
     * Makes sure startForeground runs only on the first setNotification call that has a
     * notification manager.
     */
    private boolean bForegroundService = false;
    private NotificationManagerCompat notificationManager = null;
    private NotificationManager mNotificationManager = null;
    /**
     * Created only on Android O and later, where a notification must name a channel. Its id is the
     * app name, which matches the builder in setNotification.
     */
    private NotificationChannel mChannel = null;
    private float volume = 1.0f;
    private int notificationId = 1;

    final static String TAG = "carnatic";
    final static boolean mDebugApp = false;

    /**
     * Registers the three control receivers, builds the Instrument, then creates and starts the
     * AudioTrack so that later writes play at once. The 44100-byte buffer holds 11025 frames, a
     * quarter second of audio.
     */
    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();

        mContext = this;

        // initialize broadcast channels
        notifyStartStop = new Intent(BROADCAST_START_STOP);
        notifyQuit = new Intent(BROADCAST_NOTIFICATION_QUIT);
        startIntent = new Intent(BROADCAST_NOTIFICATION_START);
        stopIntent = new Intent(BROADCAST_NOTIFICATION_STOP);
        quitIntent = new Intent(BROADCAST_NOTIFICATION_QUIT);
        // Registered without a handler, so these receivers run on the service's main thread while
        // the lesson itself plays on the worker thread.
        registerReceiver(receiveStart, new IntentFilter(BROADCAST_NOTIFICATION_START));
        registerReceiver(receiveStop, new IntentFilter(BROADCAST_NOTIFICATION_STOP));
        registerReceiver(receiveQuit, new IntentFilter(BROADCAST_NOTIFICATION_QUIT));

        harmonium = new Instrument(mContext);

        audioTrackStream = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
        audioTrackStream.play();

        createNotificationObjects();

    }

    /**
     * Copies every setting from the extras. A missing int key reads as 0 and a missing boolean as
     * false, so a start broadcast with only some extras resets the others. Only TEMPO is guarded:
     * 0 or less keeps the previous tempo, which also keeps getLength from dividing by zero. A null
     * intent, as a sticky restart delivers, or null extras leave everything unchanged.
     */
    private void readIntent(Intent intent) {

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                iPitch = extras.getInt("PITCH");
                iRagam = extras.getInt("RAGAM");

                int tempo = extras.getInt("TEMPO");
                if (tempo > 0) {
                    iTempo = tempo;
                    iTempoLength = MainService.getLength(iTempo);
                }

                lessonType = extras.getInt("LESSON_TYPE");
                iLesson = extras.getInt("LESSON");
                strCustomLesson = extras.getString("CUSTOM_LESSON");
                iLessonStart = extras.getInt("LESSON_START");
                iLessonEnd = extras.getInt("LESSON_END");
                bSpeed1 = extras.getBoolean("SPEED1");
                bSpeed2 = extras.getBoolean("SPEED2");
                bSpeed3 = extras.getBoolean("SPEED3");
                bGapBetweenLessons = extras.getBoolean("GapBetweenLessons");

                bPlayJalraApp = extras.getBoolean("PLAY_JALRA");

                // VOLUME is a percentage that setVolume applies to the AudioTrack at once.
                int volumePercent = extras.getInt("VOLUME");

                setVolume(volumePercent);
                bAllowedToRecord = extras.getBoolean("RECORD_ALLOWED");
            }
        }
    }

    protected boolean isPlaying() {
        return bPlaying;
    }

    /**
     * Maps 0..99 to a gain of 0.01..1.0; for example, 49 gives 50 / 100 = 0.5. setVolume(float)
     * exists from API 21, and older releases take a separate left and right gain.
     */
    protected void setVolume(int volume) {
        this.volume = ((float) (volume + 1) / 100);

        if (Build.VERSION.SDK_INT >= 21) {
            audioTrackStream.setVolume(this.volume);
        } else {
            audioTrackStream.setStereoVolume(this.volume, this.volume);
        }
    }

    /**
     * An unchanged tempo returns early. Otherwise the method recomputes the byte length and,
     * during playback, restarts the JALRA app so it receives the new TEMPO extra. iTempo must be
     * positive, because getLength divides 60000 by it.
     */
    protected synchronized void setTempo(int iTempo) {

        if (iTempo != this.iTempo) {
            this.iTempo = iTempo;
            this.iTempoLength = MainService.getLength(iTempo);
        } else {
            return;
        }

        if (bPlaying) {
            jalraAppStop();
            jalraAppStart();
        }
    }

    /**
     * The worker looks up each note's sound with the current iPitch, so only the JALRA app needs a
     * restart to follow a change.
     */
    protected synchronized void setPitch(int iPitch) {
        if (iPitch != this.iPitch) {
            this.iPitch = iPitch;
        } else {
            return;
        }

        if (bPlaying) {
            jalraAppStop();
            jalraAppStart();
        }
    }

    /**
     * Only stores the value; the worker passes iRagam to getKeySound on each note, so a change is
     * heard from the next note.
     */
    protected synchronized void setRagam(int iRagam) {
        if (iRagam != this.iRagam) {
            this.iRagam = iRagam;
        }
    }

    protected synchronized void setSpeed1(boolean bSpeed1) {
        this.bSpeed1 = bSpeed1;
    }

    protected synchronized void setSpeed2(boolean bSpeed2) {
        this.bSpeed2 = bSpeed2;
    }

    protected synchronized void setSpeed3(boolean bSpeed3) {
        this.bSpeed3 = bSpeed3;
    }

    protected synchronized void setGapBetweenLessons(boolean bGapBetweenLessons) {
        this.bGapBetweenLessons = bGapBetweenLessons;
    }

    /**
     * During playback, turning this off sends the stop broadcast and also releases the worker's
     * wait loop, whose condition reads bPlayJalraApp. Turning it on sends a new start request and
     * clears bJalraAppPlaying, so the worker pauses at its next note until the app answers or the
     * timeout fires.
     */
    protected synchronized void setPlayJalraApp(boolean bPlayJalraApp) {
        this.bPlayJalraApp = bPlayJalraApp;

        //  check if a lesson is being played
        if (bPlaying) {
            // check to see if the user wants to stop playing JALRA app
            if (!this.bPlayJalraApp) {
                jalraAppStop();
            } else if (this.bPlayJalraApp) {
                jalraAppStart();
            }
        }
    }

    protected int getLesson() {
        return iLesson;
    }

    /**
     * 1, 2 or 3 while the matching speed section plays, and 0 once a lesson ends.
     */
    protected  int getKalam() {
        return iKalam;
    }

    /**
     * Each start applies its extras and refreshes the notification; the first call also puts the
     * service in the foreground. START_STICKY asks the system to recreate the service after it is
     * killed, with a null intent that readIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readIntent(intent);

        setNotification();

        return START_STICKY;
    }

    /**
     * Stops the worker before the track is released, because the worker writes to the track. The
     * JALRA reply receiver is unregistered only if jalraAppStart registered it, since
     * unregistering an unknown receiver throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPlaying();
        unregisterReceiver(receiveStart);
        unregisterReceiver(receiveStop);
        unregisterReceiver(receiveQuit);
        if (bJalraStartStopNotification) {
            unregisterReceiver(jalraStopStartNotification);
        }

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        if (audioTrackStream != null) {
            audioTrackStream.stop();
            audioTrackStream.release();
            audioTrackStream = null;
        }

        bForegroundService = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Builds the objects that setNotification reuses: the pending intent that opens MainActivity,
     * and the notification managers. On releases before O, mNotificationManager stays null and
     * only the compat manager is set.
     */
    protected void createNotificationObjects() {

        viewIntent = new Intent(mContext, MainActivity.class);
        viewIntent.putExtra("android.intent.extra.EVENT_ID", 1);
        viewPendingIntent = PendingIntent.getActivity(mContext, 0, viewIntent, 0);

        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(mContext);
        }

        if (mNotificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                String id = getString(R.string.app_name);
                String description = getString(R.string.app_name);
                String name = getString(R.string.app_name);
                mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription(description);
                // Low importance and no sound keep the ongoing notification quiet when it is
                // reposted on each start and stop.
                mChannel.setSound(null, null);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Rebuilds the whole notification each time. While bPlaying is true it shows the pause button,
     * which sends stop; otherwise it shows the play button, which sends start. Receivers and
     * startPlaying call it on the main thread, and the worker calls it when playback ends.
     */
    protected void setNotification() {

        // All three pending intents share request code 0, but each wraps a different action, so
        // they stay distinct.
        PendingIntent quitIntentPending = PendingIntent.getBroadcast(mContext, 0, quitIntent, 0);
        NotificationCompat.Action closeAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_action_close, "Quit", quitIntentPending)
                .build();

        PendingIntent startStopIntent;
        NotificationCompat.Action playPause;
        if (bPlaying) {
            startStopIntent = PendingIntent.getBroadcast( mContext, 0, stopIntent, 0);
            playPause =  new NotificationCompat.Action.Builder(R.drawable.ic_pause, getString(R.string.app_name), startStopIntent).build();
        } else {
            startStopIntent = PendingIntent.getBroadcast( mContext, 0, startIntent, 0);
            playPause =  new NotificationCompat.Action.Builder(R.drawable.ic_play, getString(R.string.app_name), startStopIntent).build();
        }

        NotificationCompat.Builder mBuilder;
        // The channel id must equal the one created in createNotificationObjects; both are the app
        // name string.
        mBuilder = new NotificationCompat.Builder(mContext, getString(R.string.app_name));

        // The compact view shows actions 0 and 1, which are the play/pause and quit buttons in the
        // order they are added below.
        mBuilder
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(viewPendingIntent)
                .setShowWhen(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(playPause)
                .addAction(closeAction)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1));

        if (notificationManager != null) {
            Notification mNotification = mBuilder.build();
            notificationManager.notify(notificationId, mBuilder.build());

            // notify and startForeground use the same id, so both refer to one notification.
            if (!bForegroundService) {
                bForegroundService = true;
                startForeground(notificationId, mNotification);
            }
        }
    }

    /**
     * The notification's start button sends no extras, so readIntent keeps the last settings. A
     * start broadcast with extras replaces them before startPlaying restarts the worker.
     */
    private BroadcastReceiver receiveStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            readIntent(intent);
            startPlaying();
        }
    };

    /**
     * Stops the worker and swaps the notification button back to play.
     */
    private BroadcastReceiver receiveStop = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlaying();
            setNotification();
        }
    };

    /**
     * Leaves the foreground and removes the notification, asks the service to stop, and announces
     * the quit with notifyQuit.
     */
    private BroadcastReceiver receiveQuit = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("quitClick", "Received Quit");

            stopForeground(true);
            stopSelf();
            sendBroadcast(notifyQuit);
        }
    };

    /**
     * The order matters. Flushing and stopping the track first makes the worker's play-state check
     * fail at its next note, so it leaves its loops. The interrupt ends the JALRA wait loop. join
     * then waits for the thread to end, and only after that does play() ready the track for the
     * next session. The calling thread blocks until the worker exits.
     */
    private void stopPlaying() {
        if (musicPlayer != null) {
            audioTrackStream.flush();
            audioTrackStream.stop();

            musicPlayer.interrupt();
            // An interrupt while joining is swallowed, and the track is restarted anyway.
            try {
                musicPlayer.join();
            } catch (InterruptedException e) {
            }

            audioTrackStream.play();
        }

        bPlaying = false;
    }

    /**
     * Always stops any earlier worker first, so only one worker writes to the track. The new
     * worker walks the lessons from iLesson to the end of the list, builds one string per lesson
     * and plays it note by note; a custom lesson plays only once.
     */
    private void startPlaying() {

        stopPlaying();

        bPlaying = true;

        // Parallel resources: lessonCount[n] is the count for lessons[n]. It picks the JALRA
        // pattern and sizes the repeats.
        final String[] lessonList = getResources().getStringArray(R.array.lessons);
        final int[] lessonCount = getResources().getIntArray(R.array.lessonCount);

        // A negative index becomes 0. An index past the list makes the worker loop end at once and
        // report STOP.
        if (iLesson < 0) {
            iLesson = 0;
        }

        musicPlayer = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reused for each lesson and cleared at the top of the loop.
                StringBuilder lessonToPlay = new StringBuilder();

                while ((bPlaying) && (iLesson < lessonList.length)) {

                    lessonToPlay.delete(0, lessonToPlay.length());

                    // Offsets in lessonToPlay where speeds 1, 2 and 3 begin. The value -1 means
                    // that speed was not built, so the note loop never matches it.
                    int k1i, k2i, k3i;
                    k1i = -1; k2i = -1; k3i = -1;

                    // lesson type 0: lesson from the list, 1: custom lesson
                    if (lessonType == 0) {

                        // select the JALRA app pattern from the lesson's count
                        if (lessonCount[iLesson] == 56) {
                            // For a 56-count lesson, a comma anywhere in the raw text picks
                            // starting state 5 instead of 0; for a 40-count lesson it picks 3
                            // instead of 1. The other listed counts map to fixed states, and any
                            // unlisted count asks for a single-state pattern.
                            int comma = lessonList[iLesson].indexOf(',');

                            if (comma == -1) {
                                jalraAppStart(6, 0);
                            } else {
                                jalraAppStart(6, 5);
                            }

                        } else if (lessonCount[iLesson] == 40) {
                            int comma = lessonList[iLesson].indexOf(',');

                            if (comma == -1) {
                                jalraAppStart(6, 1);
                            } else {
                                jalraAppStart(6, 3);
                            }

                        } else if (lessonCount[iLesson] == 24) {
                            jalraAppStart(6, 2);

                        } else if (lessonCount[iLesson] == 28) {
                            jalraAppStart(6, 4);

                        } else if (lessonCount[iLesson] == 16) {
                            jalraAppStart(6, 6);

                        } else {
                            jalraAppStart(1, 0);
                        }

                        // Whitespace is removed so that each character of tempLesson is one note
                        // or marker.
                        String tempLesson = lessonList[iLesson].replaceAll("\\n", "").replaceAll("\\s+","");
                        // The selection is first clamped against the raw text, whitespace
                        // included, since the whitespace shift below is measured in that text.
                        iLessonStart = clamp(iLessonStart, 0, lessonList[iLesson].length());
                        iLessonEnd = clamp(iLessonEnd, iLessonStart, lessonList[iLesson].length());
                        // The raw text before the selection, or the whole lesson when the
                        // selection starts at its end.
                        String tempLessonStart = "";
                        if (lessonList[iLesson].length() > iLessonStart) {
                            tempLessonStart = lessonList[iLesson].substring(0, iLessonStart);
                        } else {
                            tempLessonStart = lessonList[iLesson];
                        }
                        String strippedLessonStart = tempLessonStart.replaceAll("\\n", "").replaceAll("\\s+", "");

                        // shift the selection by the whitespace removed before it
                        iLessonStart = iLessonStart - (tempLessonStart.length() - strippedLessonStart.length());
                        // Example: raw "sr gm" with start 3 at 'g'. The prefix "sr " loses 1
                        // character, so start becomes 2, which is 'g' in "srgm". End shifts by the
                        // same amount, then both are clamped to the stripped length.
                        iLessonEnd = iLessonEnd - (tempLessonStart.length() - strippedLessonStart.length());
                        iLessonStart = clamp(iLessonStart, 0, tempLesson.length());
                        iLessonEnd = clamp(iLessonEnd, iLessonStart, tempLesson.length());

                        // Speed 1 gives each note three trailing commas and speed 2 gives it one,
                        // so a note takes 4 or 2 characters. A selection offset n therefore maps
                        // to 4n or 2n.
                        StringBuilder k1Lesson = new StringBuilder();
                        StringBuilder k2Lesson = new StringBuilder();

                        for (int i = 0; i < tempLesson.length(); i++) {

                            // speed 1
                            if (bSpeed1) {
                                k1Lesson.append(tempLesson.charAt(i));
                                k1Lesson.append(",,,");
                            }

                            // speed 2
                            if (bSpeed2) {
                                k2Lesson.append(tempLesson.charAt(i));
                                k2Lesson.append(",");
                            }
                        }

                        // An empty selection (start equal to end) plays from the start to the end,
                        // or the whole block when start is at the end; otherwise only the selected
                        // slice plays.
                        if (bSpeed1) {
                            k1i = lessonToPlay.length();
                            if (iLessonStart == iLessonEnd) {
                                if (iLessonStart >= tempLesson.length()) {
                                    lessonToPlay.append(k1Lesson);
                                } else {
                                    lessonToPlay.append(k1Lesson.substring(iLessonStart*4));
                                }
                            } else {
                                lessonToPlay.append(k1Lesson.substring(iLessonStart*4, iLessonEnd*4));
                            }
                            // The selection applies only to the first speed built; the later
                            // speeds play from their beginning.
                            iLessonStart = 0; iLessonEnd = 0;

                            // Finds the smallest i for which length times i divides by the
                            // lesson's count, then appends i - 1 more full copies. Example with 14
                            // notes and a count of 16: speed 1 has 56 characters, 56 % 16 = 8 and
                            // 112 % 16 = 0, so i = 2 and one copy follows. Speed 2 (28 characters)
                            // needs i = 4 and speed 3 (14) needs i = 8, so each ends on 112
                            // characters. Counts must be nonzero.
                            int i = 1;
                            while (!(((k1Lesson.length() * i) % lessonCount[iLesson]) == 0)) {
                                i++;
                            }
                            for (int j = 1; j < i; j++) {
                                lessonToPlay.append(k1Lesson);
                            }
                        }
                        // Same steps as speed 1, at two characters per note.
                        if (bSpeed2) {
                            k2i = lessonToPlay.length();
                            if (iLessonStart == iLessonEnd) {
                                if (iLessonStart >= tempLesson.length()) {
                                    lessonToPlay.append(k2Lesson);
                                } else {
                                    lessonToPlay.append(k2Lesson.substring(iLessonStart*2));
                                }
                            } else {
                                lessonToPlay.append(k2Lesson.substring(iLessonStart*2, iLessonEnd*2));
                            }
                            iLessonStart = 0; iLessonEnd = 0;

                            int i = 1;
                            while (!(((k2Lesson.length() * i) % lessonCount[iLesson]) == 0)) {
                                i++;
                            }
                            for (int j = 1; j < i; j++) {
                                lessonToPlay.append(k2Lesson);
                            }
                        }
                        // Speed 3 uses the stripped lesson as it is, one character per note.
                        if (bSpeed3) {
                            k3i = lessonToPlay.length();
                            if (iLessonStart == iLessonEnd) {
                                if (iLessonStart >= tempLesson.length()) {
                                    lessonToPlay.append(tempLesson);
                                } else {
                                    lessonToPlay.append(tempLesson.substring(iLessonStart));
                                }
                            } else {
                                lessonToPlay.append(tempLesson.substring(iLessonStart, iLessonEnd));
                            }
                            iLessonStart = 0; iLessonEnd = 0;

                            int i = 1;
                            while (!(((tempLesson.length() * i) % lessonCount[iLesson]) == 0)) {
                                i++;
                            }
                            for (int j = 1; j < i; j++) {
                                lessonToPlay.append(tempLesson);
                            }
                        }

                    } else if (lessonType == 1) {
                        // Custom lessons send no JALRA request and report START before the lesson
                        // is built. iKalam stays 0 for them, because k1i, k2i and k3i remain -1.
                        notifyActivity("START");

                        // A null custom lesson plays as empty: the note loop runs zero times and
                        // the worker stops.
                        String customLesson = (strCustomLesson != null) ? strCustomLesson : "";
                        iLessonStart = clamp(iLessonStart, 0, customLesson.length());
                        iLessonEnd = clamp(iLessonEnd, iLessonStart, customLesson.length());

                        // Same selection rule as list lessons, but whitespace is stripped after
                        // slicing, so the offsets count raw characters.
                        if (iLessonEnd == iLessonStart) {
                            if (iLessonStart >= customLesson.length()) {
                                lessonToPlay.append(customLesson.replaceAll("\\s+",""));
                            } else {
                                lessonToPlay.append(customLesson.substring(iLessonStart).replaceAll("\\s+",""));
                            }
                        } else {
                            lessonToPlay.append(customLesson.substring(iLessonStart, iLessonEnd).replaceAll("\\s+",""));
                        }
                    }

                    // bHalf is toggled by each '*' and halves note lengths until the next '*'. iS
                    // marks a '+' or '-' right after a note; it is passed to getKeySound and the
                    // modifier character is then skipped.
                    boolean bHalf = false;
                    int iS = 0;
                    int comma;
                    int i = 0;
                    while (i < lessonToPlay.length()) {
                        comma = 0;
                        iS = 0;
                        if (lessonToPlay.charAt(i) == '*') {
                            bHalf = !bHalf;
                        } else {

                            // Reaching the first note of a speed block updates iKalam and tells
                            // listeners which speed started.
                            if (i == k1i) {
                                iKalam = 1;
                                notifyActivity("START");
                            } else if (i == k2i) {
                                iKalam = 2;
                                notifyActivity("START");
                            } else if (i == k3i) {
                                iKalam = 3;
                                notifyActivity("START");
                            }

                            // Length for a note with no trailing commas: one tempo length, or half
                            // of it inside a '*' section.
                            int s = iTempoLength;
                            if (bHalf) {
                                s = s / 2;
                            }

                            char c = lessonToPlay.charAt(i);
                            comma = i + 1;
                            // A note at the end of the string has no modifier.
                            if (comma < lessonToPlay.length()) {
                                if (lessonToPlay.charAt(comma) == '+') {
                                    iS = 1;
                                } else if (lessonToPlay.charAt(comma) == '-') {
                                    iS = -1;
                                } else {
                                    iS = 0;
                                }
                            } else {
                                iS = 0;
                            }

                            byte[] pauseSilence;
                            byte[] play = harmonium.getKeySound(iPitch, iRagam, c, iS);

                            // From here on, iS is the number of modifier characters to skip: 1 for
                            // '+' or '-', otherwise 0.
                            iS = (iS != 0) ? 1 : 0;

                            // Counts the commas after the note and its modifier; each comma holds
                            // the note for one more tempo length.
                            int j = 0;
                            while (((comma + iS + j) < lessonToPlay.length()) && (lessonToPlay.charAt(comma + iS + j) == ',')) {
                                j++;
                            }

                            if (j > 0) {
                                int k;
                                // Example: a tempo length of 88200 and ",,," give j = 3 and k =
                                // 88200 + 3 × 88200 = 352800 bytes.
                                k = iTempoLength + (iTempoLength * j);
                                if (bHalf) {
                                    k = iTempoLength / 2 + (iTempoLength / 2 * j);
                                }

                                // A note sound longer than k is cut to k bytes. A shorter one
                                // plays whole and is padded up to k with zero bytes, which are
                                // silence in 16-bit PCM.
                                if (k < play.length) {
                                    s = k;
                                    pauseSilence = null;
                                } else {
                                    s = play.length;
                                    pauseSilence = new byte[k - play.length];
                                    for (k = 0; k < pauseSilence.length; k++) {
                                        pauseSilence[k] = 0;
                                    }
                                }

                                // Skips the commas; the i++ below then moves past the note.
                                i = i + j;
                            } else {
                                pauseSilence = null;
                            }

                            // wait for the JALRA app when it is meant to play along, until stopPlaying interrupts
                            while (lessonType == 0 && bPlayJalraApp && !bJalraAppPlaying && !Thread.currentThread().isInterrupted()) ;

                            // The wait above spins until the JALRA app answers, the one-second
                            // timeout sets bJalraAppPlaying, bPlayJalraApp is cleared, or
                            // stopPlaying interrupts. Once stopPlaying has stopped the track, this
                            // check fails and the break leaves only the note loop; the same check
                            // after the note loop then leaves the lesson loop.
                            if ((audioTrackStream == null) || (audioTrackStream.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)) {
                                // this shouldn't happen - but just because
                                Log.d("play thread", "iLesson = " + iLesson);
                                break;
                            }

                            // In stream mode, write blocks until the track accepts the bytes, so
                            // the audio sets the pace of this loop.
                            audioTrackStream.write(play, 0, s);
                            if (pauseSilence != null) {
                                audioTrackStream.write(pauseSilence, 0, pauseSilence.length);
                            }

                            // Thread.interrupted clears the flag, so bPlaying is cleared as well
                            // to end the lesson loop.
                            if (Thread.interrupted()) {
                                bPlaying = false;
                                break;
                            }
                        }

                        i++;
                        // Skips the '+' or '-' that was read together with the note.
                        i = i + iS;
                    }

                    // A custom lesson plays only once; list lessons continue with the next index.
                    if (lessonType == 1) {
                        bPlaying = false;
                    }
                    iKalam = 0;

                    // The first lesson used up the selection, so later lessons play whole.
                    iLessonStart = 0;
                    iLessonEnd = 0;

                    if ((audioTrackStream == null) || (audioTrackStream.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)) {
                        // this shouldn't happen - but just because
                        Log.d("play thread", "iLesson = " + iLesson);
                        break;
                    }

                    // Writes sixteen buffers of one tempo length; at tempo 60 that is 16 × 88200
                    // bytes, or 8 seconds.
                    if (bGapBetweenLessons) {
                        byte[] silenceFor2Counts = new byte[iTempoLength];
                        for (i = 0; i < silenceFor2Counts.length; i++) {
                            silenceFor2Counts[i] = 0;
                        }

                        for (int j = 0; j < 16; j++) {
                            audioTrackStream.write(silenceFor2Counts, 0, silenceFor2Counts.length);
                        }
                    }

                    // increment the lesson index
                    iLesson++;
                }

                // Reached on every exit from the loop. It reports STOP and resets the notification
                // to the play button from this worker thread.
                bPlaying = false;

                notifyActivity("STOP");
                setNotification();
            }
        });
        musicPlayer.start();

        // The notification shows the pause button as soon as the worker starts, because bPlaying
        // is already true.
        setNotification();
    }

    /**
     * Bounds value to [min, max]. When min is greater than max the result is min, since Math.max
     * is applied last.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Converts a tempo in beats per minute into a byte count for the track: 22050 × 4 = 88200
     * bytes (half a second of stereo 16-bit audio at 44100 Hz) per 1000 ms, times the whole
     * milliseconds in one beat. The result is aligned to a multiple of 4 bytes, one frame.
     */
    protected static int getLength(int iTempo) {
        int s = 22050 * 4;
        // Integer division: tempo 70 gives 857 ms, and the fraction is dropped.
        int millisecondsPerBeat = 60000 / iTempo;
        // Widening to long keeps the product from overflowing int at slow tempos; tempo 1 gives
        // 88200 × 60000 = 5,292,000,000.
        long temp = (long) s * (int) Math.floor(millisecondsPerBeat);

        // Dividing by 1000 already truncates: tempo 70 gives 75,587,400 / 1000 = 75587.
        int iTempoLength = Math.round((temp / 1000));
        // align the length to whole stereo 16-bit frames
        if (!((iTempoLength % 4) == 0)) {
            // A remainder of 3 adds 1 and a remainder of 2 adds 2, reaching the next multiple of
            // 4; 75587 becomes 75588.
            if ((((iTempoLength + 1) % 4) == 0)) {
                iTempoLength = iTempoLength + 1;
            } else if ((((iTempoLength + 2) % 4) == 0)) {
                iTempoLength = iTempoLength + 2;
            }

            // A remainder of 1 is not caught above and is brought down by 1, so 75585 becomes
            // 75584. After either addition above, this test is false, because the value is already
            // a multiple of 4.
            if ((((iTempoLength + 3) % 4) == 0)) {
                iTempoLength = iTempoLength - 1;
            }
        }

        return iTempoLength;
    }

    /**
     * Created together with the service on its main thread, so the timeout runnable runs there
     * even when the worker calls jalraAppStart.
     */
    private Handler jalraAppNotRunningHandler = new Handler();

    /**
     * Fires one second after a start request. If no START reply has arrived, it releases the
     * worker's wait by setting bJalraAppPlaying and tells listeners that the JALRA app is not
     * running.
     */
    private Runnable jalraAppNotRunning = new Runnable() {
        @Override
        public void run() {
            if (!bJalraAppPlaying) {
                synchronized (jalraAppPlayingLock) {
                    bJalraAppPlaying = true;
                }
                notifyActivity("JALRA_NOT_RUNNING");
            }
        }
    };

    /**
     * True once jalraStopStartNotification is registered. It limits the receiver to one
     * registration and tells onDestroy whether to unregister it.
     */
    boolean bJalraStartStopNotification = false;

    /**
     * Volatile so that the worker's spin loop sees writes made on the main thread. It is false
     * after each start request until a reply or the timeout arrives.
     */
    volatile boolean bJalraAppPlaying = false;
    Object jalraAppPlayingLock = new Object();

    /**
     * Only a START from the MRIDANGAM instrument counts as the reply; STOP and RESET are accepted
     * and ignored.
     */
    private BroadcastReceiver jalraStopStartNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            String action = extras.getString("ACTION");
            String instrument = extras.getString("INSTRUMENT");

            if ("MRIDANGAM".equals(instrument) ) {
                if ("START".equals(action) ) {
                    synchronized (jalraAppPlayingLock) {
                        bJalraAppPlaying = true;
                    }
                } else if ("STOP".equals(action)) {
                } else if ("RESET".equals(action)) {

                }
            }
        }
    };

    /**
     * Reuses one intent, so each call overwrites ACTION, LESSON and KALAM before sending. The
     * worker thread calls it with values it is updating itself.
     */
    private void notifyActivity(String action) {
        if (notifyStartStop != null) {
            Log.d("notifyActivity", "iLesson = " + iLesson);
            notifyStartStop.putExtra("ACTION", action);
            notifyStartStop.putExtra("LESSON", iLesson);
            notifyStartStop.putExtra("KALAM", iKalam);
            sendBroadcast(notifyStartStop);
        }
    }

    /**
     * When recording is allowed, reads the default microphone at 22050 Hz in 1024-sample buffers
     * with no overlap. It runs FFT_YIN pitch estimation on each buffer and keeps only the latest
     * result in pitchInHz. The dispatcher runs on its own thread.
     */
    private void pitchDetection() {
        if (bAllowedToRecord) {
            final AudioDispatcher dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(22050, 1024, 0);
            PitchDetectionHandler pdh = new PitchDetectionHandler() {
                @Override
                public void handlePitch(PitchDetectionResult result, AudioEvent e) {
                    pitchInHz = result.getPitch();
                }
            };
            AudioProcessor p = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN, 22050, 1024, pdh);
            dispatcher.addAudioProcessor(p);

            Thread pitchDetectionThread = new Thread(dispatcher, "Audio Dispatcher");
            pitchDetectionThread.start();
        }
    }

    /**
     * Stores the pattern so that later restarts by setTempo, setPitch and setPlayJalraApp send the
     * same one.
     */
    private void jalraAppStart(int numberOfStates, int startingState) {
        iStates = numberOfStates;
        iStyle = startingState;
        jalraAppStart();
    }

    // asks the JALRA app to play the current lesson's pattern, and goes on alone if it doesn't answer
    private void jalraAppStart() {
        // Does nothing unless bPlayJalraApp is set. It clears bJalraAppPlaying first so the worker
        // waits at its next note, registers the reply receiver once, sends the pattern, tempo and
        // pitch, and arms the one-second timeout.
        if (bPlayJalraApp) {
            synchronized (jalraAppPlayingLock) {
                bJalraAppPlaying = false;
            }
            if (!bJalraStartStopNotification) {
                registerReceiver(jalraStopStartNotification, new IntentFilter(BROADCAST_NOTIFICATION_STARTED_M));
                bJalraStartStopNotification = true;
            }
            Intent intent = new Intent(BROADCAST_NOTIFICATION_START_M);
            intent.putExtra("NUMBER_OF_STATES", iStates);
            intent.putExtra("STARTING_STATE", iStyle);
            intent.putExtra("TEMPO", iTempo);
            intent.putExtra("PITCH", iPitch);
            sendBroadcast(intent);
            jalraAppNotRunningHandler.postDelayed(jalraAppNotRunning, 1000);
        }
    }

    /**
     * Sent whether or not bPlayJalraApp is set. Removing the pending timeout keeps an old one from
     * releasing a later wait or reporting JALRA_NOT_RUNNING.
     */
    private void jalraAppStop() {
        sendBroadcast(new Intent(BROADCAST_NOTIFICATION_STOP_M));
        jalraAppNotRunningHandler.removeCallbacks(jalraAppNotRunning);
    }

    // maps a frequency in Hz to its note name
    private String processPitch(float pitchInHz) {

        // Each band starts at one note's frequency and runs up to the next note's, so a value is
        // named by the note at or below it. 440 gives "A4", and 270 gives "C4" although 277.18
        // (C#4) is nearer. Sharps come back as a sharp/flat pair padded with non-breaking spaces.
        double pitch = (double) pitchInHz;

        // valid pitches
        if ( ((pitch) >= 16.35) && ((pitch) < 17.32)) {
            return "C0";
        } else if ( ((pitch) >= 17.32) && ((pitch) < 18.35)) {
            return "\u00a0C#0/Db0\u00a0";
        } else if ( ((pitch) >= 18.35) && ((pitch) < 19.45)) {
            return "D0";
        } else if ( ((pitch) >= 19.45) && ((pitch) < 20.6)) {
            return "\u00a0D#0/Eb0\u00a0";
        } else if ( ((pitch) >= 20.6) && ((pitch) < 21.83)) {
            return "E0";
        } else if ( ((pitch) >= 21.83) && ((pitch) < 23.12)) {
            return "F0";
        } else if ( ((pitch) >= 23.12) && ((pitch) < 24.5)) {
            return "\u00a0F#0/Gb0\u00a0";
        } else if ( ((pitch) >= 24.5) && ((pitch) < 25.96)) {
            return "G0";
        } else if ( ((pitch) >= 25.96) && ((pitch) < 27.5)) {
            return "\u00a0G#0/Ab0\u00a0";
        } else if ( ((pitch) >= 27.5) && ((pitch) < 29.14)) {
            return "A0";
        } else if ( ((pitch) >= 29.14) && ((pitch) < 30.87)) {
            return "\u00a0A#0/Bb0\u00a0";
        } else if ( ((pitch) >= 30.87) && ((pitch) < 32.7)) {
            return "B0";
        } else if ( ((pitch) >= 32.7) && ((pitch) < 34.65)) {
            return "C1";
        } else if ( ((pitch) >= 34.65) && ((pitch) < 36.71)) {
            return "\u00a0C#1/Db1\u00a0";
        } else if ( ((pitch) >= 36.71) && ((pitch) < 38.89)) {
            return "D1";
        } else if ( ((pitch) >= 38.89) && ((pitch) < 41.2)) {
            return "\u00a0D#1/Eb1\u00a0";
        } else if ( ((pitch) >= 41.2) && ((pitch) < 43.65)) {
            return "E1";
        } else if ( ((pitch) >= 43.65) && ((pitch) < 46.25)) {
            return "F1";
        } else if ( ((pitch) >= 46.25) && ((pitch) < 49)) {
            return "\u00a0F#1/Gb1\u00a0";
        } else if ( ((pitch) >= 49) && ((pitch) < 51.91)) {
            return "G1";
        } else if ( ((pitch) >= 51.91) && ((pitch) < 55)) {
            return "\u00a0G#1/Ab1\u00a0";
        } else if ( ((pitch) >= 55) && ((pitch) < 58.27)) {
            return "A1";
        } else if ( ((pitch) >= 58.27) && ((pitch) < 61.74)) {
            return "\u00a0A#1/Bb1\u00a0";
        } else if ( ((pitch) >= 61.74) && ((pitch) < 65.41)) {
            return "B1";
        } else if ( ((pitch) >= 65.41) && ((pitch) < 69.3)) {
            return "C2";
        } else if ( ((pitch) >= 69.3) && ((pitch) < 73.42)) {
            return "\u00a0C#2/Db2\u00a0";
        } else if ( ((pitch) >= 73.42) && ((pitch) < 77.78)) {
            return "D2";
        } else if ( ((pitch) >= 77.78) && ((pitch) < 82.41)) {
            return "\u00a0D#2/Eb2\u00a0";
        } else if ( ((pitch) >= 82.41) && ((pitch) < 87.31)) {
            return "E2";
        } else if ( ((pitch) >= 87.31) && ((pitch) < 92.5)) {
            return "F2";
        } else if ( ((pitch) >= 92.5) && ((pitch) < 98)) {
            return "\u00a0F#2/Gb2\u00a0";
        } else if ( ((pitch) >= 98) && ((pitch) < 103.83)) {
            return "G2";
        } else if ( ((pitch) >= 103.83) && ((pitch) < 110)) {
            return "\u00a0G#2/Ab2\u00a0";
        } else if ( ((pitch) >= 110) && ((pitch) < 116.54)) {
            return "A2";
        } else if ( ((pitch) >= 116.54) && ((pitch) < 123.47)) {
            return "\u00a0A#2/Bb2\u00a0";
        } else if ( ((pitch) >= 123.47) && ((pitch) < 130.81)) {
            return "B2";
        } else if ( ((pitch) >= 130.81) && ((pitch) < 138.59)) {
            return "C3";
        } else if ( ((pitch) >= 138.59) && ((pitch) < 146.83)) {
            return "\u00a0C#3/Db3\u00a0";
        } else if ( ((pitch) >= 146.83) && ((pitch) < 155.56)) {
            return "D3";
        } else if ( ((pitch) >= 155.56) && ((pitch) < 164.81)) {
            return "\u00a0D#3/Eb3\u00a0";
        } else if ( ((pitch) >= 164.81) && ((pitch) < 174.61)) {
            return "E3";
        } else if ( ((pitch) >= 174.61) && ((pitch) < 185)) {
            return "F3";
        } else if ( ((pitch) >= 185) && ((pitch) < 196)) {
            return "\u00a0F#3/Gb3\u00a0";
        } else if ( ((pitch) >= 196) && ((pitch) < 207.65)) {
            return "G3";
        } else if ( ((pitch) >= 207.65) && ((pitch) < 220)) {
            return "\u00a0G#3/Ab3\u00a0";
        } else if ( ((pitch) >= 220) && ((pitch) < 233.08)) {
            return "A3";
        } else if ( ((pitch) >= 233.08) && ((pitch) < 246.94)) {
            return "\u00a0A#3/Bb3\u00a0";
        } else if ( ((pitch) >= 246.94) && ((pitch) < 261.63)) {
            return "B3";
        } else if ( ((pitch) >= 261.63) && ((pitch) < 277.18)) {
            return "C4";
        } else if ( ((pitch) >= 277.18) && ((pitch) < 293.66)) {
            return "\u00a0C#4/Db4\u00a0";
        } else if ( ((pitch) >= 293.66) && ((pitch) < 311.13)) {
            return "D4";
        } else if ( ((pitch) >= 311.13) && ((pitch) < 329.63)) {
            return "\u00a0D#4/Eb4\u00a0";
        } else if ( ((pitch) >= 329.63) && ((pitch) < 349.23)) {
            return "E4";
        } else if ( ((pitch) >= 349.23) && ((pitch) < 369.99)) {
            return "F4";
        } else if ( ((pitch) >= 369.99) && ((pitch) < 392)) {
            return "\u00a0F#4/Gb4\u00a0";
        } else if ( ((pitch) >= 392) && ((pitch) < 415.3)) {
            return "G4";
        } else if ( ((pitch) >= 415.3) && ((pitch) < 440)) {
            return "\u00a0G#4/Ab4\u00a0";
        } else if ( ((pitch) >= 440) && ((pitch) < 466.16)) {
            return "A4";
        } else if ( ((pitch) >= 466.16) && ((pitch) < 493.88)) {
            return "\u00a0A#4/Bb4\u00a0";
        } else if ( ((pitch) >= 493.88) && ((pitch) < 523.25)) {
            return "B4";
        } else if ( ((pitch) >= 523.25) && ((pitch) < 554.37)) {
            return "C5";
        } else if ( ((pitch) >= 554.37) && ((pitch) < 587.33)) {
            return "\u00a0C#5/Db5\u00a0";
        } else if ( ((pitch) >= 587.33) && ((pitch) < 622.25)) {
            return "D5";
        } else if ( ((pitch) >= 622.25) && ((pitch) < 659.25)) {
            return "\u00a0D#5/Eb5\u00a0";
        } else if ( ((pitch) >= 659.25) && ((pitch) < 698.46)) {
            return "E5";
        } else if ( ((pitch) >= 698.46) && ((pitch) < 739.99)) {
            return "F5";
        } else if ( ((pitch) >= 739.99) && ((pitch) < 783.99)) {
            return "\u00a0F#5/Gb5\u00a0";
        } else if ( ((pitch) >= 783.99) && ((pitch) < 830.61)) {
            return "G5";
        } else if ( ((pitch) >= 830.61) && ((pitch) < 880)) {
            return "\u00a0G#5/Ab5\u00a0";
        } else if ( ((pitch) >= 880) && ((pitch) < 932.33)) {
            return "A5";
        } else if ( ((pitch) >= 932.33) && ((pitch) < 987.77)) {
            return "\u00a0A#5/Bb5\u00a0";
        } else if ( ((pitch) >= 987.77) && ((pitch) < 1046.5)) {
            return "B5";
        } else if ( ((pitch) >= 1046.5) && ((pitch) < 1108.73)) {
            return "C6";
        } else if ( ((pitch) >= 1108.73) && ((pitch) < 1174.66)) {
            return "\u00a0C#6/Db6\u00a0";
        } else if ( ((pitch) >= 1174.66) && ((pitch) < 1244.51)) {
            return "D6";
        } else if ( ((pitch) >= 1244.51) && ((pitch) < 1318.51)) {
            return "\u00a0D#6/Eb6\u00a0";
        } else if ( ((pitch) >= 1318.51) && ((pitch) < 1396.91)) {
            return "E6";
        } else if ( ((pitch) >= 1396.91) && ((pitch) < 1479.98)) {
            return "F6";
        } else if ( ((pitch) >= 1479.98) && ((pitch) < 1567.98)) {
            return "\u00a0F#6/Gb6\u00a0";
        } else if ( ((pitch) >= 1567.98) && ((pitch) < 1661.22)) {
            return "G6";
        } else if ( ((pitch) >= 1661.22) && ((pitch) < 1760)) {
            return "\u00a0G#6/Ab6\u00a0";
        } else if ( ((pitch) >= 1760) && ((pitch) < 1864.66)) {
            return "A6";
        } else if ( ((pitch) >= 1864.66) && ((pitch) < 1975.53)) {
            return "\u00a0A#6/Bb6\u00a0";
        } else if ( ((pitch) >= 1975.53) && ((pitch) < 2093)) {
            return "B6";
        } else if ( ((pitch) >= 2093) && ((pitch) < 2217.46)) {
            return "C7";
        } else if ( ((pitch) >= 2217.46) && ((pitch) < 2349.32)) {
            return "\u00a0C#7/Db7\u00a0";
        } else if ( ((pitch) >= 2349.32) && ((pitch) < 2489.02)) {
            return "D7";
        } else if ( ((pitch) >= 2489.02) && ((pitch) < 2637.02)) {
            return "\u00a0D#7/Eb7\u00a0";
        } else if ( ((pitch) >= 2637.02) && ((pitch) < 2793.83)) {
            return "E7";
        } else if ( ((pitch) >= 2793.83) && ((pitch) < 2959.96)) {
            return "F7";
        } else if ( ((pitch) >= 2959.96) && ((pitch) < 3135.96)) {
            return "\u00a0F#7/Gb7\u00a0";
        } else if ( ((pitch) >= 3135.96) && ((pitch) < 3322.44)) {
            return "G7";
        } else if ( ((pitch) >= 3322.44) && ((pitch) < 3520)) {
            return "\u00a0G#7/Ab7\u00a0";
        } else if ( ((pitch) >= 3520) && ((pitch) < 3729.31)) {
            return "A7";
        } else if ( ((pitch) >= 3729.31) && ((pitch) < 3951.07)) {
            return "\u00a0A#7/Bb7\u00a0";
        } else if ( ((pitch) >= 3951.07) && ((pitch) < 4186.01)) {
            return "B7";
        } else if ( ((pitch) >= 4186.01) && ((pitch) < 4434.92)) {
            return "C8";
        } else if ( ((pitch) >= 4434.92) && ((pitch) < 4698.63)) {
            return "\u00a0C#8/Db8\u00a0";
        } else if ( ((pitch) >= 4698.63) && ((pitch) < 4978.03)) {
            return "D8";
        } else if ( ((pitch) >= 4978.03) && ((pitch) < 5274.04)) {
            return "\u00a0D#8/Eb8\u00a0";
        } else if ( ((pitch) >= 5274.04) && ((pitch) < 5587.65)) {
            return "E8";
        } else if ( ((pitch) >= 5587.65) && ((pitch) < 5919.91)) {
            return "F8";
        } else if ( ((pitch) >= 5919.91) && ((pitch) < 6271.93)) {
            return "\u00a0F#8/Gb8\u00a0";
        } else if ( ((pitch) >= 6271.93) && ((pitch) < 6644.88)) {
            return "G8";
        } else if ( ((pitch) >= 6644.88) && ((pitch) < 7040)) {
            return "\u00a0G#8/Ab8\u00a0";
        } else if ( ((pitch) >= 7040) && ((pitch) < 7458.62)) {
            return "A8";
        } else if ( ((pitch) >= 7458.62) && ((pitch) < 7902.13)) {
            return "\u00a0A#8/Bb8\u00a0";
        } else if ( ((pitch) >= 7902.13) ) {
            return "B8";
        }

        // invalid notes
        return "-1";
    }
}
