/*
 * Builds and sends playback telemetry messages as query-string text. The constructor reads the
 * current process name from /proc. init then stores the context, looks up an app version,
 * URL-encodes the media URL and fixes a base message with a fresh UUID. Each post method appends
 * its own fields to that base message and starts a named service with the message type and text as
 * intent extras. Until init has run, every post method only logs an error.
 */
package android.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.UUID;

public class MediaLogPoster {
    private final static String TAG = "MediaLogPoster";

    private Context mContext;

    private String mAppName;
    private String mAppVer;
    private String mUrl;
    private String mBaseMsg;

    /**
     * Reads the first line of /proc/<pid>/cmdline and returns it trimmed. Any exception, including
     * an empty file where readLine yields null, returns "".
     */
    private static String getAppNameByPID(int pid) {
        BufferedReader cmdlineReader = null;

        String CMDLINE = "/proc/" + pid + "/cmdline";
        try {
            File cmdlineFile = new File(CMDLINE);
            if (!cmdlineFile.exists()) {
                return "";
            }
            cmdlineReader = new BufferedReader(new FileReader(cmdlineFile));
            return cmdlineReader.readLine().trim();
        } catch (Exception ex) {
            return "";
        } finally {
            if (null != cmdlineReader) {
                try {
                    cmdlineReader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Uses the process name as a package name. A failed lookup, or a null context, returns null,
     * which later appears as the text "null" in appVer.
     */
    private String getAppVersion(String pkgName) {
        if (mContext == null)
            return null;
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(pkgName, 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public MediaLogPoster() {
        final int pid = android.os.Process.myPid();
        mAppName = getAppNameByPID(pid);
        Log.v(TAG, "app name: " + mAppName);
    }

    /**
     * Must be called before any post method. The base message is built last because it needs both
     * the name and the version. Calling init again creates a new UUID.
     */
    public void init(Context context, String url, int mediaType) {
        mContext = context;

        mAppVer = getAppVersion(mAppName);
        Log.v(TAG, "app version: " + mAppVer);

        // If encoding throws, the raw URL is kept. A null URL leaves mUrl null.
        try {
            mUrl = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            mUrl = url;
        }
        updateBaseMessage(mediaType);
    }

    /**
     * mBaseMsg is only set by init, so it serves as the init flag. A null context still passes
     * this check, but postMessage then refuses to send.
     */
    public boolean isInit() {
        return mBaseMsg != null;
    }

    /**
     * Drops the four hyphens at indexes 8, 13, 18 and 23, leaving 32 hex characters. For example,
     * 8-4-4-4-12 groups become one run of 32.
     */
    private String getUuid() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.substring(0, 8) + uuid.substring(9, 13)
                + uuid.substring(14, 18) + uuid.substring(19, 23)
                + uuid.substring(24);
        return uuid;
    }

    /**
     * The UUID is drawn once here, so every message from one init shares the same uuid value.
     */
    private void updateBaseMessage(int mediaType) {
        mBaseMsg = "appPn=" + mAppName +
                "&appVer=" + mAppVer +
                "&uuid=" + getUuid() +
                "&type=" + mediaType;
    }

    /**
     * The message is passed through unencoded. Only the URL field was encoded, in init.
     */
    private void postMessage(String msgType, String msg) {
        if (mContext == null) {
            Log.e(TAG, "mContext is null!");
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("msgType", msgType);
        intent.putExtra("message", msg);
        intent.setClassName("com.letv.medialog", "com.letv.medialog.MediaLogService");
        Log.v(TAG, "post " + msgType + ", message: " + msg);
        mContext.startService(intent);
    }

    public void postPlayInit(int uta, int utb) {
        if (!isInit()) {
            Log.e(TAG, "not init when postPlayInit");
            return;
        }
        final String msgType = "playInit";
        // The sum uses int arithmetic and wraps on overflow. For example, uta=300 and utb=200 give
        // ut=500.
        int ut = uta + utb;
        String msg = mBaseMsg + "&url=" + mUrl +
                "&ut=" + ut +
                "&uta=" + uta +
                "&utb=" + utb;
        postMessage(msgType, msg);
    }

    public void postPlayStart() {
        if (!isInit()) {
            Log.e(TAG, "the first message must be playInit");
            return;
        }
        final String msgType = "playStart";
        String msg = mBaseMsg + "&url=" + mUrl;
        postMessage(msgType, msg);
    }

    public void postPlayTime(int playTime) {
        if (!isInit()) {
            Log.e(TAG, "the first message must be playInit");
            return;
        }
        final String msgType = "playTime";
        String msg = mBaseMsg + "&dur=" + playTime;
        postMessage(msgType, msg);
    }

    public void postPlayBlock(int blockTime) {
        if (!isInit()) {
            Log.e(TAG, "the first message must be playInit");
            return;
        }
        final String msgType = "playBlock";
        String msg = mBaseMsg + "&dur=" + blockTime;
        postMessage(msgType, msg);
    }

    public void postPlayBlock(int blockTime, int reason, int flag) {
        if (!isInit()) {
            Log.e(TAG, "postBlock2 the first message must be playInit");
            return;
        }
        final String msgType = "playBlock";
        // The crate and dspeed fields are always sent as 0.
        String msg = mBaseMsg + "&dur=" + blockTime +
                "&breason=" + reason +
                "&bflag=" + flag +
                "&crate=0" +
                "&dspeed=0";
        postMessage(msgType, msg);
    }

    public void postPlaySeek() {
        if (!isInit()) {
            Log.e(TAG, "the first message must be playInit");
            return;
        }
        final String msgType = "playSeek";
        String msg = mBaseMsg;
        postMessage(msgType, msg);
    }

    public void postPlayEnd() {
        if (!isInit()) {
            Log.e(TAG, "the first message must be playInit");
            return;
        }
        final String msgType = "playEnd";
        String msg = mBaseMsg;
        postMessage(msgType, msg);
    }

}
