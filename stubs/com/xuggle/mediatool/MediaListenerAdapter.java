// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.mediatool;

public class MediaListenerAdapter {
}
