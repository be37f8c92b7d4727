/*
 * Robolectric tests for the settings controls: the pitch list, the tempo dialog with its step
 * buttons, tap timing, range checks and Set button, the ragam chooser, the volume bar, help,
 * keep-screen-on, and the ragam resource arrays. The helpers find widgets in whatever
 * `Host.dialog()` returns at the moment of each call, so a dialog opened between calls is found
 * anew. `set` types into the speed field, presses the positive button and then calls
 * `host.idle(0)` before the test checks the menu title or plays notes.
 */
package com.velvalia.carnatic;

import static com.velvalia.carnatic.Host.dialog;
import static com.velvalia.carnatic.Host.semitone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioTrack;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new test instance per test method, so each test works on its own `Host`.
     */
    private final Host host = new Host();

    private String title(int id) {
        return host.item(id).getTitle().toString();
    }

    /**
     * Passes no row view and uses the row index as the id too, so the list's click handler sees
     * the same number for both.
     */
    private static void pick(int listId, int position) {
        ListView list = dialog().findViewById(listId);
        list.performItemClick(null, position, position);
    }

    /**
     * Clicks in argument order, which matters for the tempo steps because each one starts from the
     * field as the previous step left it.
     */
    private static void press(int... ids) {
        for (int id : ids) dialog().findViewById(id).performClick();
    }

    private static String speedText() {
        return ((EditText) dialog().findViewById(R.id.speedText)).getText().toString();
    }

    private static void type(String tempo) {
        ((EditText) dialog().findViewById(R.id.speedText)).setText(tempo);
    }

    private void set(String tempo) {
        type(tempo);
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle(0);
    }

    @Test
    public void aPitchTapSetsTheTitleAndTheNextNotes() throws Exception {
        // Before any pitch is picked, S plays at semitone 1. After row 4, titled E, is picked, the
        // next written note plays at semitone 4.
        assertEquals(1, (int) semitone(host.playNotation("ss")));
        host.menu(R.id.action_pitch);
        pick(R.id.pitchList, 4);
        assertEquals("E", title(R.id.action_pitch));
        assertEquals(4, (int) semitone(host.write()));
    }

    @Test
    public void theTempoIsSetByAPresetTheButtonsTapsAndSet() throws Exception {
        host.menu(R.id.action_tempo);
        pick(R.id.speedList, 3);
        assertEquals("60", title(R.id.action_tempo));
        assertFalse(dialog().isShowing());

        host.menu(R.id.action_tempo);
        press(R.id.plux, R.id.plus, R.id.minux, R.id.minus);
        assertEquals("55", speedText());
        press(R.id.tap);
        Thread.sleep(500);
        press(R.id.tap);
        int tapped = Integer.parseInt(speedText());
        // Taps 500 ms apart give 60000 / 500 = 120 beats per minute at most. Any delay beyond the
        // sleep only lengthens the gap, hence the range of 101 to 120.
        assertTrue(tapped + " for taps 500 ms apart", tapped > 100 && tapped <= 120);
        set("150");
        assertEquals("150", title(R.id.action_tempo));
        assertEquals(MainService.getLength(150), host.playNotation("s").length);
    }

    @Test
    public void theTempoStaysBetween30And500() throws InterruptedException {
        host.menu(R.id.action_tempo);
        // an emptied field steps from the current tempo
        type("");
        press(R.id.plus);
        assertEquals("150", speedText());
        type("30");
        press(R.id.minux, R.id.minus);
        assertEquals("30", speedText());
        type("500");
        press(R.id.plux, R.id.plus);
        assertEquals("500", speedText());
        type("260");
        press(R.id.plux);
        assertEquals("260", speedText());
        // taps closer than 100 ms count as 100 ms; a tap 2 s after the last starts a new measurement
        press(R.id.tap, R.id.tap);
        // Two back-to-back taps are counted as 100 ms apart, giving 600, which shows as the 500
        // limit even though the field held 260.
        assertEquals("500", speedText());
        press(R.id.tap);
        Thread.sleep(2000);
        press(R.id.tap);
        // The 2 s gap starts a new measurement, so the field keeps 500.
        assertEquals("500", speedText());
        Thread.sleep(1900);
        press(R.id.tap);
        // A 1.9 s gap is measured: 60000 / 1900 is about 31.6, and the field shows at most 31.
        assertTrue(Integer.parseInt(speedText()) <= 31);
        set("30");

        // Covers an empty field, one below and one above the range, and 99999999999, which is
        // beyond int's 2147483647. Each one must give the toast and leave the tempo at 30.
        for (String refused : new String[]{"", "29", "501", "99999999999"}) {
            // Clears earlier toasts so the toast checked belongs to this round.
            ShadowToast.reset();
            host.menu(R.id.action_tempo);
            set(refused);
            assertEquals("Tempo must be between 30 to 500", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("30", title(R.id.action_tempo));
    }

    @Test
    public void aPickedRagamIsMarkedShownAndPlayed() throws Exception {
        host.click(R.id.ragam);
        // Despite its name, this holds the ragam scroll view, not the dialog.
        View dialog = dialog().findViewById(R.id.ragamScrollView);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sMadhyamLayout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.pMadhyamLayout).getVisibility());
        LinearLayout chakram3 = dialog.findViewById(R.id.chakram3);
        LinearLayout chakram5 = dialog.findViewById(R.id.chakram5);
        // Ragam number = (chakram − 1) × 6 + child + 1. Here that is 4 × 6 + 4 + 1 = 29, and
        // chakram 3, child 2 gives 15, the start-up ragam, which turns back to white.
        chakram5.getChildAt(4).performClick();
        assertEquals(Color.CYAN, ((ColorDrawable) chakram5.getChildAt(4).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) chakram3.getChildAt(2).getBackground()).getColor());
        assertEquals("29. Dheerasankarabharanam (S R2 G3 M1 P D2 N3 S)", host.text(R.id.ragam));
        // In ragam 29, r is R2, two semitones above S, so it plays at the base semitone 1 plus 2.
        assertEquals(1 + 2, (int) semitone(host.playNotation("r")));

        dialog().findViewById(R.id.pMadhyam).performClick();
        ((LinearLayout) dialog().findViewById(R.id.chakram7)).getChildAt(3).performClick();
        // Reopening the chooser shows that the M2 choice kept the M1 chakrams hidden.
        host.click(R.id.ragam);
        assertEquals(View.GONE, dialog().findViewById(R.id.sMadhyamLayout).getVisibility());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.pMadhyamLayout).getVisibility());
        assertEquals("40. Navaneetam (S R1 G1 M2 P D2 N2 S)", host.text(R.id.ragam));
    }

    @Test
    public void theVolumeFollowsTheBar() {
        host.activity.onClick_volumeAdjust(null);
        TextView label = dialog().findViewById(R.id.volumeTextView);
        assertEquals("Volume (100%)", label.getText().toString());
        ((SeekBar) dialog().findViewById(R.id.volumeSeekBar)).setProgress(49);
        // Progress 49 reads as 50%, one above the progress, and the track's left volume becomes
        // 0.5.
        assertEquals("Volume (50%)", label.getText().toString());
        // Reads private fields by reflection: the service's `audioTrackStream`, then that
        // `AudioTrack`'s `mLeftVolume`.
        AudioTrack track = ReflectionHelpers.getField(host.service.get(), "audioTrackStream");
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0.001f);
    }

    @Test
    public void helpOpens() {
        host.activity.onClick_helpIcon(null);
        assertTrue(dialog().isShowing());
        assertEquals("Notation Help", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void keepScreenOnTogglesTheFlagAndIsSaved() {
        host.menu(R.id.action_keep_screen);
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Closing and relaunching checks that the flag is restored from saved state, not merely
        // left on the old window.
        host.close();
        host.launch();
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(host.item(R.id.action_keep_screen).isChecked());
        host.menu(R.id.action_keep_screen);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void theRagamsFollowTheMelakartaScheme() {
        String[] ragams = host.activity.getResources().getStringArray(R.array.ragams);
        String[] swaras = host.activity.getResources().getStringArray(R.array.ragaSwaram);
        String[] rg = {"R1 G1", "R1 G2", "R1 G3", "R2 G2", "R2 G3", "R3 G3"};
        String[] dn = {"D1 N1", "D1 N2", "D1 N3", "D2 N2", "D2 N3", "D3 N3"};
        assertEquals(72, ragams.length);
        for (int i = 0; i < 72; i++) {
            // For i = 28: 28 % 36 / 6 = 4 gives R2 G3, i < 36 gives M1, and 28 % 6 = 4 gives D2
            // N3, matching ragam 29 above. For i = 39: R1 G1, M2, D2 N2, matching ragam 40.
            assertEquals(ragams[i], "S " + rg[i % 36 / 6] + (i < 36 ? " M1 P " : " M2 P ") + dn[i % 6] + " S", swaras[i]);
        }
        // Array indexes start at 0 while ragam numbers start at 1, so index 14 is ragam 15.
        assertEquals("Mayamalavagowla", ragams[14]);
        assertEquals("Dheerasankarabharanam", ragams[28]);
    }
}
