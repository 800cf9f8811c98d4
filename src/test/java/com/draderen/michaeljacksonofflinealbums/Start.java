package com.draderen.michaeljacksonofflinealbums;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not a test: it starts an album screen as the launcher would, does the host's
 * part, and prints what the screen shows. Surefire runs it only when named:
 * mvn -q test -Dtest=Start -Dalbum=Audio471013
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Chosen with -Dalbum=, with Audio471013 as the default.
        String album = System.getProperty("album", "Audio471013");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The dot keeps a class whose name merely ends with the album text from matching.
            if (entry.activityInfo.name.endsWith("." + album)) {
                Activity screen = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(host.app, entry.activityInfo.name)).setup().get();
                // Runs what the screen started, so the track list is filled before printing.
                host.drive();
                System.out.println(screen.getTitle());
                ListView tracks = screen.findViewById(R.id.tracks);
                for (int i = 0; i < tracks.getCount(); i++) {
                    System.out.println("  " + tracks.getItemAtPosition(i));
                }
                return;
            }
        }
        // Reached only when no launcher entry of the package ends in the album name.
        throw new IllegalArgumentException("No launcher entry " + album);
    }
}
