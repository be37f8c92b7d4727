package com.velvalia.carnatic;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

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
        System.out.println("Toolbar: " + host.activity.getTitle() + " | pitch " + host.item(R.id.action_pitch).getTitle()
                + " | tempo " + host.item(R.id.action_tempo).getTitle());
        System.out.println("Lesson: " + ((Spinner) host.view(R.id.lessonList)).getSelectedItem());
        System.out.println(host.text(R.id.lessonValueTextView));
        System.out.println("Ragam: " + host.text(R.id.ragam));
        System.out.println(host.text(R.id.fileName));
        View screen = host.activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
        host.close();
    }
}
