/*
 * Sends presses from the activity's KeyboardView into whichever EditText holds focus at the moment
 * of each press, and shows or hides that view as registered EditTexts gain focus, lose it or are
 * tapped. The constructor binds the key layout and the listener and starts hidden;
 * registerEditText then wires each field. Showing also asks InputMethodManager to hide the system
 * soft input, so the two keyboards are not on screen together.
 */
package com.velvalia.carnatic;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The in-app notation keyboard: it drives the KeyboardView of the layout for the EditTexts that
 * are registered with it, and keeps the system keyboard hidden.
 */
class CustomKeyboard {
    private final Activity mHostActivity;
    private final KeyboardView mKeyboardView;

    /**
     * Only onKey acts; the other callbacks are empty, so presses, committed text and swipes do
     * nothing.
     */
    private final KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Focus is looked up on each press, so one keyboard serves every registered field
            // without tracking which one it was shown for.
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            // The cancel key hides the keyboard even when no EditText has focus.
            if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hideCustomKeyboard();
            } else if (focusCurrent instanceof EditText) {
                EditText edittext = (EditText) focusCurrent;
                Editable editable = edittext.getText();
                // Selection start can exceed end when the selection was made backwards; min and
                // max put the range in order, e.g. start 4 and end 2 give 2..4.
                int start = Math.min(edittext.getSelectionStart(), edittext.getSelectionEnd());
                int end = Math.max(edittext.getSelectionStart(), edittext.getSelectionEnd());
                if (primaryCode != Keyboard.KEYCODE_DELETE) {
                    // Any other code is typed as its char over the selection; with an empty
                    // selection this inserts at the cursor, e.g. cursor 1 in "sr,g" and 'S' give
                    // "sSr,g".
                    editable.replace(start, end, String.valueOf((char) primaryCode));
                } else if (start != end) {
                    editable.delete(start, end);
                } else if (start > 0) {
                    editable.delete(start - 1, start);
                }
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };

    /**
     * @param host        the activity whose layout holds the KeyboardView
     * @param layoutId    the keys, an xml resource
     * @param viewId      the KeyboardView
     */
    CustomKeyboard(Activity host, int layoutId, int viewId) {
        mHostActivity = host;
        mKeyboardView = host.findViewById(viewId);
        mKeyboardView.setKeyboard(new Keyboard(host, layoutId));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        // The keyboard stays hidden until a registered field gains focus or is tapped.
        hideCustomKeyboard();
    }

    /**
     * The keyboard shows when the EditText is focused or tapped, and hides when it loses focus.
     */
    void registerEditText(int resId) {
        EditText edittext = mHostActivity.findViewById(resId);
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCustomKeyboard(v);
                } else {
                    hideCustomKeyboard();
                }
            }
        });
        // Tapping a field that already has focus fires no focus change, e.g. after the cancel key
        // hid the keyboard, so the click listener shows it again.
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });
    }

    /**
     * Both GONE and INVISIBLE count as not visible.
     */
    boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    private void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        InputMethodManager imm = (InputMethodManager) mHostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft input is hidden for the window of the tapped view; if no InputMethodManager is
        // available the custom keyboard still shows.
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    void hideCustomKeyboard() {
        // GONE also frees the space the keyboard took in the layout.
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }
}
