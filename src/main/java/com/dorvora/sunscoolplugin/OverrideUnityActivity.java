/*
 * Unity host activity that adds lifecycle hooks around the game. On create it registers MemoryBoss
 * and reads the install referrer once, passing any referral code to the Unity object PlatformAPIs.
 * Resume and stop keep KeybP.isForeground in step with visibility, while start, resume, stop and
 * destroy drive the BackGroundPlayer singleton. Results of activities started for sharing come
 * back through onActivityResult and go to Unity as strings.
 */
package com.dorvora.sunscoolplugin;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;

public class OverrideUnityActivity extends UnityPlayerActivity  {

    /**
     * Held for the activity's lifetime after onCreate registers it, so trim-memory events can
     * clear the foreground flag.
     */
    MemoryBoss mMemoryBoss;

    public KeybP keyb = new KeybP(this);

    String LOGTAG = "OverrAct";

    /**
     * Only written to the log in onCreate.
     */
    String PluginVERSION = "2.0.652.1";

    /**
     * Stays null if the builder throws, and then no referrer lookup is attempted.
     */
    InstallReferrerClient referrerClient;

    /**
     * Guards startMusicService; nothing in this class sets it back to false, so any call after the
     * first does nothing.
     */
    private boolean isServiceRunning = false;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(LOGTAG, "onCreate called! PluginVersion = " + PluginVERSION);

        mMemoryBoss = new MemoryBoss();
        // Registered after super.onCreate so onTrimMemory can mark the app as not in the
        // foreground once its UI is hidden.
        registerComponentCallbacks(mMemoryBoss);

        // ================ GET REFERRAL VALUE ================
        try
        {
            referrerClient = InstallReferrerClient.newBuilder(this).build();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (referrerClient != null) {
            referrerClient.startConnection(new InstallReferrerStateListener() {

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only OK is handled; any other response code skips straight to endConnection
                    // below.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                Log.d(LOGTAG, "Connection Referrer established");
                                ReferrerDetails response = referrerClient.getInstallReferrer();

                                // A null response becomes an empty string, so the indexOf check
                                // fails and only the log line runs.
                                String ReferrerUrl = response != null ? response.getInstallReferrer() : "";
                                // Matches the bare key too, so "referralCode" without "=" enters
                                // this branch but the split then yields one element.
                                if(ReferrerUrl.indexOf("referralCode") > -1)
                                {
                                    // Everything after the first "referralCode=" up to any later
                                    // occurrence goes to Unity undecoded, e.g.
                                    // "utm_source=x&referralCode=XYZ" yields "XYZ".
                                    // The key with nothing after it, or without "=", gives no
                                    // code.
                                    String arr[] = ReferrerUrl.split("referralCode=");
                                    String DeepLink_B64 =  arr.length > 1 ? arr[1] : null;

                                    Log.d(LOGTAG,"DeepLink_B64: " + DeepLink_B64);
                                    if(DeepLink_B64 != null && !DeepLink_B64.isEmpty())
                                    {
                                        // Sent to the Unity GameObject PlatformAPIs, method
                                        // OnGetReferral, only when a non-empty code was found.
                                        UnityPlayer.UnitySendMessage("PlatformAPIs", "OnGetReferral", DeepLink_B64);
                                    }
                                }
                                else Log.d(LOGTAG,"ReferrerUrl: " + ReferrerUrl);


                            } catch (RemoteException e) {
                                // A failed read is only logged; endConnection below still runs
                                // because it sits after the switch.
                                e.printStackTrace();
                            }
                            break;
                    }
                    // The referrer is read once, so the service binding is not kept.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(LOGTAG, "onStart Called!");

        // Runs on every start, including each return from the background.
        BackGroundPlayer.getInstance().CreatePlaybackService("onStart", null, "");
    }

    /**
     * Starts PlaybackService at most once per activity instance; on API 26 and later it must be
     * started as a foreground service.
     */
    private void startMusicService() {
        // Only start the service if it's not already running
        if (!isServiceRunning) {
            Log.d(LOGTAG," ###============================ Start ForegroundService MediaService ======================###");
            Intent intent = new Intent(this, PlaybackService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);

            isServiceRunning = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOGTAG, "onResume() , set isForeground = true");
        // Set on every resume and cleared in onStop and by MemoryBoss, so it tracks whether the
        // activity is visible.
        KeybP.isForeground = true;

        // The media session is assigned by PlaybackService once it is created, so before that
        // nothing is sent.
        if(BackGroundPlayer.getInstance().mediaSession != null)
            BackGroundPlayer.getInstance().SendPlayParam();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOGTAG, "onPause()");
    }

    @Override
    protected  void onStop() {
        super.onStop();

        KeybP.isForeground = false;

        Log.d(LOGTAG, "onStop() , set isForeground = false");

        BackGroundPlayer.getInstance().OnAppStop();
    }


    @Override
    protected void onDestroy(){
        // The background player is released before the base class tears the Unity player down.
        BackGroundPlayer.getInstance().ReleasePlayerL();
        super.onDestroy();

        Log.d(LOGTAG, "onDestroy called!");
    }

    /**
     * Encodes the input as UTF-16BE bytes and Base64-decodes those bytes, then builds a String
     * with the platform default charset; if the encoding is unsupported the empty byte array gives
     * an empty string.
     */
    private static String decodeBase64(String string) {
        byte [] base64Data = new byte[0];
        try {
            base64Data = Base64.decode(string.getBytes("UTF-16BE"),
                    Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String decodedData = new String(base64Data);

        return decodedData;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("myLogs", "requestCode = " + requestCode + ", resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // 55 reports to OnSharePictureRes and 56 to OnShareRes with the result code as text, e.g.
        // resultCode RESULT_OK arrives as "-1".
        if(requestCode == 55){	// # Image code
            UnityPlayer.UnitySendMessage("PlatformAPIs", "OnSharePictureRes", "" + resultCode);
        }
        else
        if(requestCode == 56){	// # Text code
            UnityPlayer.UnitySendMessage("PlatformAPIs", "OnShareRes", "" + resultCode);
        }
        else {
            // Any other request code still reaches OnShareRes, but with a message carrying the
            // code instead of a result.
            UnityPlayer.UnitySendMessage("PlatformAPIs", "OnShareRes", "##### requestCode = " + requestCode);
        }
    }

}
