package com.alsania.imageclassify;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertTrue;

/**
 * The start command (see README): puts the pictures of -Dphotos=FOLDER into the media store,
 * starts the launcher activity as the phone does and prints the screen. With -Dface=PICTURE it
 * registers and logs in with that face instead and prints the main screen it reaches. Its name
 * keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String photos = System.getProperty("photos");
        assertTrue("name the photo folder: mvn -o -B test -Dtest=AppStart -Dphotos=/some/folder",
                photos != null && !photos.isEmpty());
        File[] pictures = new File(photos).listFiles((dir, name) ->
                name.toLowerCase().matches(".*\\.(jpg|jpeg|png|bmp|webp|gif)"));
        assertTrue("no folder " + photos, pictures != null);
        Arrays.sort(pictures);
        for (File picture : pictures) {
            Device.addPhoto(RuntimeEnvironment.getApplication(), picture);
        }
        System.out.println("media store: " + pictures.length + " photos from " + photos);

        String face = System.getProperty("face");
        if (face == null || face.isEmpty()) {
            System.out.println("\n" + Device.screen(Device.start()));
            return;
        }
        Activity main = Device.registerAndLogin(new File(face));
        // the first scan classifies on the app's worker threads: print once they are done
        for (int i = 0; i < 1200 && appThreadsRunning(); i++) {
            Device.idle();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        System.out.println("\n" + Device.screen(main));
    }

    /** Threads the app started (new Thread(...) in the app's class loader) that still run. */
    private static boolean appThreadsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("Thread-")
                    && thread.getContextClassLoader() == AppStart.class.getClassLoader()) {
                return true;
            }
        }
        return false;
    }
}
