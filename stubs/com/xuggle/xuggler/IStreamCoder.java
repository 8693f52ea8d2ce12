// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.javacv.FFmpegFrameRecorder;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder_by_name;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avutil.AV_OPT_SEARCH_CHILDREN;
import static org.bytedeco.ffmpeg.global.avutil.av_opt_set;

public class IStreamCoder {

    private final ICodec.Type _type;
    private final String _codecName;
    private final Map<String, String> _properties = new LinkedHashMap<>();
    private double _frameRate = 30;

    public IStreamCoder(ICodec.Type type, String codecName) {
        _type = type;
        _codecName = codecName;
    }

    public ICodec.Type getCodecType() {
        return _type;
    }

    /**
     * Takes a plain double here, where Xuggler takes an IRational.
     */
    public void setFrameRate(double frameRate) {
        _frameRate = frameRate;
    }

    /** @return FFmpeg's answer: negative when the encoder has no such option or refuses the value */
    public int setProperty(String name, String value) {
        AVCodecContext context = avcodec_alloc_context3(avcodec_find_encoder_by_name(_codecName));
        int result = av_opt_set(context, name, value, AV_OPT_SEARCH_CHILDREN);
        avcodec_free_context(context);
        if (result >= 0) {
            _properties.put(name, value);
        }
        return result;
    }

    /** Hands the encoder, frame rate and accepted options to the recorder that encodes. */
    public void applyTo(FFmpegFrameRecorder recorder) {
        if (_type == ICodec.Type.CODEC_TYPE_VIDEO) {
            recorder.setVideoCodecName(_codecName);
            recorder.setFrameRate(_frameRate);
            recorder.setVideoOptions(_properties);
        } else {
            recorder.setAudioCodecName(_codecName);
            recorder.setAudioOptions(_properties);
        }
    }
}
