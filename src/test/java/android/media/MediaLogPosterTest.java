/*
 * Checks the messages MediaLogPoster sends as service-start intents under Robolectric. Each test
 * runs started(), makes post calls, and assertPosted matches the msgType extra and the whole
 * message, which opens with app name, app version, a 32-hex-digit session uuid and type=3. Other
 * tests cover posts dropped before init or with a null context, uuid renewal on init, and where
 * the app name and version come from.
 */
package android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MediaLogPosterTest {
    private static final String URL = "http://h/v?a=1&b=2";
    /**
     * URL as it must appear after url=, with :, /, ?, = and & percent-escaped.
     */
    private static final String ENCODED = "http%3A%2F%2Fh%2Fv%3Fa%3D1%26b%3D2";

    /**
     * JUnit builds a new instance per test method, so each test gets a fresh poster and an empty
     * queue of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);
    private final MediaLogPoster poster = new MediaLogPoster();

    private MediaLogPoster started() {
        poster.init(app, URL, 3);
        return poster;
    }

    /** Checks the one service started since the last call and returns its message's uuid. */
    private String assertPosted(String msgType, String tail) {
        Intent intent = shadowApp.getNextStartedService();
        assertEquals("com.letv.medialog/.MediaLogService", intent.getComponent().flattenToShortString());
        assertEquals(msgType, intent.getStringExtra("msgType"));
        String message = intent.getStringExtra("message");
        // If the message does not match, replaceFirst returns it unchanged and the next
        // assertEquals fails, so this line both extracts and checks the uuid.
        String uuid = message.replaceFirst("^appPn=&appVer=null&uuid=([0-9a-f]{32})&.*", "$1");
        assertEquals("appPn=&appVer=null&uuid=" + uuid + "&type=3" + tail, message);
        // Exactly one start per post call: a second intent fails here.
        assertNull(shadowApp.getNextStartedService());
        return uuid;
    }

    @Test
    public void initStartsASessionWithoutPosting() {
        assertFalse(poster.isInit());
        started();
        assertTrue(poster.isInit());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void playInit() {
        started().postPlayInit(120, 30);
        // ut is the sum of the two arguments: 120 + 30 = 150.
        assertPosted("playInit", "&url=" + ENCODED + "&ut=150&uta=120&utb=30");
    }

    @Test
    public void playStart() {
        started().postPlayStart();
        assertPosted("playStart", "&url=" + ENCODED);
    }

    @Test
    public void playTime() {
        started().postPlayTime(60);
        assertPosted("playTime", "&dur=60");
    }

    @Test
    public void playBlockInBothForms() {
        started().postPlayBlock(4);
        assertPosted("playBlock", "&dur=4");
        poster.postPlayBlock(5, 2, 1);
        // The three-argument form appends breason and bflag from the last two arguments; crate and
        // dspeed come out as 0.
        assertPosted("playBlock", "&dur=5&breason=2&bflag=1&crate=0&dspeed=0");
    }

    @Test
    public void playSeek() {
        started().postPlaySeek();
        assertPosted("playSeek", "");
    }

    @Test
    public void playEnd() {
        started().postPlayEnd();
        assertPosted("playEnd", "");
    }

    private void postAll() {
        poster.postPlayInit(1, 2);
        poster.postPlayStart();
        poster.postPlayTime(3);
        poster.postPlayBlock(4);
        poster.postPlayBlock(5, 6, 7);
        poster.postPlaySeek();
        poster.postPlayEnd();
    }

    @Test
    public void postsAreDroppedBeforeInitAndAfterInitWithNullContext() {
        postAll();
        assertNull(shadowApp.getNextStartedService());
        // A null context still marks the poster initialized, yet every post after it is dropped.
        poster.init(null, URL, 3);
        assertTrue(poster.isInit());
        postAll();
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void uuidIsKeptUntilTheNextInit() {
        started().postPlayStart();
        String first = assertPosted("playStart", "&url=" + ENCODED);
        poster.postPlayEnd();
        assertEquals(first, assertPosted("playEnd", ""));
        // Calling init again starts a new session, so the uuid changes.
        started().postPlayEnd();
        assertNotEquals(first, assertPosted("playEnd", ""));
    }

    @Test
    public void appNameComesFromCmdlineAndVersionFromPackageManager() throws Exception {
        Process cat = new ProcessBuilder("cat").start();
        try {
            // The poster is expected to take the app name from the process with this pid; cat
            // waits on its open stdin, so it stays running until destroy in finally.
            ShadowProcess.setPid((int) cat.pid());
            PackageInfo info = new PackageInfo();
            info.packageName = "cat";
            info.versionName = "2.5";
            Shadows.shadowOf(app.getPackageManager()).installPackage(info);
            MediaLogPoster named = new MediaLogPoster();
            named.init(app, URL, 3);
            named.postPlaySeek();
            String message = shadowApp.getNextStartedService().getStringExtra("message");
            assertTrue(message, message.startsWith("appPn=cat&appVer=2.5&uuid="));
        } finally {
            cat.destroy();
        }
    }
}
