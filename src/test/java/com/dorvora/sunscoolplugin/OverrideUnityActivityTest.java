/*
 * Robolectric tests run OverrideUnityActivity through its lifecycle and call its keyb helper the
 * way Unity would. They check dialogs, views, intents, and the messages sent to Unity, which are
 * read back from the log under the tag Unity. An open keyboard is imitated by shrinking the
 * default display and firing a global layout pass, so all heights are measured against
 * DISPLAY_HEIGHT. freshHost resets the static state that the activity, the player and the referral
 * handling keep between tests. The referral tests feed the install referrer through the
 * installReferrer system property before launching.
 */
package com.dorvora.sunscoolplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The activity that Unity launches and its text input strip, activity.keyb (jobs 1 to 9). */
@RunWith(RobolectricTestRunner.class)
public class OverrideUnityActivityTest {

    /**
     * Robolectric's default display height in pixels at its default mdpi density. keyboard()
     * subtracts the keyboard height from it.
     */
    private static final int DISPLAY_HEIGHT = 470;

    /**
     * Returns the messages in log order. PlaybackServiceTest and UnityHostExample reuse this
     * method.
     */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    @Before
    public void freshHost() {
        // Statics outlive a single test in the same JVM. So the referrer property, Unity's
        // activity, the player singleton and the foreground flag are all reset before each test.
        System.clearProperty("installReferrer");
        UnityPlayer.currentActivity = null;
        BackGroundPlayer.Clean();
        KeybP.isForeground = false;
    }

    private OverrideUnityActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, leaving the activity fully
        // in the foreground.
        return Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();
    }

    /** The soft keyboard covers the bottom of the display; the decor view keeps its height. */
    private void keyboard(OverrideUnityActivity activity, int heightPx) {
        // Only the display shrinks, so the keyboard is the gap between the decor view and the
        // visible display. For example, 300 leaves 170 px, and 0 restores the full 470.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(DISPLAY_HEIGHT - heightPx);
        // The activity's layout listener reacts only to a global layout pass, so one is dispatched
        // by hand after the display changes.
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void openKeyboardShowsOneFieldAtTheBottomAndHideKeyboardDismissesIt() {
        KeybP keyb = launch().keyb;

        // The arguments are a hidden flag, two ARGB colours and two sizes. The 100 is the strip
        // height that the height test subtracts.
        assertEquals("ok", keyb.OpenKeyboard(false, 0xFF000000, 0xFFFFFFFF, 100, 30));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        // The strip is the first child of the dialog's content frame, and it must hold the text
        // field alone.
        ViewGroup strip = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, strip.getChildCount());
        assertTrue(strip.getChildAt(0) instanceof EditText);

        // hideKeyboard answers 0 and dismisses the same dialog.
        assertEquals(0, keyb.hideKeyboard());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void layoutListenerMarksTheStripActiveWhileTheKeyboardShowsAndDismissesItWhenItCloses() {
        OverrideUnityActivity activity = launch();
        activity.keyb.OpenKeyboard(false, 0xFF000000, 0xFFFFFFFF, 100, 30);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // A 300 px keyboard marks the strip active. Closing it to 0 clears the flag and also
        // dismisses the dialog.
        keyboard(activity, 300);
        assertTrue(activity.keyb.isActive());

        keyboard(activity, 0);
        assertFalse(activity.keyb.isActive());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void setTextFillsTheFieldAndGetTextDropsEmojiAndSymbols() {
        KeybP keyb = launch().keyb;
        keyb.OpenKeyboard(false, 0xFF000000, 0xFFFFFFFF, 100, 30);

        // The text carries an emoji surrogate pair right after Hi and a check mark at the end. The
        // field keeps both, while getText drops them and leaves Hi there.
        assertEquals("ok", keyb.setText("Hi\uD83D\uDE00 there\u2713"));
        assertEquals("Hi\uD83D\uDE00 there\u2713", keyb.setEditText.getText().toString());
        assertEquals("Hi there", keyb.getText());
    }

    @Test
    public void theStripAnswersBeforeOpenKeyboard() {
        KeybP keyb = launch().keyb;

        // With no dialog yet, getText answers an empty string and setText answers an error text
        // instead of throwing.
        assertEquals("", keyb.getText());
        assertEquals("setDialog == null", keyb.setText("Hi"));
    }

    @Test
    public void heightsComeFromTheDecorViewAndTheStrip() {
        OverrideUnityActivity activity = launch();
        KeybP keyb = activity.keyb;
        keyb.OpenKeyboard(false, 0xFF000000, 0xFFFFFFFF, 100, 30);
        keyboard(activity, 300);

        // With a 300 px keyboard and a 100 px strip, the view height is 470 - 300 - 100 = 70 and
        // the keyboard height is 300 + 100 = 400. The default report starts with the raw
        // difference of 300.
        assertEquals(DISPLAY_HEIGHT - 300 - 100, keyb.getViewHeight());
        assertEquals(300 + 100, keyb.getKeyboardHeight());
        assertTrue(keyb.GetKeybHeightDefault().startsWith("heightDiff=300 "));

        // A hidden strip takes no height.
        keyb.OpenKeyboard(true, 0xFF000000, 0xFFFFFFFF, 100, 30);
        // Reopening with the hidden flag takes the strip out of both values, giving 470 - 300 =
        // 170 and 300.
        assertEquals(DISPLAY_HEIGHT - 300, keyb.getViewHeight());
        assertEquals(300, keyb.getKeyboardHeight());
    }

    @Test
    public void musicVolumeIsTheStreamVolumeOverItsMaximum() {
        OverrideUnityActivity activity = launch();
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        shadowOf(audioManager).setStreamMaxVolume(15);
        // A volume of 6 out of a maximum of 15 gives 6 / 15 = 0.4.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);

        assertEquals(0.4f, activity.keyb.getMusicVolume(), 1e-6f);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpAndPxConvertByTheDisplaysXdpi() {
        KeybP keyb = launch().keyb;

        // xhdpi is 320 dpi, twice the 160 baseline. So 10 dp is 20 px, and 25 px is 12.5 dp,
        // rounded to 13.
        assertEquals(20, keyb.dpToPx(10));
        assertEquals(13, keyb.pxToDp(25));
    }

    @Test
    public void mailClientLookupAndSendEmail() {
        OverrideUnityActivity activity = launch();
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        // Only one mail app is known, filtered on ACTION_SEND with message/rfc822, so a lookup for
        // image/png finds nothing.
        IntentFilter sendMail = IntentFilter.create(Intent.ACTION_SEND, "message/rfc822");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, sendMail);

        assertTrue(activity.keyb.isMailClientPresent("message/rfc822"));
        assertFalse(activity.keyb.isMailClientPresent("image/png"));

        activity.keyb.SendEmail("a@b.c", "Subject", "Body");
        // SendEmail wraps the ACTION_SEND intent in a chooser. The real intent is its
        // EXTRA_INTENT, and it carries the address as the first element of an array.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("a@b.c", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void referralCodeOfTheInstallGoesToUnity() {
        // The referrer is a query string. Only the referralCode value is forwarded, and the
        // utm_source pair is ignored.
        System.setProperty("installReferrer", "utm_source=ads&referralCode=XYZ");
        launch();

        assertEquals(List.of("PlatformAPIs.OnGetReferral: XYZ"), unityMessages());
    }

    @Test
    public void referrerWithoutReferralCodeSendsNothing() {
        // The log collects across both launches, so the empty list at the end proves that neither
        // one sent anything.
        System.setProperty("installReferrer", "utm_source=ads");
        launch();
        // The key with no value after it is no code either.
        System.setProperty("installReferrer", "utm_source=ads&referralCode=");
        launch();

        assertEquals(List.of(), unityMessages());
    }

    @Test
    public void shareResultsGoToUnityByRequestCode() {
        OverrideUnityActivity activity = launch();

        // Request code 55 goes to OnSharePictureRes and 56 goes to OnShareRes, each with its
        // result code, where -1 is RESULT_OK and 0 is RESULT_CANCELED. Any other code goes to
        // OnShareRes with a marker text naming the code.
        shadowOf(activity).callOnActivityResult(55, -1, null);
        shadowOf(activity).callOnActivityResult(56, 0, null);
        shadowOf(activity).callOnActivityResult(7, -1, null);

        assertEquals(List.of("PlatformAPIs.OnSharePictureRes: -1", "PlatformAPIs.OnShareRes: 0",
                "PlatformAPIs.OnShareRes: ##### requestCode = 7"), unityMessages());
    }

    @Test
    public void foregroundFlagFollowsResumeStopAndHiddenUi() {
        ActivityController<OverrideUnityActivity> controller =
                Robolectric.buildActivity(OverrideUnityActivity.class).setup();
        // setup() ends in resume, which sets the static foreground flag.
        assertTrue(KeybP.isForeground);

        // stop clears the flag, and the restart, start and resume that follow set it again.
        controller.pause().stop();
        assertFalse(KeybP.isForeground);

        controller.restart().start().resume();
        assertTrue(KeybP.isForeground);
        // Android hands trim levels to each activity, which passes them to its registered callbacks.
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(KeybP.isForeground);
    }
}
