/*
 * Drives CustomKeyboard through its real KeyboardView: type finds each key by label and sends a
 * touch down and up at its centre, and showKeyboard opens the Notation tab and focuses the
 * notation field so the keyboard appears. Also checks that Back hides the keyboard before the
 * app's double-press exit prompt begins.
 */
package com.velvalia.carnatic;

import static com.velvalia.carnatic.Host.semitone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private final Host host = new Host();
    private final KeyboardView keyboardView = host.view(R.id.keyboardView);
    private final EditText notation = host.view(R.id.customLesson);

    /**
     * Labels are separated by spaces; a label that matches no key presses nothing, and one that
     * matches several presses each.
     */
    private void type(String labels) {
        for (String label : labels.split(" ")) {
            for (Keyboard.Key key : keyboardView.getKeyboard().getKeys()) {
                if (label.equals(key.label.toString())) {
                    long now = SystemClock.uptimeMillis();
                    int x = key.x + key.width / 2, y = key.y + key.height / 2;
                    keyboardView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    keyboardView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
        // Runs what the touches posted to the main looper over 100 ms, so the edits land before
        // the asserts.
        host.idle(100);
    }

    private void showKeyboard() {
        host.click(R.id.notationLayoutHeader);
        notation.requestFocus();
        host.idle(100);
        assertEquals(View.VISIBLE, keyboardView.getVisibility());
    }

    @Test
    public void theKeysTypeAtTheCursorAndThePlayButtonPlaysIt() throws Exception {
        showKeyboard();
        type("s r , g");
        assertEquals("sr,g", notation.getText().toString());
        notation.setSelection(1);
        // With the cursor at 1, "S +" inserts two characters: "sr,g" becomes "sS+r,g".
        type("S +");
        assertEquals("sS+r,g", notation.getText().toString());
        notation.setSelection(2, 4);
        type("m");
        // The selection 2..4 holds "+r", which m replaces: "sSm,g", with the cursor after m.
        assertEquals("sSm,g", notation.getText().toString());
        type("Del Del");
        // Each Del removes the character before the cursor: m, then S, leaving "s,g".
        assertEquals("s,g", notation.getText().toString());
        notation.setSelection(0, 1);
        // With "s" selected, Del removes just it; Hide then sets the keyboard GONE.
        type("Del Hide");
        assertEquals(",g", notation.getText().toString());
        assertEquals(View.GONE, keyboardView.getVisibility());

        notation.setSelection(0);
        host.click(R.id.playButton);
        // The comma plays first as a rest, then g sounds 5 semitones above C4.
        assertNull(semitone(host.write()));
        assertEquals(5, (int) semitone(host.write()));
    }

    @Test
    public void backHidesTheKeyboardWithoutArmingTheExit() {
        showKeyboard();
        // The first Back only hides the keyboard: no toast; the second shows the exit prompt
        // without finishing.
        host.activity.onBackPressed();
        assertEquals(View.GONE, keyboardView.getVisibility());
        assertNull(ShadowToast.getLatestToast());
        host.activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());
    }
}
