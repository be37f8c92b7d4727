/*
 * Acts as the main screen of a lesson player. It gathers playback settings (pitch, ragam, tempo,
 * speeds, volume, volume, and either a built-in lesson or a custom notation) and hands them to
 * MainService. Settings are restored from SharedPreferences in onCreate and written back in
 * onPause under the same keys. addDataIntoIntent copies them into intent extras, both when
 * starting the service and when broadcasting a start request. While the activity is started it
 * binds to the service, so each control change is pushed through the service's setters at once. It
 * also listens for start, stop and quit broadcasts to keep the play button and kalam indicator in
 * step. The custom notation can be saved to and opened from .txt files in the app's private files
 * directory.
 */
package com.velvalia.carnatic;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Log tag used when saving, reading or deleting a lesson file fails.
     */
    final static String TAG = "Carnatic";
    static final boolean mDebugApp = true;
    private TextView lessonTextView, notationTextView;
    private View notationLayout, lessonLayout;
    private RelativeLayout notationLayoutHeader;
    private TextView ragamTextView;
    private Spinner lessonSpinner;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; onBackPressed
     * compares it with TIME_INTERVAL to detect a second press.
     */
    private long mBackPressed;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; onStop uses it so
     * unbindService is called only for a live binding.
     */
    private boolean bBound = false;
    /**
     * Mirrors the service's playing state, taken from the binding and from START/STOP broadcasts;
     * onClick_playButton uses it to choose between the stop and start broadcasts.
     */
    private boolean bPlaying = false;
    private boolean bKeepScreenOn = false;
    /**
     * Pairs registerReceiver in onStart with unregisterReceiver in onStop, so the two receivers
     * are never registered twice or unregistered when absent.
     */
    private boolean bStopStartBroadCastIsRegistered = false;
    /**
     * Name of the file in getFilesDir() that the custom lesson is saved to; the value
     * "untitled.txt" means no file is chosen yet, so saving asks for a name.
     */
    private String strFileName; // default file name
    /**
     * Arrays loaded from resources; ragamArray and ragaSwaramArray are indexed in parallel by
     * iRagam, and lessonsArray is indexed by the spinner position.
     */
    private String[] lessonsArray, pitchArray, ragamArray, ragaSwaramArray;
    private Button playButton;
    private CheckBox speed1, speed2, speed3, gapBetweenLessons, playJalraApp;
    private EditText customLesson, lessonValueTextView;
    private TextView speedIndicatorView;
    /**
     * lessonType is 0 for the lesson tab and 1 for the notation tab; iPitch indexes pitchArray,
     * iRagam indexes the ragam arrays, and iTempo is in beats per minute.
     */
    private int lessonType, iPitch, iRagam, iTempo;
    private MenuItem pitchMenu, speedMenu;
    private Intent serviceIntent;
    private CustomKeyboard customKeyboard;
    /**
     * Null until the binding completes and again after a disconnect, so every setter call checks
     * it first; changes made while unbound still reach the service through the extras of the next
     * start intent.
     */
    private MainService mService; // so that we can access service's public methods
    private Context mContext;
    private AdView mAdView;
    private View ragamPickerLayout, tempoLayout;
    /**
     * Time of the first tap of a tap-tempo pair, reset to 0 after the second tap.
     */
    private long mTapPressed;
    /**
     * Seek bar progress, shown to the user plus one as a percentage.
     */
    private int iVolume;
    /**
     * fileListOpt and fileListAdapter exist only while a save or open dialog is showing: they are
     * built before the dialog is shown and set to null on dismiss, and onClick_deleteFile edits
     * them.
     */
    private LinkedList<String> fileListOpt;
    private ArrayAdapter<String> fileListAdapter;
    private TextView fileNameTextView;
    /**
     * Window in milliseconds shared by the double back press check and tap tempo.
     */
    private static final int TIME_INTERVAL = 2000;
    /**
     * Lists only files whose lowercased name ends in ".txt", so "Scales.TXT" is accepted too.
     */
    static final FilenameFilter fileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Allow only .txt files
            return name.toLowerCase().endsWith(".txt");
        }
    };
    /**
     * Request code matched in onRequestPermissionsResult to pick out the record audio result.
     */
    static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 101;
    /**
     * Sent to the service as RECORD_ALLOWED; set from the permission check and updated when the
     * permission result arrives.
     */
    private boolean bAllowedToRecord = false;


    /**
     * Builds the views and wires their listeners, restores saved settings, checks the record
     * permission, starts the service if it is not running, then selects the saved tab and window
     * flags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        android.support.v7.widget.Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        mContext = this;
        //When you first start your app, call initialize().
        MobileAds.initialize(mContext, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // A fixed-width font is applied to both lesson text fields so every character takes the
        // same width.
        Typeface monoSpaceTypeFace = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSansMono.ttf");

        playButton = findViewById(R.id.playButton);

        lessonTextView = findViewById(R.id.lessonTextView);
        notationTextView = findViewById(R.id.notationTextView);
        notationLayoutHeader = findViewById(R.id.notationLayoutHeader);

        lessonValueTextView = findViewById(R.id.lessonValueTextView);
        lessonValueTextView.setTypeface(monoSpaceTypeFace);
        lessonValueTextView.setInputType(lessonValueTextView.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Forwards each touch to the view so the cursor and selection still move, then hides the
        // soft keyboard; returning true consumes the event. The selection matters because
        // addDataIntoIntent sends it as LESSON_START and LESSON_END.
        lessonValueTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let the view handle the touch, but keep the soft keyboard hidden
                v.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
        });
        fileNameTextView = findViewById(R.id.fileName);
        speedIndicatorView = findViewById(R.id.speedIndicator);

        lessonLayout = findViewById(R.id.lessonLayout);

        notationLayout = findViewById(R.id.notationLayout);
        ragamTextView = findViewById(R.id.ragam);

        lessonSpinner = findViewById(R.id.lessonList);
        // The spinner shows lesson names, and selecting position pos shows lessonsArray[pos], so
        // the two resource arrays must have the same length and order.
        ArrayAdapter<String> myAdap = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.lessonNames));

        lessonSpinner.setAdapter(myAdap);
        lessonSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Reads lessonsArray, which is assigned further down in onCreate.
                        lessonValueTextView.setText(lessonsArray[pos]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        lessonsArray = getResources().getStringArray(R.array.lessons);
        pitchArray = getResources().getStringArray(R.array.pitches);
        ragamArray = getResources().getStringArray(R.array.ragams);
        ragaSwaramArray = getResources().getStringArray(R.array.ragaSwaram);
        speed1 = findViewById(R.id.speed1);
        // Each checkbox pushes its new state to the bound service immediately; if unbound, the
        // state still reaches the service through addDataIntoIntent and is persisted in onPause.
        speed1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mService != null)
                    mService.setSpeed1(isChecked);
            }
        });
        speed2 = findViewById(R.id.speed2);
        speed2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mService != null)
                    mService.setSpeed2(isChecked);
            }
        });
        speed3 = findViewById(R.id.speed3);
        speed3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mService != null)
                    mService.setSpeed3(isChecked);
            }
        });
        gapBetweenLessons = findViewById(R.id.gapBetweenLessons);
        gapBetweenLessons.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mService != null)
                    mService.setGapBetweenLessons(isChecked);
            }
        });
        playJalraApp = findViewById(R.id.playJalraApp);
        playJalraApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mService != null)
                    mService.setPlayJalraApp(isChecked);
            }
        });

        customLesson = findViewById(R.id.customLesson);
        customLesson.setTypeface(monoSpaceTypeFace);


        SharedPreferences thisAppSettings;

        // Open SharedPreferences file (if it exists) else create file
        thisAppSettings = getSharedPreferences(this.getString(R.string.app_name), 0); //MODE_PRIVATE

        if (thisAppSettings != null) {
            // Defaults apply on first run: pitch index 1, tempo 140 and ragam index 14, which is
            // shown to the user as number 15.
            iPitch = thisAppSettings.getInt("PITCH", 1); // set pitch to 1 if not saved
            iTempo = thisAppSettings.getInt("TEMPO", 140); // default tempo is 140
            iRagam = thisAppSettings.getInt("RAGAM", 14); // default Ragam is 14

            // Label is the one-based number, the ragam name and its swaram in brackets; for index
            // 14 it starts with "15.".
            ragamTextView.setText(String.format(Locale.getDefault(), "%d. %s (%s)", iRagam + 1, ragamArray[iRagam], ragaSwaramArray[iRagam]));
            speed1.setChecked(thisAppSettings.getBoolean("SPEED1", true));
            speed2.setChecked(thisAppSettings.getBoolean("SPEED2", true));
            speed3.setChecked(thisAppSettings.getBoolean("SPEED3", true));
            gapBetweenLessons.setChecked(thisAppSettings.getBoolean("GapBetweenLessons", false));
            playJalraApp.setChecked(thisAppSettings.getBoolean("PLAY_JALRA", false));
            lessonType = thisAppSettings.getInt("LESSON_TYPE", 0);
            int iLesson = thisAppSettings.getInt("LESSON", 0);
            lessonSpinner.setSelection(iLesson);
            // The text is set directly as well as through the spinner selection, so the field
            // shows the saved lesson right away.
            lessonValueTextView.setText(lessonsArray[iLesson]);
            customLesson.setText(thisAppSettings.getString("CUSTOM_LESSON", "")); // default string is blank
            iVolume = thisAppSettings.getInt("VOLUME", 99);
            // The default name marks the custom lesson as unsaved, so the first save opens the
            // naming dialog.
            strFileName = thisAppSettings.getString("FILENAME", "untitled.txt");
            fileNameTextView.setText("Filename: " + strFileName);
            bKeepScreenOn = thisAppSettings.getBoolean("KeepScreenOn", false);
        }
        // Check for permissions if Android Build Version is Marshmallow (6) or later
        if (Build.VERSION.SDK_INT >= 23) {
            // When the permission is already granted, recording is allowed at once. Otherwise the
            // request runs asynchronously and its answer arrives in onRequestPermissionsResult, so
            // a service started later in this method still receives RECORD_ALLOWED as false.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                bAllowedToRecord = true;
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(this, "App requires access to 'record audio' for pitch detection", Toast.LENGTH_SHORT).show();
                }
                // Permissions Not yet given. Request permission to record
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST_CODE);
            }
        } else
            bAllowedToRecord = true;

        // Create intent to initiate service
        serviceIntent = new Intent(mContext, MainService.class);

        // if service is not running, start the service
        if (!isMyServiceRunning(MainService.class)) {
            // Starts the service only when it is not running, so these extras only configure a
            // fresh service; an already running service keeps its own state, which the activity
            // reads back on binding.
            startService(addDataIntoIntent(serviceIntent));
        }

        // Add Google Banner Ad
        mAdView = findViewById(R.id.adView);
        // Builds a default request and loads a banner into the ad view using the mobile ads SDK.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Applies the restored lessonType by passing the matching tab header view, as if the user
        // had clicked it.
        onClick_lessonType(lessonType == 0 ? lessonTextView : notationLayoutHeader);
        // Initialize CustomKeyboard for EditText Custom Lesson
        customKeyboard = new CustomKeyboard(this, R.xml.keyboard2, R.id.keyboardView);
        // Attaches the custom keyboard to the custom lesson field; onBackPressed hides it before
        // anything else.
        customKeyboard.registerEditText(R.id.customLesson);
        //prevent on screen keyboard from displaying on the activity
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Applies the restored keep-screen-on choice; the menu toggle changes it later.
        if (bKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }  // End of onCreate()

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the record audio request is handled; an empty grantResults array, as when the
        // request is interrupted, counts as denied.
        if (requestCode == RECORD_AUDIO_PERMISSION_REQUEST_CODE) {
            bAllowedToRecord = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Writes the current settings into the given intent's extras and returns the same intent. Keys
     * match the SharedPreferences keys, except for LESSON_START, LESSON_END and RECORD_ALLOWED.
     */
    private Intent addDataIntoIntent(Intent intent) {
        // Pass data to service
        intent.putExtra("PITCH", iPitch);
        intent.putExtra("RAGAM", iRagam);
        intent.putExtra("TEMPO", iTempo);
        intent.putExtra("LESSON_TYPE", lessonType);
        intent.putExtra("LESSON", lessonSpinner.getSelectedItemPosition());
        intent.putExtra("CUSTOM_LESSON", customLesson.getText().toString());
        // The selection range comes from whichever tab is active: the built-in lesson text for
        // type 0, the custom notation otherwise.
        if (lessonType == 0) {
            intent.putExtra("LESSON_START", lessonValueTextView.getSelectionStart());
            intent.putExtra("LESSON_END", lessonValueTextView.getSelectionEnd());
        } else {
            intent.putExtra("LESSON_START", customLesson.getSelectionStart());
            intent.putExtra("LESSON_END", customLesson.getSelectionEnd());
        }

        intent.putExtra("SPEED1", speed1.isChecked());
        intent.putExtra("SPEED2", speed2.isChecked());
        intent.putExtra("SPEED3", speed3.isChecked());
        intent.putExtra("GapBetweenLessons", gapBetweenLessons.isChecked());
        intent.putExtra("PLAY_JALRA", playJalraApp.isChecked());
        intent.putExtra("VOLUME", iVolume);
        intent.putExtra("RECORD_ALLOWED", bAllowedToRecord);
        return intent;
    }

    /**
     * Restarts the service if it is not running, binds to it and registers the two receivers;
     * onStop undoes the binding and the receivers, so UI updates arrive only while the activity is
     * started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // if service is not running, start the service
        if (!isMyServiceRunning(MainService.class)) {
            Intent myService = new Intent(mContext, MainService.class);
            startService(addDataIntoIntent(myService));
        }

        // Bind to the Service
        Intent testIntent = new Intent(mContext, MainService.class);
        // Binding completes asynchronously in mConnection.onServiceConnected, so mService is still
        // null right after this call.
        bindService(testIntent, mConnection, Context.BIND_AUTO_CREATE);

        // The flag stops a second registration if onStart runs again before onStop.
        if (!bStopStartBroadCastIsRegistered) {
            // Register Broadcast Receivers for start/stop and quit
            registerReceiver(stopNotificationReceiver, new IntentFilter("com.example.carnatic.notifyStartStop"));
            registerReceiver(quitNotificationReceiver, new IntentFilter("com.example.carnatic.quit"));
            bStopStartBroadCastIsRegistered = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // References are kept so the pitch and tempo dialogs can update the titles, and so the
        // tempo title can be read back as the current value.
        pitchMenu = menu.findItem(R.id.action_pitch);
        speedMenu = menu.findItem(R.id.action_tempo);

        // Update Actionbar menu titles
        pitchMenu.setTitle(pitchArray[iPitch]);
        // The tempo title is the bare number, for example "140"; the tempo dialog prefills its
        // field from it and matches it against the preset list.
        speedMenu.setTitle(String.format(Locale.getDefault(), "%d", iTempo));

        // Update KeepScreenON check box menu
        menu.findItem(R.id.action_keep_screen).setChecked(bKeepScreenOn);
        return true;
    }


    /**
     * Handles the pitch dialog, the tempo dialog and the keep-screen toggle, then always returns
     * the result of the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_pitch) {
            // Pitch is chosen from a single-choice list; a click applies it at once, and both
            // buttons only close the dialog.
            final View pitch_layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pitch_layout, null, false);
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setView(pitch_layout)
                    .setCancelable(true)
                    .setTitle("Pitch")
                    .setNegativeButton("Close", null)
                    .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    }).create();

            ListView pitch_list = pitch_layout.findViewById(R.id.pitchList);
            pitch_list.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, pitchArray));
            // setItemChecked marks the current pitch and setSelection scrolls the list to it.
            pitch_list.setItemChecked(iPitch, true);
            pitch_list.setSelection(iPitch);

            pitch_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    // The new pitch takes effect immediately, updating the menu title and the
                    // service without waiting for a button.
                    iPitch = position;
                    pitchMenu.setTitle(pitchArray[iPitch]);
                    if (mService != null) {
                        mService.setPitch(iPitch);
                    }
                }
            });
            dialog.show();

        } else if (id == R.id.action_tempo) {
            // Kept in a field because onClick_speedButton finds speedText through it, so it must
            // point at the tempo dialog currently shown.
            tempoLayout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tempo_layout, null, false);

            final EditText speedText = tempoLayout.findViewById(R.id.speedText);
            speedText.setText(item.getTitle());
            speedText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Out-of-range values only mark the field with an error here; the Set button is
                // what rejects them.
                @Override
                public void afterTextChanged(Editable s) {
                    String strValue = speedText.getText().toString();
                    if (!"".equals(strValue)) {
                        int tempValue = Integer.parseInt(strValue);
                        if (tempValue < 30 || tempValue > 500)
                            speedText.setError("Give Tempo between 30 to 500");
                    }
                }
            });

            final ListView speedList = tempoLayout.findViewById(R.id.speedList);
            // Finds the preset whose text equals the current tempo; if none matches, i stays 0 and
            // the first preset is selected.
            String[] stringArray = getResources().getStringArray(R.array.speeds);
            String currentTitle = item.getTitle().toString();
            int i = 0;

            for (int x = 0; x < stringArray.length; x++) {
                if (stringArray[x].equals(currentTitle)) {
                    i = x;
                    break;
                }
            }

            speedList.setSelection(i); // This alone is not enough to highlight the selection
            speedList.requestFocus(); // Therefore add this

            // Set applies the typed value only if it is within 30 to 500; for example, "600" or an
            // empty field shows a toast and leaves iTempo unchanged.
            final AlertDialog myAlertDialog = new AlertDialog.Builder(mContext)
                    .setView(tempoLayout)
                    .setCancelable(true)
                    .setTitle("Tempo - BPM")
                    .setNegativeButton("Close", null)
                    .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String strValue = speedText.getText().toString();
                            if (!"".equals(strValue)) {
                                int tempValue = Integer.parseInt(strValue);
                                if (tempValue < 30 || tempValue > 500)
                                    Toast.makeText(mContext, "Tempo must be between 30 to 500", Toast.LENGTH_SHORT).show();
                                else {
                                    iTempo = tempValue;
                                    speedMenu.setTitle(String.format(Locale.getDefault(), "%d", iTempo));
                                    if (mService != null) {
                                        mService.setTempo(iTempo);
                                    }

                                }
                            } else
                                Toast.makeText(mContext, "Tempo must be between 30 to 500", Toast.LENGTH_SHORT).show();
                        }
                    }).create();

            // Choosing a preset applies it immediately and closes the dialog, without going
            // through the Set button's check.
            speedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    iTempo = Integer.parseInt((String) speedList.getItemAtPosition(position));
                    speedMenu.setTitle(String.format(Locale.getDefault(), "%d", iTempo));
                    if (mService != null) {
                        mService.setTempo(iTempo);
                    }
                    myAlertDialog.dismiss();
                }
            });

            myAlertDialog.show();
        } else if (id == R.id.action_keep_screen) {
            // Change KeepScreenON status
            bKeepScreenOn = !bKeepScreenOn;
            item.setChecked(bKeepScreenOn);
            if (bKeepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves every setting under the keys that onCreate reads. It runs on each pause, so the values
     * survive the process being killed afterwards; apply() writes them asynchronously.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save settings in SharedPreferences file
        SharedPreferences.Editor thisAppSettingsEditor;
        thisAppSettingsEditor = getSharedPreferences(this.getString(R.string.app_name), 0).edit();
        thisAppSettingsEditor.putInt("PITCH", iPitch);
        thisAppSettingsEditor.putInt("TEMPO", iTempo);
        thisAppSettingsEditor.putInt("RAGAM", iRagam);
        thisAppSettingsEditor.putBoolean("SPEED1", speed1.isChecked());
        thisAppSettingsEditor.putBoolean("SPEED2", speed2.isChecked());
        thisAppSettingsEditor.putBoolean("SPEED3", speed3.isChecked());
        thisAppSettingsEditor.putBoolean("GapBetweenLessons", gapBetweenLessons.isChecked());
        thisAppSettingsEditor.putBoolean("PLAY_JALRA", playJalraApp.isChecked());
        thisAppSettingsEditor.putInt("LESSON_TYPE", lessonType);
        thisAppSettingsEditor.putInt("LESSON", lessonSpinner.getSelectedItemPosition());
        thisAppSettingsEditor.putString("CUSTOM_LESSON", customLesson.getText().toString());
        thisAppSettingsEditor.putInt("VOLUME", iVolume);
        thisAppSettingsEditor.putString("FILENAME", strFileName);
        thisAppSettingsEditor.putBoolean("KeepScreenOn", bKeepScreenOn);
        thisAppSettingsEditor.apply();
    }


    /**
     * Unbinds and unregisters the receivers; the service was started with startService, so
     * unbinding alone does not end it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (bBound) {
            unbindService(mConnection);
            bBound = false;
        }

        if (bStopStartBroadCastIsRegistered) {
            // unRegister Broadcast Receivers for start/stop and quit
            unregisterReceiver(stopNotificationReceiver);
            unregisterReceiver(quitNotificationReceiver);
            bStopStartBroadCastIsRegistered = false;
        }

    }

    /**
     * Check if service is running
     *
     * @param serviceClass a service class
     * @return true if service is running else false
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Compares the class's full name with the component class name of each running service
        // reported by ActivityManager.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Called when the user clicks on the Play button; starts or stops playing
     *
     * @param view play button
     */

    public void onClick_playButton(View view) {
        // Does not change bPlaying here; the button text and flag change only when the service's
        // START or STOP broadcast reaches stopNotificationReceiver.
        if (bPlaying) {
            sendBroadcast(new Intent("com.example.carnatic.notificationIntentStop"));
        } else {
            // The start broadcast carries all current settings in its extras, so playback uses the
            // values on screen even if some were never pushed through the binder.
            sendBroadcast(addDataIntoIntent(new Intent("com.example.carnatic.notificationIntentStart")));
        }

    }

    /**
     * Handles the tempo dialog's step buttons and reads the dialog's current text. tempoLayout
     * must already be inflated by the tempo menu. An empty speedText steps from the current tempo.
     * Every branch keeps the value within 30 to 500.
     */
    public void onClick_speedButton(View view) {
        int clickWhich = view.getId();

        final EditText speedText = tempoLayout.findViewById(R.id.speedText);
        String strSpeed = speedText.getText().toString();
        // An empty field falls back to the current tempo; for example, with iTempo 140 and an
        // empty field, the plus button gives 150.
        int iSpeedVal = "".equals(strSpeed) ? iTempo : Integer.parseInt(strSpeed);

        if (clickWhich == R.id.minux) {
            // Halving is skipped when it would drop below 30: 140 becomes 70, but 50 stays 50
            // because 25 is under 30.
            if (iSpeedVal / 2 >= 30) iSpeedVal = iSpeedVal / 2;
        } else if (clickWhich == R.id.minus) {
            // A step of minus 10 is undone if it goes below 30, so 35 becomes 25 and then back to
            // 35.
            iSpeedVal -= 10;
            if (iSpeedVal < 30) iSpeedVal += 10;
        } else if (clickWhich == R.id.tap) {  // Tap button
            // The first tap records its time; a second tap within 2 seconds turns the gap into
            // beats per minute, and a later tap starts a new pair.
            if (mTapPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                long duration = (System.currentTimeMillis() - mTapPressed);
                // Gaps under 100 ms are raised to 100 ms, which gives 600 and is then clamped to
                // 500.
                if (duration < 100) duration = 100; // Set to max possible tempo 600
                // Resetting makes the next tap the first of a new pair.
                mTapPressed = 0;
                // 60000 ms divided by the gap; for example, taps 500 ms apart give 120 and taps
                // 1500 ms apart give 40.
                iSpeedVal = (int) Math.floor(60000L / duration);
                if (iSpeedVal < 30) iSpeedVal = 30;
                if (iSpeedVal > 500) iSpeedVal = 500;
            } else {
                mTapPressed = System.currentTimeMillis();
            }
        } else if (clickWhich == R.id.plus) {
            // A step of plus 10 is undone above 500, so 495 becomes 505 and then back to 495.
            iSpeedVal += 10;
            if (iSpeedVal > 500) iSpeedVal -= 10;
        } else if (clickWhich == R.id.plux) {
            // Doubling is undone above 500: 140 becomes 280, while 300 becomes 600 and is halved
            // back to 300.
            iSpeedVal = 2 * iSpeedVal;
            if (iSpeedVal > 500) iSpeedVal = iSpeedVal / 2;
        }
        // Only the field changes; the tempo is applied when the dialog's Set button is pressed,
        // and the text watcher re-validates the new text.
        speedText.setText(String.format(Locale.getDefault(), "%d", iSpeedVal));

    }

    /**
     * A visible custom keyboard consumes the back press. Otherwise the first press shows a toast
     * and records the time, and a second press within 2 seconds stops the service and lets the
     * activity finish.
     */
    @Override
    public void onBackPressed() {
        // hide custom keyboard if its visible
        if (customKeyboard != null && customKeyboard.isCustomKeyboardVisible()) {
            customKeyboard.hideCustomKeyboard();
            return;
        }

        // check if user has two quickly pressed the button
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            // The service is stopped before finishing because it was started independently of the
            // binding.
            stopService(serviceIntent);
            super.onBackPressed();
            return;
        } else {
            Toast.makeText(mContext, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
        mBackPressed = System.currentTimeMillis();
    }

    /**
     * Called when the user clicks on Lesson Type TextViews
     * 0 = LESSON; 1 = NOTATION
     *
     * @param view selected TextView
     */
    public void onClick_lessonType(View view) {
        // Any view with another id is ignored and leaves lessonType unchanged.
        if (view.getId() == R.id.lessonTextView) {
            lessonType = 0; //LESSON
            lessonTextView.setBackgroundResource(R.drawable.curved_background_top);
            lessonTextView.setTextColor(Color.BLACK);
            notationLayoutHeader.setBackgroundResource(R.drawable.curved_background_top_inactive);
            notationTextView.setTextColor(Color.GRAY);
            lessonLayout.setVisibility(View.VISIBLE);
            notationLayout.setVisibility(View.GONE);

        } else if (view.getId() == R.id.notationLayoutHeader) {
            lessonType = 1; //NOTATION
            lessonTextView.setBackgroundResource(R.drawable.curved_background_top_inactive);
            lessonTextView.setTextColor(Color.GRAY);
            notationLayoutHeader.setBackgroundResource(R.drawable.curved_background_top);
            notationTextView.setTextColor(Color.BLACK);
            lessonLayout.setVisibility(View.GONE);
            notationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the user clicks on pick Ragam TextView
     *
     * @param view selected Ragam TextView
     */

    public void onClick_pickRagam(View view) {
        // Stored in a field because onClick_madhyamam looks up the tab views and the scroll view
        // through it.
        ragamPickerLayout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ragam_picker, null, false);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setView(ragamPickerLayout)
                .setCancelable(true)
                .setTitle("Pick Ragam")
                .setNegativeButton("Close", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }).create();

        final TextView sMadhyamView = ragamPickerLayout.findViewById(R.id.sMadhyam);
        final TextView pMadhyamView = ragamPickerLayout.findViewById(R.id.pMadhyam);
        // Twelve chakram containers that receive the ragam rows in groups of six.
        final LinearLayout[] chakramView = {
                ragamPickerLayout.findViewById(R.id.chakram1),
                ragamPickerLayout.findViewById(R.id.chakram2),
                ragamPickerLayout.findViewById(R.id.chakram3),
                ragamPickerLayout.findViewById(R.id.chakram4),
                ragamPickerLayout.findViewById(R.id.chakram5),
                ragamPickerLayout.findViewById(R.id.chakram6),
                ragamPickerLayout.findViewById(R.id.chakram7),
                ragamPickerLayout.findViewById(R.id.chakram8),
                ragamPickerLayout.findViewById(R.id.chakram9),
                ragamPickerLayout.findViewById(R.id.chakram10),
                ragamPickerLayout.findViewById(R.id.chakram11),
                ragamPickerLayout.findViewById(R.id.chakram12)
        };

        // Sized for 72 ragams; the loop runs over ragamArray.length, so the resource array must
        // hold no more than 72 entries, which also fills 12 chakrams of 6.
        final TextView[] eachRagamTextView = new TextView[72];
        int iChakram = -1;
        for (int j = 0; j < ragamArray.length; j++) {
            // Six ragams per chakram
            if (j % 6 == 0) iChakram++;
            eachRagamTextView[j] = new TextView(mContext);
            eachRagamTextView[j].setText(String.format(Locale.getDefault(), "%d. %s (%s)", j + 1, ragamArray[j], ragaSwaramArray[j]));
            // The tag holds the ragam index so the click handler can tell which row was tapped.
            eachRagamTextView[j].setTag(j);
            // Rows copy the padding of the sMadhyam tab header.
            eachRagamTextView[j].setPadding(sMadhyamView.getPaddingLeft(), sMadhyamView.getPaddingTop(),
                    sMadhyamView.getPaddingRight(), sMadhyamView.getPaddingBottom());
            eachRagamTextView[j].setTextColor(Color.BLACK);
            // Highlight the current Ragam
            if (iRagam == j)
                eachRagamTextView[j].setBackgroundColor(Color.CYAN);

            eachRagamTextView[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking a different ragam removes the old highlight, highlights the new
                    // row, updates the service and the label at once; clicking the current ragam
                    // does nothing.
                    int current = (int) v.getTag();
                    if (iRagam != current) {
                        eachRagamTextView[iRagam].setBackgroundColor(Color.WHITE);
                        eachRagamTextView[current].setBackgroundColor(Color.CYAN);
                        iRagam = current;
                        // Update the service by calling setRagam() method
                        if (mService != null) {
                            mService.setRagam(iRagam);
                        }
                        ragamTextView.setText(String.format(Locale.getDefault(), "%d. %s (%s)", iRagam + 1, ragamArray[iRagam], ragaSwaramArray[iRagam]));
                    }

                }
            });
            chakramView[iChakram].addView(eachRagamTextView[j]);
        }
        // Shown before the tab switch below, so the scroll runnable runs once the rows have been
        // laid out.
        dialog.show();

        // Scroll to Highlighted Ragam
        // However, scrollY should be set after the scrollview is created (using post) and the controls are rendered and dimension properties are all set
        if (iRagam < 36) {
            onClick_madhyamam(ragamPickerLayout.findViewById(R.id.sMadhyam));
        } else {
            onClick_madhyamam(ragamPickerLayout.findViewById(R.id.pMadhyam));
        }

    }

    /**
     * Called when the user clicks on Madhyamam TextView
     *
     * @param view selected madhyamam TextView
     */
    public void onClick_madhyamam(View view) {

        // Requires ragamPickerLayout to hold the picker built by the most recent onClick_pickRagam
        // call.
        final TextView sMadhyamView = ragamPickerLayout.findViewById(R.id.sMadhyam);

        final TextView pMadhyamView = ragamPickerLayout.findViewById(R.id.pMadhyam);

        View sMadhyamLayout = ragamPickerLayout.findViewById(R.id.sMadhyamLayout);
        View pMadhyamLayout = ragamPickerLayout.findViewById(R.id.pMadhyamLayout);

        if (view.getId() == R.id.sMadhyam) {
            sMadhyamView.setBackgroundResource(R.drawable.curved_background_top);
            sMadhyamView.setTextColor(Color.BLACK);
            pMadhyamView.setBackgroundResource(R.drawable.curved_background_top_inactive);
            pMadhyamView.setTextColor(Color.GRAY);

            sMadhyamLayout.setVisibility(View.VISIBLE);
            pMadhyamLayout.setVisibility(View.GONE);
            // Scrolls only when the highlighted ragam is in this tab. The offset takes each row to
            // be as tall as the header view, so iRagam 10 with a 48 px header scrolls to 480.
            if (iRagam < 36) {
                final ScrollView ragamScrollView = ragamPickerLayout.findViewById(R.id.ragamScrollView);
                ragamScrollView.post(new Runnable() {
                    public void run() {
                        ragamScrollView.scrollTo(0, (iRagam) * sMadhyamView.getHeight());
                    }
                });
            }
        } else if (view.getId() == R.id.pMadhyam) {
            sMadhyamView.setBackgroundResource(R.drawable.curved_background_top_inactive);
            sMadhyamView.setTextColor(Color.GRAY);
            pMadhyamView.setBackgroundResource(R.drawable.curved_background_top);
            pMadhyamView.setTextColor(Color.BLACK);

            sMadhyamLayout.setVisibility(View.GONE);
            pMadhyamLayout.setVisibility(View.VISIBLE);
            if (iRagam > 35) {
                final ScrollView ragamScrollView = ragamPickerLayout.findViewById(R.id.ragamScrollView);
                // Scroll to Highlighted Ragam
                ragamScrollView.post(new Runnable() {
                    public void run() {
                        // Offsets are counted from the tab's first ragam, so iRagam 40 scrolls to
                        // row 4.
                        ragamScrollView.scrollTo(0, (iRagam - 36) * sMadhyamView.getHeight());
                    }
                });
            }
        }
    }


    /**
     * Shows a seek bar whose changes go to the service live; the OK button only closes the dialog.
     */
    public void onClick_volumeAdjust(View view) {
        View volume_layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.volume_layout, null, false);

        final TextView volumeTextView = volume_layout.findViewById(R.id.volumeTextView);

        SeekBar sb = volume_layout.findViewById(R.id.volumeSeekBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setView(volume_layout)
                .setMessage("Adjust Volume")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        builder.create().show();
        // Progress is zero-based and shown plus one, so the default of 99 reads "Volume (100%)".
        volumeTextView.setText(String.format("Volume (%d%%)", iVolume + 1));
        sb.setProgress(iVolume);
        // The listener is attached after setProgress, so showing the saved value does not send a
        // volume change to the service.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                          @Override
                                          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                              iVolume = progress;
                                              volumeTextView.setText(String.format("Volume (%d%%)", iVolume + 1));
                                              if (mService != null)
                                                  mService.setVolume(iVolume);

                                          }

                                          @Override
                                          public void onStartTrackingTouch(SeekBar seekBar) {
                                          }

                                          @Override
                                          public void onStopTrackingTouch(SeekBar seekBar) {
                                          }
                                      }
        );

    }

    /**
     * Shows the notation help layout in a dialog with a single OK button.
     */
    public void onClick_helpIcon(View view) {
        View help_layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notation_help_layout, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setView(help_layout)
                .setMessage("Notation Help")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.create().show();
    }

    /**
     * When no file is chosen, asks for a name while listing the existing .txt files. Otherwise it
     * overwrites the current file without a prompt.
     */
    public void onClick_saveFile(View view) {
        if ("untitled.txt".equals(strFileName)) {
            final View file_filename_layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_layout, null, false);

            final EditText fileName = file_filename_layout.findViewById(R.id.fileName);
            fileName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only marks a blank name in the field; the Save button does the actual check.
                    String strValue = fileName.getText().toString().trim();
                    if (strValue.length() < 1) {
                        fileName.setError("Give a file name");
                    }
                }
            });

            final AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setView(file_filename_layout)
                    .setCancelable(true)
                    .setTitle("Save File")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface thisDialog, int which) {
                            // The name is trimmed and ".txt" is appended unless it already ends
                            // with it in any case: "scales" becomes "scales.txt", while
                            // "Scales.TXT" is kept.
                            String strFile = fileName.getText().toString().trim();
                            if (strFile.length() < 1)
                                Toast.makeText(mContext, "File name cannot be blank", Toast.LENGTH_SHORT).show();
                            else {
                                if (!strFile.toLowerCase().endsWith(".txt")) {
                                    strFile = strFile + ".txt";
                                }

                                try {
                                    // Written into the app's private files directory; FileWriter
                                    // replaces any existing file with that name.
                                    File file = new File(getFilesDir(), strFile);
                                    FileWriter writer = new FileWriter(file);
                                    writer.write(customLesson.getText().toString());
                                    writer.flush();
                                    writer.close();
                                    // The file name is updated only after a successful write, so
                                    // later saves go straight to this file.
                                    strFileName = strFile;
                                    fileNameTextView.setText("Filename: " + strFileName);
                                    Toast.makeText(mContext, "Playlist Saved.", Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    Toast.makeText(mContext, "Failed to save file: " + e, Toast.LENGTH_SHORT).show();
                                    Log.e(TAG, "Failed to save file: " + e);
                                }
                            }
                            // The dialog closes whether the save succeeded, failed or was refused
                            // for a blank name.
                            thisDialog.dismiss();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Drops the list references when the dialog closes, ending the window
                            // in which onClick_deleteFile can edit them.
                            fileListOpt = null;
                            fileListAdapter = null;
                        }
                    }).create();

            // Copied into a LinkedList so onClick_deleteFile can remove entries by position.
            fileListOpt = new LinkedList<>(Arrays.asList(getFilesDir().list(fileFilter)));
            ListView listview = file_filename_layout.findViewById(R.id.fileList);
            fileListAdapter = new FileListAdapter(mContext, fileListOpt);
            listview.setAdapter(fileListAdapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    // Tapping an existing name fills the field, so saving then overwrites that
                    // file.
                    String listItem = (String) parent.getItemAtPosition(position);
                    fileName.setText(listItem);
                }
            });
            dialog.show();
        } else {
            try {
                // Overwrites the current file with the custom lesson text; this branch shows a
                // toast only on failure.
                File file = new File(getFilesDir(), strFileName);
                FileWriter writer = new FileWriter(file);
                writer.write(customLesson.getText().toString());
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Toast.makeText(mContext, "Failed to save file: " + e, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Failed to save file: " + e);
            }
        }
    }

    /**
     * Expects the clicked ImageView's tag to be a TextView whose text is the file name and whose
     * own tag is the Integer row position. After confirmation it deletes the file and removes that
     * row from fileListOpt, so it works only while a file dialog is open.
     */
    public void onClick_deleteFile(View view) {
        TextView tempTextView = (TextView) ((ImageView) view).getTag();
        // This local shadows the strFileName field, so deleting the open file does not reset the
        // current file name.
        final String strFileName = tempTextView.getText().toString();
        final int position = (int) tempTextView.getTag();
        new AlertDialog.Builder(mContext)
                .setTitle("Delete File")
                .setMessage("Do you want to delete the file '" + strFileName + "' ?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            File file = new File(getFilesDir(), strFileName);
                            if (file.exists()) {
                                file.delete();
                                // Removal is by index, so the tag position must still match the
                                // row's place in fileListOpt.
                                fileListOpt.remove(position);
                                fileListAdapter.notifyDataSetChanged();
                            } else
                                Toast.makeText(mContext, "File does not exists", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(mContext, "Failed to delete file: " + strFileName, Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Failed to delete file: " + strFileName + "; " + e.toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Lists the .txt files and loads the chosen one into the custom lesson field, making it the
     * current file.
     */
    public void onClick_openFile(View view) {
        final View file_filename_layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_layout, null, false);

        final EditText fileName = file_filename_layout.findViewById(R.id.fileName);

        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setView(file_filename_layout)
                .setCancelable(true)
                .setTitle("Open File")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface thisDialog, int which) {
                        // Unlike saving, the name is used as typed: it is not trimmed and ".txt"
                        // is not added.
                        final String strFile = fileName.getText().toString();
                        try {
                            File file = new File(getFilesDir(), strFile);
                            if (file.exists()) {
                                //Read text from file
                                BufferedReader br = new BufferedReader(new FileReader(file));
                                StringBuilder sbStrings = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // A separator is added before each line except the first, so
                                    // lines "a" and "b" become "a\nb" with no trailing newline.
                                    if (sbStrings.length() != 0)
                                        sbStrings.append("\n");
                                    sbStrings.append(line);
                                }
                                br.close();
                                customLesson.setText(sbStrings.toString());
                                strFileName = strFile;
                                fileNameTextView.setText("Filename: " + strFileName);
                            } else
                                Toast.makeText(mContext, "File does not exists", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            // Any read failure clears the custom lesson but leaves the current
                            // file name unchanged.
                            Toast.makeText(mContext, strFile + " file is corrupt", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "File read failed: " + e.toString());
                            customLesson.setText("");
                        }
                        thisDialog.dismiss();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        fileListOpt = null;
                        fileListAdapter = null;
                    }
                }).create();

        fileListOpt = new LinkedList<>(Arrays.asList(getFilesDir().list(fileFilter)));
        ListView listview = file_filename_layout.findViewById(R.id.fileList);
        fileListAdapter = new FileListAdapter(mContext, fileListOpt);
        listview.setAdapter(fileListAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                String listItem = (String) parent.getItemAtPosition(position);
                fileName.setText(listItem);
            }
        });
        dialog.show();
    }

    /**
     * Resetting to the default name makes the next save ask for a file name.
     */
    public void onClick_newFile(View view) {
        strFileName = "untitled.txt";
        fileNameTextView.setText("Filename: " + strFileName);
        customLesson.setText("");
    }

    /**
     * Receives the service instance once binding completes. It syncs the play button from it, and
     * while playing also syncs the lesson spinner and kalam indicator, because broadcasts sent
     * while the receivers were unregistered were missed.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to mService, cast the IBinder to mService class and get the LocalService instance
            MainService.LocalBinder binder = (MainService.LocalBinder) service;
            mService = binder.getService();
            if (mService != null) {
                bBound = true;
                if (mService.isPlaying()){
                    playButton.setText("STOP");
                    bPlaying = true;
                    // Only the spinner selection is set here; its listener then refreshes the
                    // lesson text.
                    lessonSpinner.setSelection(mService.getLesson());
                    int kalamVal = mService.getKalam();
                    speedIndicatorView.setText("Kalam " + kalamVal + ".");
                }
                else{
                    playButton.setText("PLAY");
                    bPlaying = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been unexpectedly disconnected
            bBound = false;
            // Clearing mService makes every setter call skip the service until the next binding.
            mService = null;
        }
    };

    private BroadcastReceiver quitNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes only the activity; this receiver does not stop the service.
            MainActivity.this.finish();
        }
    };

    /**
     * Reads the ACTION extra. START sets the playing state, STOP clears it along with the kalam
     * indicator, and JALRA_NOT_RUNNING shows a toast; other values are ignored.
     */
    private BroadcastReceiver stopNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle message = intent.getExtras();
            String strMessage = message.getString("ACTION");
            if ("START".equals(strMessage)) {
                bPlaying = true;
                playButton.setText("STOP");

                // Only in the lesson tab does START carry a lesson position and kalam to show; in
                // the notation tab just the button changes.
                if (lessonType == 0) {
                    int iPos = message.getInt("LESSON");
                    // The spinner is moved only when the service reports a different lesson, and
                    // the lesson text is set alongside it.
                    if (lessonSpinner.getSelectedItemPosition() != iPos) {
                        lessonSpinner.setSelection(iPos);
                        lessonValueTextView.setText(lessonsArray[iPos]);
                    }
                    int kalamVal = message.getInt("KALAM");
                    speedIndicatorView.setText("Kalam " + kalamVal + ".");
                }

            } else if ("STOP".equals(strMessage)) {
                bPlaying = false;
                playButton.setText("PLAY");
                speedIndicatorView.setText("");
            } else if ("JALRA_NOT_RUNNING".equals(strMessage)) {
                Toast.makeText(mContext, "Jalra App is not running, please start it to play in Sync", Toast.LENGTH_SHORT).show();
            }
        }

    };

}
