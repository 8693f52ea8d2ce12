// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder_by_name;

public final class ICodec {

    public enum ID {
        CODEC_ID_H264(AV_CODEC_ID_H264);

        final int _ffmpegID;

        ID(int ffmpegID) {
            _ffmpegID = ffmpegID;
        }

        public int getFFmpegID() {
            return _ffmpegID;
        }
    }

    public enum Type { CODEC_TYPE_VIDEO, CODEC_TYPE_AUDIO }

    private final String _name;

    private ICodec(String name) {
        _name = name;
    }

    /** @return the encoder of that name, or null when FFmpeg has none */
    public static ICodec findEncodingCodecByName(String name) {
        return avcodec_find_encoder_by_name(name) == null ? null : new ICodec(name);
    }

    public String getName() {
        return _name;
    }
}
