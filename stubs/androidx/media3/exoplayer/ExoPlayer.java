/*
 * Stand-in for media3's ExoPlayer: an in-memory player, with no decoding or sound. It holds its
 * items, modes and play state, and plays once prepared with an item and play requested, until
 * paused or released.
 */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer implements Player {

    public static final class Builder {
        public Builder(Context context) {
        }

        /**
         * Both arguments are ignored. Unlike media3, this player never requests or handles audio
         * focus.
         */
        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    private final List<MediaItem> mediaItems = new ArrayList<>();
    private boolean prepared;
    private boolean playWhenReady;
    private boolean released;
    private boolean shuffleModeEnabled;
    private int repeatMode = REPEAT_MODE_OFF;

    private ExoPlayer() {
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        mediaItems.clear();
        mediaItems.add(mediaItem);
    }

    @Override
    public void addMediaItem(MediaItem mediaItem) {
        mediaItems.add(mediaItem);
    }

    @Override
    public int getMediaItemCount() {
        return mediaItems.size();
    }

    @Nullable
    @Override
    public MediaItem getCurrentMediaItem() {
        // Always returns the first item, unlike media3, which returns the item at the current
        // index.
        return mediaItems.isEmpty() ? null : mediaItems.get(0);
    }

    @Override
    public void prepare() {
        prepared = !released;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public boolean isPlaying() {
        return prepared && playWhenReady && !mediaItems.isEmpty();
    }

    @Override
    public void release() {
        released = true;
        prepared = false;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        this.shuffleModeEnabled = shuffleModeEnabled;
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return shuffleModeEnabled;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    @Override
    public int getRepeatMode() {
        return repeatMode;
    }
}
