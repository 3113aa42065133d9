/*
 * Stand-in for media3's MediaSession. The system's controllers are not rebuilt: the media
 * notification is the one controller, and MediaSessionService hands it the intents that press its
 * buttons or media keys. A controller is connected once, through the callback, before its first
 * command, and a command that its connection did not offer is refused.
 */
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.media3.common.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaSession {

    public static final class ControllerInfo {
        static final ControllerInfo NOTIFICATION = new ControllerInfo();

        private ControllerInfo() {
        }
    }

    public static final class ConnectionResult {
        public static final SessionCommands DEFAULT_SESSION_COMMANDS = SessionCommands.EMPTY;

        public static final class AcceptedResultBuilder {
            private SessionCommands availableSessionCommands = DEFAULT_SESSION_COMMANDS;

            public AcceptedResultBuilder(MediaSession session) {
            }

            public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands commands) {
                availableSessionCommands = commands;
                return this;
            }

            public ConnectionResult build() {
                return new ConnectionResult(availableSessionCommands);
            }
        }

        public final SessionCommands availableSessionCommands;

        private ConnectionResult(SessionCommands availableSessionCommands) {
            this.availableSessionCommands = availableSessionCommands;
        }
    }

    public interface Callback {
        default ConnectionResult onConnect(MediaSession session, ControllerInfo controller) {
            return new ConnectionResult.AcceptedResultBuilder(session).build();
        }

        default void onPostConnect(MediaSession session, ControllerInfo controller) {
        }

        default void onDisconnected(MediaSession session, ControllerInfo controller) {
        }

        default void onPlayerInteractionFinished(MediaSession session, ControllerInfo controllerInfo,
                                                 Player.Commands playerCommands) {
        }

        /** Plays or pauses the session's player for the play, pause and play/pause keys. */
        default boolean onMediaButtonEvent(MediaSession session, ControllerInfo controllerInfo, Intent intent) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            Player player = session.getPlayer();
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    player.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    player.pause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (player.isPlaying())
                        player.pause();
                    else
                        player.play();
                    return true;
                // Other keys, such as next or previous, do nothing in this stub, while media3's
                // session acts on them itself.
                default:
                    return false;
            }
        }

        default ListenableFuture<SessionResult> onCustomCommand(MediaSession session, ControllerInfo controller,
                                                                SessionCommand customCommand, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
    }

    public static final class Builder {
        private final Player player;
        private ImmutableList<CommandButton> customLayout = ImmutableList.of();
        private Callback callback = new Callback() {
        };

        public Builder(Context context, Player player) {
            this.player = player;
        }

        /** The notification's tap target; the plain notification here has none to tap. */
        public Builder setSessionActivity(PendingIntent activity) {
            return this;
        }

        public Builder setCustomLayout(List<CommandButton> layout) {
            customLayout = ImmutableList.copyOf(layout);
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public MediaSession build() {
            return new MediaSession(player, callback, customLayout);
        }
    }

    private final Player player;
    private final Callback callback;
    private final ImmutableList<CommandButton> customLayout;
    private final Map<ControllerInfo, ImmutableList<CommandButton>> controllerLayouts = new HashMap<>();
    private final Map<ControllerInfo, ConnectionResult> connections = new HashMap<>();

    private MediaSession(Player player, Callback callback, ImmutableList<CommandButton> customLayout) {
        this.player = player;
        this.callback = callback;
        this.customLayout = customLayout;
    }

    public Player getPlayer() {
        return player;
    }

    public ControllerInfo getMediaNotificationControllerInfo() {
        // This stub always gives this one fixed controller, even before it has connected, while
        // media3 gives null while the notification controller is not connected.
        return ControllerInfo.NOTIFICATION;
    }

    public void setCustomLayout(ControllerInfo controller, List<CommandButton> layout) {
        controllerLayouts.put(controller, ImmutableList.copyOf(layout));
    }

    /** The buttons that the controller shows: its own layout, else the session's. */
    public ImmutableList<CommandButton> getCustomLayout(ControllerInfo controller) {
        ImmutableList<CommandButton> layout = controllerLayouts.get(controller);
        return layout != null ? layout : customLayout;
    }

    public void release() {
        for (ControllerInfo controller : connections.keySet())
            callback.onDisconnected(this, controller);
        connections.clear();
    }

    boolean dispatchMediaButton(Intent intent) {
        connect(ControllerInfo.NOTIFICATION);
        return callback.onMediaButtonEvent(this, ControllerInfo.NOTIFICATION, intent);
    }

    ListenableFuture<SessionResult> dispatchCustomCommand(SessionCommand command, Bundle args) {
        if (!connect(ControllerInfo.NOTIFICATION).availableSessionCommands.contains(command))
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
        return callback.onCustomCommand(this, ControllerInfo.NOTIFICATION, command, args);
    }

    private ConnectionResult connect(ControllerInfo controller) {
        ConnectionResult result = connections.get(controller);
        if (result == null) {
            result = callback.onConnect(this, controller);
            connections.put(controller, result);
            callback.onPostConnect(this, controller);
        }
        return result;
    }
}
