/*
 * Stand-in for media3's MediaSessionService. The system's media notification and media buttons
 * are not rebuilt: they reach the service as started intents. An ACTION_MEDIA_BUTTON intent goes
 * to the session's media button handling; an intent whose action is a custom command, with its
 * args as extras, is a press of the notification's button.
 */
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

public abstract class MediaSessionService extends Service {

    @Nullable
    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    @Nullable
    @Override
    public IBinder onBind(@Nullable Intent intent) {
        return null;
    }

    public void pauseAllPlayersAndStopSelf() {
        MediaSession session = onGetSession(MediaSession.ControllerInfo.NOTIFICATION);
        if (session != null)
            session.getPlayer().pause();
        stopSelf();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        MediaSession session = onGetSession(MediaSession.ControllerInfo.NOTIFICATION);
        if (session == null || intent == null || intent.getAction() == null)
            return START_STICKY;
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            session.dispatchMediaButton(intent);
        } else {
            Bundle args = intent.getExtras();
            session.dispatchCustomCommand(new SessionCommand(intent.getAction(), Bundle.EMPTY),
                    args != null ? args : Bundle.EMPTY);
        }
        return START_STICKY;
    }
}
