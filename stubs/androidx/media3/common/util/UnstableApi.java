/* Stand-in for media3's marker of APIs that may still change. */
package androidx.media3.common.util;

public @interface UnstableApi {
}
