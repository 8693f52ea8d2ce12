// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.xuggler;

public record IAudioSamples(short[] samples) {
}
