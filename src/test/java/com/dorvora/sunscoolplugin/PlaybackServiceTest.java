/*
 * Robolectric tests run PlaybackService and BackGroundPlayer together. launch() builds and starts
 * the activity, builds the service from the intent that the activity queued, creates and starts
 * it, and only then resumes the activity. The session is reached through onGetSession. A
 * notification press is imitated by starting the service with the custom action of the first
 * custom-layout button. Every start command takes a new id from startId. Unity messages are read
 * back with OverrideUnityActivityTest.unityMessages. The resume-without-Unity tests fake an API 33
 * device by rewriting Build.VERSION.SDK_INT.
 */
package com.dorvora.sunscoolplugin;

import static com.dorvora.sunscoolplugin.OverrideUnityActivityTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The background player: PlaybackService and Unity's side of it, BackGroundPlayer (jobs 10 to 17). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /**
     * lessons/12/a.mp3 is the relative path that the local-copy test mirrors under the external
     * files directory.
     */
    private static final String LESSON_URL = "https://cdn.example/lessons/12/a.mp3";

    private ActivityController<OverrideUnityActivity> activity;
    private ServiceController<PlaybackService> service;
    /**
     * Each start command takes the next id, the way Android numbers them. JUnit makes a new test
     * instance per test, so every test starts again at 1.
     */
    private int startId = 1;

    @Before
    public void freshHost() {
        // Without this reset the singleton would carry a released player and a stale session over
        // from an earlier test.
        UnityPlayer.currentActivity = null;
        BackGroundPlayer.Clean();
    }

    /** What Android does when Unity launches: the activity, then the service that it asked for. */
    private void launch() {
        // Only create and start at first, because starting the activity is what queues the service
        // start.
        activity = Robolectric.buildActivity(OverrideUnityActivity.class).create().start();
        // Robolectric only records the start, so the service is built from that recorded intent
        // and sees what the activity sent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service must exist before resume. Resume sends the play mode read from the session,
        // which the service hands to BackGroundPlayer when it is created.
        service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, startId++);
        activity.resume();
    }

    private MediaSession session() {
        // Null controller info still returns the service's session in these tests.
        return service.get().onGetSession(null);
    }

    private void startService(Intent intent) {
        service.withIntent(intent).startCommand(0, startId++);
    }

    /** The media notification's button: its press carries the button's custom action. */
    private CommandButton notificationButton() {
        // Only index 0 is used: the play-mode button that the notification shows.
        return session().getCustomLayout(session().getMediaNotificationControllerInfo()).get(0);
    }

    private void pressNotificationButton() {
        // The button's custom action becomes an intent action, which is the path a notification
        // press takes.
        startService(new Intent(notificationButton().sessionCommand.customAction));
    }

    @Test
    public void onStartStartsTheServiceWhichHandsOverItsSessionAndResumeSendsThePlayMode() {
        activity = Robolectric.buildActivity(OverrideUnityActivity.class).create().start();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());

        // Creating the service alone, with no start command, is enough for it to fill the
        // singleton's session and player fields.
        PlaybackService playbackService = Robolectric.buildService(PlaybackService.class, started).create().get();
        BackGroundPlayer backGroundPlayer = BackGroundPlayer.getInstance();
        assertSame(playbackService.onGetSession(null), backGroundPlayer.mediaSession);
        assertSame(backGroundPlayer.mediaSession.getPlayer(), backGroundPlayer.exoPlayerO);

        activity.resume();
        // A fresh player has shuffle off and REPEAT_MODE_OFF, which SendPlayParam reports as
        // RepeatAll.
        assertEquals(List.of("PlatformAPIs.OnPlaybackModeBtn: RepeatAll"), unityMessages());
    }

    @Test
    public void notificationButtonCyclesThePlayModesAndTellsUnity() {
        launch();
        Player player = session().getPlayer();
        // Two items are queued, because the switch to repeat all needs more than one, as
        // repeatAllWithOneItemChangesNothing shows.
        player.addMediaItem(MediaItem.fromUri(Uri.parse(LESSON_URL)));
        player.addMediaItem(MediaItem.fromUri(Uri.parse("https://cdn.example/lessons/12/b.mp3")));

        // The presses step through the modes. The first moves from off to repeat all. The second
        // turns shuffle on and keeps repeat all. The third sets repeat one with shuffle off. After
        // each press the button names the mode now current.
        pressNotificationButton();
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertFalse(player.getShuffleModeEnabled());
        assertSame(Constants.PLAY_MODE.repeatAllBtn, notificationButton());

        pressNotificationButton();
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertTrue(player.getShuffleModeEnabled());
        assertSame(Constants.PLAY_MODE.shuffleEnableBtn, notificationButton());

        pressNotificationButton();
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        assertFalse(player.getShuffleModeEnabled());
        assertSame(Constants.PLAY_MODE.repeatOneBtn, notificationButton());

        // The first RepeatAll comes from resume in launch(); each press then reports its new mode.
        assertEquals(List.of("PlatformAPIs.OnPlaybackModeBtn: RepeatAll", "PlatformAPIs.OnPlaybackModeBtn: RepeatAll",
                "PlatformAPIs.OnPlaybackModeBtn: Shuffle", "PlatformAPIs.OnPlaybackModeBtn: RepeatOne"), unityMessages());
    }

    @Test
    public void repeatAllWithOneItemChangesNothing() {
        launch();
        // CreatePlaybackService queues exactly one item.
        BackGroundPlayer.getInstance().CreatePlaybackService("unity", null, LESSON_URL);

        // With one item the request leaves REPEAT_MODE_OFF and the repeat-one button in place, and
        // nothing beyond launch's message reaches Unity.
        startService(new Intent(Constants.PLAY_MODE.REPEAT_ALL_MODE));

        assertEquals(Player.REPEAT_MODE_OFF, session().getPlayer().getRepeatMode());
        assertSame(Constants.PLAY_MODE.repeatOneBtn, notificationButton());
        assertEquals(List.of("PlatformAPIs.OnPlaybackModeBtn: RepeatAll"), unityMessages());
    }

    @Test
    public void shuffleFromBackGroundPlayerIsNotReportedToUnity() {
        launch();
        Bundle args = new Bundle();
        // The bgPl extra marks the request as coming from the background player. The switch then
        // changes the player and the button but sends Unity nothing new.
        args.putString("bgPl", "yes");

        startService(new Intent(Constants.PLAY_MODE.SHUFFLE_MODE).putExtras(args));

        assertEquals(Player.REPEAT_MODE_ALL, session().getPlayer().getRepeatMode());
        assertSame(Constants.PLAY_MODE.shuffleEnableBtn, notificationButton());
        assertEquals(List.of("PlatformAPIs.OnPlaybackModeBtn: RepeatAll"), unityMessages());
    }

    @Test
    public void unknownCommandIsNotSupported() throws Exception {
        launch();
        // CustomMediaSessionCallback is an inner class, so it is built on the running service
        // instance.
        PlaybackService.CustomMediaSessionCallback callback = service.get().new CustomMediaSessionCallback();

        // get() waits on the returned future. An action outside the play modes completes it with
        // RESULT_ERROR_NOT_SUPPORTED instead of throwing.
        SessionResult result = callback.onCustomCommand(session(), session().getMediaNotificationControllerInfo(),
                new SessionCommand("NEXT_LESSON", new Bundle()), new Bundle()).get();

        assertEquals(SessionResult.RESULT_ERROR_NOT_SUPPORTED, result.resultCode);
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() {
        launch();
        BackGroundPlayer.getInstance().CreatePlaybackService("unity", null, LESSON_URL);
        // The service asks AudioManager for focus with its own listener. The shadow hands back the
        // last request, so the test can call that listener as the system would.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(service.get().getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        // Losing focus pauses the player, and a later gain plays it again.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(session().getPlayer().isPlaying());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(session().getPlayer().isPlaying());
    }

    /** Unity played the lesson, the app stopped, then the service starts alone below API 34. */
    private MediaItem resumeWithoutUnity(String lessonUrl) {
        launch();
        if (lessonUrl != null)
            BackGroundPlayer.getInstance().CreatePlaybackService("unity", null, lessonUrl);
        // Both the activity and the service are destroyed, so the new service has no singleton to
        // learn from. It has only what was saved on the way down.
        activity.pause().stop().destroy();
        service.destroy();

        // The service resumes by itself only below API 34. finally puts 35 back even when the
        // assertion fails, so later tests do not see 33.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            // No intent and no activity: the service is created the way the system would bring it
            // back, and it has to start playing on its own.
            Player player = Robolectric.buildService(PlaybackService.class).create().get().onGetSession(null).getPlayer();
            assertTrue(player.isPlaying());
            return player.getCurrentMediaItem();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void serviceAloneResumesTheLastLessonFromItsUrl() {
        assertEquals(LESSON_URL, resumeWithoutUnity(LESSON_URL).localConfiguration.uri.toString());
    }

    @Test
    public void serviceAloneResumesTheLocalCopyOfTheLastLesson() throws Exception {
        // An existing file at the URL's path under external files makes the service play the local
        // copy instead of the URL.
        File local = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "lessons/12/a.mp3");
        local.getParentFile().mkdirs();
        local.createNewFile();

        // The copy is played through a content URI with the plug-in's fileprovider authority. In
        // the FileProvider stub, that URI's path is the file's absolute path.
        assertEquals("content://com.dorvora.sunscoolplugin.fileprovider" + local.getAbsolutePath(),
                resumeWithoutUnity(LESSON_URL).localConfiguration.uri.toString());
    }

    @Test
    public void serviceAloneWithoutALastLessonPlaysTheDefaultUrl() {
        // With no lesson saved, the service falls back to a fixed default URL.
        assertEquals("https://cdn.example/lessons/audios/809/bg.mp3",
                resumeWithoutUnity(null).localConfiguration.uri.toString());
    }

    @Test
    public void mediaButtonsPauseAndPlay() {
        launch();
        BackGroundPlayer.getInstance().CreatePlaybackService("unity", null, LESSON_URL);

        // Media buttons arrive as start intents carrying a key-down event. Pause stops playback,
        // and play resumes it.
        startService(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertFalse(session().getPlayer().isPlaying());

        startService(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertTrue(session().getPlayer().isPlaying());
    }

    @Test
    public void unityPlaysAnAudioUrlOnTheServicesPlayer() {
        launch();

        // The service is running and the session is set, so the URL plays at once on the service's
        // own player.
        BackGroundPlayer.getInstance().CreatePlaybackService("unity", null, LESSON_URL);

        Player player = session().getPlayer();
        assertTrue(player.isPlaying());
        assertEquals(LESSON_URL, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The running service is not started again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void taskRemovedPausesAndStopsAndDestroyReleasesEverything() {
        launch();
        BackGroundPlayer.getInstance().CreatePlaybackService("unity", null, LESSON_URL);
        Player player = session().getPlayer();
        // START_NOT_STICKY tells the system not to recreate the service after killing it. A null
        // intent is accepted here.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, startId++));

        // Removing the task pauses the player and makes the service stop itself.
        service.get().onTaskRemoved(null);
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Destroying the service drops the singleton. The released player cannot be prepared back
        // into playing.
        service.destroy();
        assertFalse(BackGroundPlayer.IsInstance());
        player.prepare();
        player.play();
        assertFalse(player.isPlaying());
    }

    @Test
    public void activityDestroyReleasesTheBackgroundPlayer() {
        launch();
        BackGroundPlayer.getInstance().CreatePlaybackService("unity", null, LESSON_URL);
        Player player = session().getPlayer();

        // Destroying the activity releases the player and clears the singleton's player field. The
        // player held from before no longer plays.
        activity.pause().stop().destroy();

        assertNull(BackGroundPlayer.getInstance().exoPlayerO);
        assertFalse(player.isPlaying());
    }

    @Test
    public void deviceNameIsLowerCaseWithTheMakerOnce() {
        // The service is built but not created, because getDeviceName needs no lifecycle.
        PlaybackService playbackService = Robolectric.buildService(PlaybackService.class).get();
        ShadowBuild.setManufacturer("Maker");

        // The maker shows once whether or not the model already contains it, and the result is
        // lowercased. Maker with Maker X1 gives maker x1, and Maker with X1 gives maker x1 too.
        ShadowBuild.setModel("Maker X1");
        assertEquals("maker x1", playbackService.getDeviceName());

        ShadowBuild.setModel("X1");
        assertEquals("maker x1", playbackService.getDeviceName());
    }
}
