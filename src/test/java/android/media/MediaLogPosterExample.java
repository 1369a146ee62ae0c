/*
 * Drives a MediaLogPoster through a complete play session under Robolectric, from init through
 * playEnd, then drains the application's record of started services so each posted message can be
 * read from the console; nothing is asserted.
 */
package android.media;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** What a player does in one play session; prints each service start that Robolectric recorded. */
@RunWith(RobolectricTestRunner.class)
public class MediaLogPosterExample {
    @Test
    public void playSession() {
        Application app = RuntimeEnvironment.getApplication();
        MediaLogPoster poster = new MediaLogPoster();
        poster.init(app, "http://example.com/play?id=7&rate=hd", 1);
        poster.postPlayInit(120, 30);
        poster.postPlayStart();
        poster.postPlayTime(60);
        poster.postPlayBlock(3);
        poster.postPlayBlock(3, 2, 1);
        poster.postPlaySeek();
        poster.postPlayEnd();

        ShadowApplication shadow = Shadows.shadowOf(app);
        Intent intent;
        // getNextStartedService removes the oldest recorded intent and returns null once none
        // remain, so the loop prints each post once, in the order it was made.
        while ((intent = shadow.getNextStartedService()) != null) {
            System.out.println(intent.getComponent().flattenToShortString() + " "
                    + intent.getStringExtra("msgType") + ": " + intent.getStringExtra("message"));
        }
    }
}
