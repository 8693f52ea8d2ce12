// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.xuggler;

/** Decoded audio: interleaved 16-bit samples. */
public record IAudioSamples(short[] samples) {
}
