package com.velvalia.carnatic;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.jalra.JalraApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command of the README: runs the app in Robolectric with the Jalra app's stand-in
 * registered, as the installed app would be, prints what the main screen shows, saves a picture
 * of it to target/screen.png, and leaves the app. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        RuntimeEnvironment.getApplication().registerReceiver(new JalraApp(), new IntentFilter(MainService.BROADCAST_NOTIFICATION_START_M));
        Host host = new Host();
        MainActivity activity = host.activity;
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        System.out.println("Toolbar: " + activity.getTitle() + " | pitch " + menu.findItem(R.id.action_pitch).getTitle()
                + " | tempo " + menu.findItem(R.id.action_tempo).getTitle());
        System.out.println("Lesson: " + ((Spinner) activity.findViewById(R.id.lessonList)).getSelectedItem());
        System.out.println(((TextView) activity.findViewById(R.id.lessonValueTextView)).getText());
        System.out.println("Ragam: " + ((TextView) activity.findViewById(R.id.ragam)).getText());
        System.out.println(((TextView) activity.findViewById(R.id.fileName)).getText());
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
        host.close();
    }
}
