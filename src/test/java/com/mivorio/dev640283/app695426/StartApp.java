package com.mivorio.dev640283.app695426;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import localserver.LocalAudioServer;

/**
 * The app's start under Robolectric, its host here: starts the local server, the app and its
 * launcher, opens the screen named by -Dscreen (a class name such as Audio217298, or a title;
 * none shows the launcher) and writes a PNG of what it shows to -Dpng (target/screen.png).
 * Run by the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        LocalAudioServer.start();
        AppHost host = new AppHost();
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        Activity shown = launcher;
        String name = System.getProperty("screen", "");
        if (!name.isEmpty()) {
            ListView list = AppStartTest.list(launcher);
            String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
            int position = -1;
            for (int i = 0; i < screens.length; i++) {
                if (screens[i].endsWith("." + name) || name.equals(list.getAdapter().getItem(i))) {
                    position = i;
                }
            }
            if (position == -1) {
                throw new IllegalArgumentException("No screen " + name + "; the launcher lists " + Arrays.toString(screens));
            }
            list.performItemClick(null, position, position);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            host.run();
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + shown.getTitle() + "; picture in " + png.getAbsolutePath());
    }
}
