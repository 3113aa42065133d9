/*
 * A lazily created singleton sits between Unity and the playback service. CreatePlaybackService
 * starts the service only while no session is set, and it plays a URL only once the player field
 * has been filled from outside. SendPlayParam reads the play mode from the session's player and
 * sends it to Unity with UnitySendMessage. OnAppStop splits the current item's URL into a
 * directory part and a file name, saved under the app's external media folder. ReleasePlayerL
 * releases the player and clears both fields, so the next CreatePlaybackService starts the service
 * again.
 */
package com.dorvora.sunscoolplugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Unity's side of the background player: starts PlaybackService, plays what Unity asks for, and
 * tells Unity the play mode. PlaybackService hands it its session and player.
 */
public class BackGroundPlayer {

    private final static String LOGTAG = "BackGroundPlayer";
    /**
     * Created by the first getInstance call. Clean sets it back to null, after which getInstance
     * builds a fresh one whose fields are both null.
     */
    private static BackGroundPlayer instance;

    public MediaSession mediaSession;
    public ExoPlayer exoPlayerO;

    public static BackGroundPlayer getInstance() {
        if (instance == null)
            instance = new BackGroundPlayer();
        return instance;
    }

    public static boolean IsInstance() {
        return instance != null;
    }

    public static void Clean() {
        instance = null;
    }

    public void CreatePlaybackService(String caller, Context context, String audioUrl) {
        Log.d(LOGTAG, "CreatePlaybackService called from " + caller + ", audioUrl: " + audioUrl);
        // Unity's current activity then becomes the context. If it is also null, the service start
        // below throws NullPointerException.
        if (context == null)
            context = UnityPlayer.currentActivity;

        // Repeated calls while a session is known do not start the service again; they only play
        // the URL.
        if (mediaSession == null) {
            Intent intent = new Intent(context, PlaybackService.class);
            // From API 26 a service start from the background must go through
            // startForegroundService; older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        }

        // A URL given while no player is set is dropped, not kept for later. The service starts
        // asynchronously, so a URL passed on the very first call is not played.
        if (audioUrl != null && !audioUrl.isEmpty() && exoPlayerO != null) {
            // setMediaItem replaces any queued items with this single item.
            exoPlayerO.setMediaItem(MediaItem.fromUri(Uri.parse(audioUrl)));
            exoPlayerO.prepare();
            exoPlayerO.play();
        }
    }

    public void SendPlaybackModeBtn(String mode) {
        UnityPlayer.UnitySendMessage("PlatformAPIs", "OnPlaybackModeBtn", mode);
    }

    public void SendPlayParam() {
        // mediaSession must already be set; a null session throws NullPointerException here.
        Player player = mediaSession.getPlayer();
        // Shuffle wins over the repeat mode, and REPEAT_MODE_OFF is reported as RepeatAll just
        // like REPEAT_MODE_ALL.
        if (player.getShuffleModeEnabled())
            SendPlaybackModeBtn("Shuffle");
        else if (player.getRepeatMode() == Player.REPEAT_MODE_ONE)
            SendPlaybackModeBtn("RepeatOne");
        else
            SendPlaybackModeBtn("RepeatAll");
    }

    /**
     * Keeps the playing item's directory URL and file name, which PlaybackService reads when it
     * starts without Unity.
     */
    public void OnAppStop() {
        MediaItem playing = exoPlayerO != null ? exoPlayerO.getCurrentMediaItem() : null;
        if (playing == null)
            return;

        String audioUrl = playing.localConfiguration.uri.toString();
        int ix = audioUrl.lastIndexOf('/') + 1;
        // Uses Unity's current activity as the context, so it must not be null when this runs.
        File mediaDir = new File(UnityPlayer.currentActivity.getExternalFilesDir(null), "media");
        mediaDir.mkdirs();
        WriteToFile(new File(mediaDir, Constants.FILES.audioUrlDirFileName), audioUrl.substring(0, ix));
        WriteToFile(new File(mediaDir, Constants.FILES.lastPlayedFileName), audioUrl.substring(ix));
    }

    private void WriteToFile(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            out.write(text.getBytes());
        } catch (IOException ex) {
            // Errors are only logged, not rethrown, so OnAppStop still goes on to write the second
            // file.
            Log.d(LOGTAG, "Error write file: " + ex.getMessage());
        }
    }

    public void ReleasePlayerL() {
        if (exoPlayerO != null)
            exoPlayerO.release();
        // Both fields are cleared even when the player was already null, which makes the next
        // CreatePlaybackService start the service again.
        exoPlayerO = null;
        mediaSession = null;
    }
}
