/*
 * Drives MainActivity's new, open, save and delete file actions in Robolectric against real files
 * in the activity's files directory, checking the notation text, the filename label, toasts and
 * dialogs. Each test writes its files with write, calls an onClick_ handler directly, then fills
 * and confirms the latest dialog through answer, which also runs the main looper so the result
 * reaches the screen.
 */
package com.velvalia.carnatic;

import static com.velvalia.carnatic.Host.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity and service.
     */
    private final Host host = new Host();
    private final TextView notation = host.view(R.id.customLesson);

    private File file(String name) {
        return new File(host.activity.getFilesDir(), name);
    }

    private void write(String name, String text) throws Exception {
        try (FileWriter writer = new FileWriter(file(name))) {
            writer.write(text);
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()));
    }

    /**
     * Without measure and layout the ListView has no child rows, so getChildAt(0) in the delete
     * test would find nothing to click.
     */
    private static ListView list() {
        ListView list = dialog().findViewById(R.id.fileList);
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        return list;
    }

    private void answer(String fileName) {
        ((EditText) dialog().findViewById(R.id.fileName)).setText(fileName);
        ((AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the positive button posted, so the label and toasts are updated before
        // the asserts.
        host.idle(0);
    }

    @Test
    public void newClearsTheNotationAndNamesItUntitled() throws Exception {
        write("a.txt", "srg");
        host.activity.onClick_openFile(null);
        answer("a.txt");
        assertEquals("Filename: a.txt", host.text(R.id.fileName));
        host.activity.onClick_newFile(null);
        assertEquals("", notation.getText().toString());
        assertEquals("Filename: untitled.txt", host.text(R.id.fileName));
    }

    @Test
    public void saveAsksForANameOnceThenOverwrites() throws Exception {
        write("old.txt", "");
        notation.setText("srgm\npdnS");
        host.activity.onClick_saveFile(null);
        // Clicking a listed file copies its name into the name field, as the next assert shows.
        list().performItemClick(null, 0, 0);
        EditText fileName = dialog().findViewById(R.id.fileName);
        assertEquals("old.txt", fileName.getText().toString());
        // A name of only a space is refused: the field shows an error, a toast appears and the
        // label keeps untitled.txt.
        answer(" ");
        assertEquals("Give a file name", fileName.getError().toString());
        assertEquals("File name cannot be blank", ShadowToast.getTextOfLatestToast());
        assertEquals("Filename: untitled.txt", host.text(R.id.fileName));

        host.activity.onClick_saveFile(null);
        answer("varnam");
        // "varnam" is saved as varnam.txt, while "keep.TXT" below is kept as given, since it
        // already ends in a txt extension in any case.
        assertEquals("srgm\npdnS", read("varnam.txt"));
        assertEquals("Filename: varnam.txt", host.text(R.id.fileName));

        notation.setText("S");
        int dialogs = ShadowDialog.getShownDialogs().size();
        host.activity.onClick_saveFile(null);
        // Once the file has a name, save writes straight to it: no further dialog is shown.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("S", read("varnam.txt"));

        // New resets the name to untitled.txt, so the next save asks for a name again.
        host.activity.onClick_newFile(null);
        host.activity.onClick_saveFile(null);
        answer("keep.TXT");
        assertTrue(file("keep.TXT").exists());
    }

    @Test
    public void openListsTheTxtFilesAndLoadsThePickedOne() throws Exception {
        write("a.txt", "s r\ng m\n");
        write("B.TXT", "");
        write("c.dat", "");
        host.activity.onClick_openFile(null);
        ListView list = list();
        // B.TXT is listed and c.dat is not, so two rows: the extension is matched whatever its
        // case.
        assertEquals(2, list.getCount());
        // The order of the rows is not assumed; the position of a.txt is found first.
        int a = list.getItemAtPosition(0).equals("a.txt") ? 0 : 1;
        list.performItemClick(null, a, a);
        answer(((EditText) dialog().findViewById(R.id.fileName)).getText().toString());
        // The trailing newline of the file is not in the loaded text: "s r\ng m\n" loads as "s
        // r\ng m".
        assertEquals("s r\ng m", notation.getText().toString());
        assertEquals("Filename: a.txt", host.text(R.id.fileName));

        host.activity.onClick_openFile(null);
        answer("missing.txt");
        assertEquals("File does not exists", ShadowToast.getTextOfLatestToast());
        // A failed open leaves the previous filename label in place.
        assertEquals("Filename: a.txt", host.text(R.id.fileName));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsRow() throws Exception {
        write("a.txt", "");
        host.activity.onClick_openFile(null);
        ListView list = list();
        list.getChildAt(0).findViewById(R.id.fileListDelete).performClick();
        AlertDialog ask = (AlertDialog) dialog();
        // The delete icon only opens a confirmation; the file is still there until its positive
        // button.
        assertTrue(file("a.txt").exists());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle(0);
        assertFalse(file("a.txt").exists());
        // The adapter also drops the row, leaving zero rows.
        assertEquals(0, list.getAdapter().getCount());
    }
}
