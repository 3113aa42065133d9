/* Stand-in for media3's Player: the calls that the plug-in and its host make. */
package androidx.media3.common;

import androidx.annotation.Nullable;

public interface Player {

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    /**
     * Empty in this stub, unlike media3, where Commands holds the player's available commands.
     */
    final class Commands {
    }

    void setMediaItem(MediaItem mediaItem);

    void addMediaItem(MediaItem mediaItem);

    int getMediaItemCount();

    @Nullable
    MediaItem getCurrentMediaItem();

    void prepare();

    void setPlayWhenReady(boolean playWhenReady);

    void play();

    void pause();

    boolean isPlaying();

    void release();

    void setShuffleModeEnabled(boolean shuffleModeEnabled);

    boolean getShuffleModeEnabled();

    void setRepeatMode(int repeatMode);

    int getRepeatMode();
}
