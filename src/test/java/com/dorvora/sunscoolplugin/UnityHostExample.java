/*
 * One Robolectric run acts as both host and Unity and prints each call with its answer. It
 * launches the activity with a referral in the installReferrer property and starts the service
 * from the intent the activity queued. It then exercises keyb, plays a lesson through
 * BackGroundPlayer, presses the notification's mode button twice and stops the activity. Nothing
 * is asserted. The Unity messages logged along the way are printed at the end.
 */
package com.dorvora.sunscoolplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start example: plays the host's part, Android's and Unity's, and prints what the plug-in
 * answers. Not one of the tests; run it by name: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void print(String call, Object answer) {
        // Each answer is printed with its toString, so intents appear in Android's own text form.
        System.out.println(call + " -> " + answer);
    }

    @Test
    public void run() {
        // Android launches the activity of a store install that a friend's link brought.
        System.setProperty("installReferrer", "utm_source=invite&referralCode=FRIEND42");
        ActivityController<OverrideUnityActivity> launched;
        // finally clears the property even if create fails, so no referral leaks into tests that
        // run later in the same JVM.
        try {
            launched = Robolectric.buildActivity(OverrideUnityActivity.class).create().start();
        } finally {
            System.clearProperty("installReferrer");
        }
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        print("activity started", serviceIntent);
        // Start id 1 is used here, and the press loop below carries on with 2 and 3.
        ServiceController<PlaybackService> service =
                Robolectric.buildService(PlaybackService.class, serviceIntent).create().startCommand(0, 1);
        // Resume comes after the service's creation, because it sends the play mode read from the
        // session.
        launched.resume().visible();

        // Unity calls the strip through activity.keyb.
        KeybP keyb = launched.get().keyb;
        print("OpenKeyboard(false, black, white, 100, 30)", keyb.OpenKeyboard(false, 0xFF000000, 0xFFFFFFFF, 100, 30));
        // The wave emoji and the trademark sign make the following getText show which characters
        // it drops.
        print("setText(\"Hello \uD83D\uDC4B Unity\u2122\")", keyb.setText("Hello \uD83D\uDC4B Unity\u2122"));
        print("getText()", keyb.getText());
        print("getViewHeight()", keyb.getViewHeight());
        print("getKeyboardHeight()", keyb.getKeyboardHeight());
        print("GetKeybHeightDefault()", keyb.GetKeybHeightDefault());
        print("getMusicVolume()", keyb.getMusicVolume());
        print("dpToPx(10)", keyb.dpToPx(10));
        print("pxToDp(10)", keyb.pxToDp(10));
        print("isMailClientPresent(\"message/rfc822\")", keyb.isMailClientPresent("message/rfc822"));
        keyb.SendEmail("support@example.com", "Hello", "Sent from the example");
        print("SendEmail(...) started", shadowOf(launched.get()).getNextStartedActivity());
        print("hideKeyboard()", keyb.hideKeyboard());

        // Unity plays a lesson through BackGroundPlayer.
        BackGroundPlayer backGroundPlayer = BackGroundPlayer.getInstance();
        backGroundPlayer.CreatePlaybackService("UnityHostExample", null, "https://cdn.example/lessons/12/a.mp3");
        // exoPlayerO is the service's player, handed over while the service was created.
        Player player = backGroundPlayer.exoPlayerO;
        print("CreatePlaybackService(lesson) playing", player.isPlaying() + " " + player.getCurrentMediaItem().localConfiguration.uri);
        print("getDeviceName()", service.get().getDeviceName());

        // Unity queues a second lesson; the listener presses the media notification's mode button twice.
        player.addMediaItem(MediaItem.fromUri(Uri.parse("https://cdn.example/lessons/12/b.mp3")));
        MediaSession session = backGroundPlayer.mediaSession;
        // The press numbers double as start ids. The button is read before its press, so the
        // printed name is the mode shown at that moment, and the shuffle and repeat values are the
        // ones after it.
        for (int press = 2; press <= 3; press++) {
            CommandButton button = session.getCustomLayout(session.getMediaNotificationControllerInfo()).get(0);
            service.withIntent(new Intent(button.sessionCommand.customAction)).startCommand(0, press);
            print("notification button \"" + button.displayName + "\" pressed: shuffle, repeat mode",
                    player.getShuffleModeEnabled() + ", " + player.getRepeatMode());
        }

        // Stopping clears KeybP.isForeground, so false is printed.
        launched.pause().stop();
        print("activity stopped, isForeground", KeybP.isForeground);

        System.out.println("Unity was sent:");
        for (String message : OverrideUnityActivityTest.unityMessages())
            System.out.println("  " + message);
    }
}
