// Stand-in for the host program.
package com.obmevan.share.media.commons;

public final class MediaData {

    public enum TYPE { AUDIO_BYTE_ARRAY, AUDIO_SAMPLES, AUDIO_SHORT_ARRAY, BUFFERED_IMAGE, VIDEO_PICTURE }
}
