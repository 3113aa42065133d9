/* Stand-in for media3's audio attributes: the plain player has no sound to describe. */
package androidx.media3.common;

public final class AudioAttributes {

    public static final AudioAttributes DEFAULT = new AudioAttributes();

    private AudioAttributes() {
    }
}
