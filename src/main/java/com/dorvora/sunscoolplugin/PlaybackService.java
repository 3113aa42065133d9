/*
 * Media3 session service that plays audio in the background. onCreate builds an ExoPlayer and a
 * MediaSession, hands both to the BackGroundPlayer singleton when one exists, and requests audio
 * focus; below API 34, with no Unity activity, it also resumes the last played track from app
 * storage or a remote URL. The session callback adds three custom commands that switch shuffle and
 * repeat modes, update the notification button and report the mode back. onDestroy abandons focus
 * and releases player, session and BackGroundPlayer in that order.
 */
package com.dorvora.sunscoolplugin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOError;
import java.io.IOException;

@UnstableApi
public final class PlaybackService extends MediaSessionService {

    private final static String LOGTAG = "PlaybackService";
    /**
     * Null until onCreate finishes building it, and null again after onDestroy; onGetSession
     * returns it, and a null session rejects the controller.
     */
    private MediaSession mediaSession = null;

    Context context;

    private AudioManager audioManager;
    /**
     * Only built on API 26 and later; onDestroy checks it for null before abandoning focus with
     * it.
     */
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    /**
     * Runs on the main thread, the thread the player and session are used from.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable myRunnable;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOGTAG, "onCreate --- called!");

        // Declared outside the try so the player built there is still reachable for the focus
        // listener and playback below.
        ExoPlayer exoPlayer = null;
        try {
            this.context = getApplicationContext();
            Log.d(LOGTAG, "onCreate --- context = " + this.context.toString());

            // Without a context the service stops itself before building any player.
            if(context == null){
                Log.d(LOGTAG, "onCreate context = NULL !!! -> stop");

                stopForeground(STOP_FOREGROUND_REMOVE);

                stopSelf();
                return;
            }

            PackageManager pm = context.getPackageManager();
            if(pm == null){
                Log.d(LOGTAG, "onCreate PackageManager pm = NULL !!! -> stop");

                stopSelf();
                return;
            }

            // The launch intent becomes the session activity, so tapping the media notification
            // opens the app; FLAG_IMMUTABLE is required for pending intents on API 31 and later.
            Intent launchIntentForPackage = pm.getLaunchIntentForPackage(context.getPackageName());
            int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent activity = PendingIntent.getActivity(context, 0, launchIntentForPackage, flag);

            // Passing true lets ExoPlayer handle audio focus for these attributes by itself, in
            // addition to the manual request below.
            exoPlayer = new ExoPlayer.Builder(this)
                    .setAudioAttributes(AudioAttributes.DEFAULT, true)
                    .build();

             // The notification starts with the repeat-one button, matching the REPEAT_ONE branch
             // of the callback.
             mediaSession = new MediaSession
                     .Builder(this, exoPlayer)
                     .setSessionActivity(activity)
                     .setCustomLayout(ImmutableList.of(Constants.PLAY_MODE.repeatOneBtn))
                     .setCallback(new CustomMediaSessionCallback())
                     .build();

            // The session is shared only when BackGroundPlayer.IsInstance() is true; otherwise
            // only this service holds it.
            if(BackGroundPlayer.IsInstance()){
                BackGroundPlayer.getInstance().mediaSession = mediaSession;
            }
        }
        catch (Throwable ex){
            Log.d(LOGTAG, "onCreate error: " + ex.getMessage());

            stopSelf();
            return;
        }

        if(BackGroundPlayer.IsInstance()){
            BackGroundPlayer.getInstance().exoPlayerO = exoPlayer;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // A final copy is needed so the anonymous focus listener can capture the player.
        final ExoPlayer finalPlayer = exoPlayer;
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Gain resumes playback, while permanent and transient loss both pause; other
                // changes such as a duckable transient loss are ignored.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Resume playback
                        if(!finalPlayer.isPlaying())
                            finalPlayer.play();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Stop playback
                        if(finalPlayer.isPlaying())
                            finalPlayer.pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Pause playback
                        if(finalPlayer.isPlaying())
                            finalPlayer.pause();
                        break;
                }
            }
        };

        requestAudioFocus();

        // # Play --------------
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE && UnityPlayer.currentActivity == null) {

            String audioUrl = "https://cdn.example/lessons/audios/809/bg.mp3";
            Uri uri = null;

            // Base directory both for the two text files and for locally stored audio.
            String persistentDataPath = context.getExternalFilesDir(null).toString();
            Log.d(LOGTAG, " --- persistentDataPath: " + persistentDataPath);

            String audioUrlDir = ReadFromFile(persistentDataPath + "/media/audioUrlDir.txt");
            Log.d(LOGTAG, " get audioUrlDir: " + audioUrlDir);

            // Keeps the path from "/lessons" on, e.g. "remote/root/lessons/5/" gives
            // "/lessons/5/"; without the marker the whole string is used.
            int ix = audioUrlDir.indexOf("/lessons");
            String audioDirPath = audioUrlDir;
            if(ix > -1) audioDirPath = audioUrlDir.substring(ix);
            Log.d(LOGTAG, " --- audioDirPath: " + audioDirPath);

            String audioName = ReadFromFile(persistentDataPath + "/media/lastPlayedFileName.txt");
            Log.d(LOGTAG, " get audioName: " + audioName);

            // An empty name leaves the path empty, and an empty File never exists, so the remote
            // branch is taken.
            String audioPath = "";
            if(!audioName.isEmpty())
                audioPath = persistentDataPath + audioDirPath + audioName;

            Log.d(LOGTAG, " --- audioPath: " + audioPath);

            File file = new File(audioPath);
            // A local copy is preferred; the remote URL is used only when the file is absent.
            if (file.exists()) {
                Log.d(LOGTAG,"Get Uri from ====== audioPath: " + audioPath);

                try {
                    // Get the URI of the file using FileProvider
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                }
                catch (IOError err)
                {
                    Log.d(LOGTAG,"Error get uri: " + err.getMessage());
                }
            }
            else {

                // Both parts must be non-empty, otherwise the fixed default URL is played.
                if(!audioUrlDir.isEmpty() && !audioName.isEmpty())
                    audioUrl = audioUrlDir + audioName;

                Log.d(LOGTAG,"Get Uri from ====== audioUrl: " + audioUrl);
                // Create a Uri from file URL
                uri = Uri.parse(audioUrl);
            }

            // uri stays null only when the local-file branch failed to get one.
            if (uri != null) {
                MediaItem mediaItem = MediaItem.fromUri(uri);

                if (mediaItem != null) {
                    // prepare and playWhenReady make playback begin once the item has buffered.
                    exoPlayer.setMediaItem(mediaItem);
                    exoPlayer.prepare();
                    exoPlayer.setPlayWhenReady(true);
                    exoPlayer.play();

                    Log.d(LOGTAG," ===============> ExoPlayer play(): ");
                }
            }
        }
    }

    // Device name built from manufacturer and model, in lower case
    public String getDeviceName() {
        // e.g. "Maker" + "X1" gives "maker x1", and "Maker" + "Maker X1" gives "maker x1" too.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // Combine manufacturer and model into the final device name, avoiding repetition
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            // If the model already starts with the manufacturer, don't prepend it again
            return model.toLowerCase();
        }

        return manufacturer.toLowerCase() + " " + model.toLowerCase();
    }

    class CustomMediaSessionCallback implements MediaSession.Callback {
        /**
         * Accepts every controller with the default commands plus the three custom actions; a
         * controller can only send custom commands listed here.
         */
        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession mSession, MediaSession.ControllerInfo controller) {

            // # Assign and Build list of custom Commands for the Activity Playback Controller
            SessionCommands sessionCommands =
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                            .add(new SessionCommand("REPEAT_ONE", new Bundle()))
                            .add(new SessionCommand("REPEAT_ALL", new Bundle()))
                            .add(new SessionCommand("SHUFFLE_ON", new Bundle()))

                            .build();

            return new MediaSession
                    .ConnectionResult
                    .AcceptedResultBuilder(mSession)
                    .setAvailableSessionCommands(sessionCommands)
                    .build();
        }

        @Override
        public boolean onMediaButtonEvent(MediaSession session, MediaSession.ControllerInfo controllerInfo, Intent intent) {
            Log.d(LOGTAG, "onMediaButtonEvent --- called!");

            // Only logs, then leaves button handling to the default implementation.
            return MediaSession.Callback.super.onMediaButtonEvent(session, controllerInfo, intent);
        }

        @Override
        public void onPlayerInteractionFinished(MediaSession session, MediaSession.ControllerInfo controllerInfo, Player.Commands playerCommands) {
            MediaSession.Callback.super.onPlayerInteractionFinished(session, controllerInfo, playerCommands);
            Log.d(LOGTAG, "onPlayerInteractionFinished --- called!");
        }

        @Override
        public void onPostConnect(MediaSession session, MediaSession.ControllerInfo controllerInfo) {
            MediaSession.Callback.super.onPostConnect(session, controllerInfo);
            Log.d(LOGTAG, "onPostConnect --- called!");
        }

        @Override
        public void onDisconnected(MediaSession session, MediaSession.ControllerInfo controllerInfo) {
            MediaSession.Callback.super.onDisconnected(session, controllerInfo);
            Log.d(LOGTAG, "onDisconnected --- called!");
        }


        /**
         * Handles the three custom actions and reports success, or RESULT_ERROR_NOT_SUPPORTED for
         * anything else.
         */
        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
                MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args) {

            boolean commandResult = true;

            // A "bgPl" value of "yes" marks the command as coming from BackGroundPlayer; a missing
            // key compares false.
            String bgPl = args.getString("bgPl");
            boolean fromBgPlayer =  "yes".equals(bgPl);

            Log.d(LOGTAG, "========> customAction = " + customCommand.customAction + " fromBgPl: " + fromBgPlayer);

            // Repeat-all is set in both cases, but shuffle is switched on only for commands not
            // from BackGroundPlayer.
            if("SHUFFLE_ON".equals(customCommand.customAction))
            {
                if(!fromBgPlayer)
                    session.getPlayer().setShuffleModeEnabled(true);

                session.getPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);

                session.setCustomLayout(session.getMediaNotificationControllerInfo(), ImmutableList.of(Constants.PLAY_MODE.shuffleEnableBtn));

                // The mode is reported back only for commands from other controllers, so a command
                // sent by BackGroundPlayer is not echoed to it.
                if(!fromBgPlayer  && BackGroundPlayer.IsInstance())
                    BackGroundPlayer.getInstance().SendPlaybackModeBtn("Shuffle");
            }
            else if("REPEAT_ALL".equals(customCommand.customAction))
            {
                // With one item or fewer nothing changes, yet commandResult stays true, so e.g. a
                // single-item playlist still gets RESULT_SUCCESS.
                if(session.getPlayer().getMediaItemCount() > 1) {

                    session.getPlayer().setShuffleModeEnabled(false);

                    session.getPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);

                    session.setCustomLayout(session.getMediaNotificationControllerInfo(), ImmutableList.of(Constants.PLAY_MODE.repeatAllBtn));

                    if(!fromBgPlayer && BackGroundPlayer.IsInstance())
                        BackGroundPlayer.getInstance().SendPlaybackModeBtn("RepeatAll");
                }
            }
            else if("REPEAT_ONE".equals(customCommand.customAction))
            {
                // Shuffle is turned off first so the single current item repeats.
                session.getPlayer().setShuffleModeEnabled(false);

                session.getPlayer().setRepeatMode(Player.REPEAT_MODE_ONE);

                session.setCustomLayout(session.getMediaNotificationControllerInfo(), ImmutableList.of(Constants.PLAY_MODE.repeatOneBtn));

                if(!fromBgPlayer  && BackGroundPlayer.IsInstance())
                    BackGroundPlayer.getInstance().SendPlaybackModeBtn("RepeatOne");

            }
            else
                commandResult = false;

            // The result is already known, so it is returned as a completed future.
            return Futures.immediateFuture(new SessionResult(commandResult ? SessionResult.RESULT_SUCCESS : SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
    }

    /**
     * Returns the whole file as a String in the platform default charset, or an empty string when
     * the file is missing or a read fails; the buffer is sized from the file length cast to int.
     */
    private  String  ReadFromFile(String filePath){
        File fFile = new File(filePath);
        String strokListStr = "";
        if(fFile.exists()){

            try{
                byte [] bytes  = new byte[(int) fFile.length()];
                FileInputStream fisFile     = new FileInputStream(fFile);
                fisFile.read(bytes);
                fisFile.close();

                strokListStr = new String(bytes);
                Log.d(LOGTAG, "Read file: " + filePath + "  " + strokListStr);

            }
            catch (IOException ex)	{	Log.d(LOGTAG, "Error write file: " + ex.getMessage());	 }
        }
        else    Log.d(LOGTAG, "Not found file: " + filePath);

        return strokListStr;
    }

    /**
     * Stream-based focus request for devices below API 26.
     */
    private int requestAudioFocusCompat() {
        return audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * The request result is ignored; on API 26 and later the request object is kept so onDestroy
     * can abandon it.
     */
    private void requestAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            requestAudioFocusCompat();
        else
        {
             android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .build();

            focusRequest =  new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                     .setAudioAttributes(audioAttributes)
                     .setOnAudioFocusChangeListener(audioFocusChangeListener)
                     .build();

            audioManager.requestAudioFocus(focusRequest);
        }
    }

     @Override
    public MediaSession onGetSession(@NonNull MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    /**
     * Removing the app's task pauses every session player and stops the service.
     */
    @Override
    public void onTaskRemoved(@Nullable Intent rootIntent) {
        Log.d(LOGTAG, "------------- onTaskRemoved !!!");

        pauseAllPlayersAndStopSelf();
    }

    private void abandonAudioFocusCompat() {
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    /**
     * Focus is abandoned before the player is released, and the player before the session, so the
     * focus listener no longer drives a released player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOGTAG, "onDestroy ### called !!!");

        if (audioManager != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(focusRequest !=null)
                    audioManager.abandonAudioFocusRequest(focusRequest);
            }
            else
                abandonAudioFocusCompat();
        }

        // The player is released before its session.
        if (mediaSession != null) {
            Player player = mediaSession.getPlayer();
            if (player != null) {
                player.release();
            }

            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
        }

        // The shared player is released and the singleton cleaned only when an instance exists.
        if(BackGroundPlayer.IsInstance())
        {
            BackGroundPlayer.getInstance().ReleasePlayerL();
            BackGroundPlayer.Clean();
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        Log.d(LOGTAG, "onStartCommand called !!! return START_NOT_STICKY ");
         // START_NOT_STICKY means the system does not recreate the service after killing it.
         return START_NOT_STICKY;
    }

    /**
     * Starts a loop on the main handler that checks once per second and stops the service once
     * Unity has no current activity; the runnable reposts itself each time, including after
     * calling stopSelf.
     */
    private void StartTime()
    {
        Log.d(LOGTAG, "+++++++ RUN RUNABLE !!!!!!");

        myRunnable = new Runnable() {
            @Override
            public void run() {

                if(UnityPlayer.currentActivity == null)
                 stopSelf();

                // Runnable  will executed every 1000 ms (1 second)
                handler.postDelayed(this, 1000);
            }
        };

        // First run after an initial delay
        handler.postDelayed(myRunnable, 1000);
    }
}
