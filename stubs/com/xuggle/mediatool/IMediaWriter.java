// Stand-in for Xuggler, over JavaCV's FFmpeg.
package com.xuggle.mediatool;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder;
import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;

public class IMediaWriter {

    static {
        av_log_set_level(AV_LOG_ERROR);
    }

    private final String _path;
    private final List<IStreamCoder> _coders = new ArrayList<>();
    private final Java2DFrameConverter _converter = new Java2DFrameConverter();
    private int _width;
    private int _height;
    private int _channels;
    private int _sampleRate;
    private FFmpegFrameRecorder _recorder;

    public IMediaWriter(String path) {
        _path = path;
    }

    /**
     * Ignores inputIndex and streamId, which Xuggler keeps; the encode calls here also take no
     * stream index, unlike Xuggler's.
     */
    public int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, int width, int height) {
        _width = width;
        _height = height;
        _coders.add(new IStreamCoder(ICodec.Type.CODEC_TYPE_VIDEO, avcodec_find_encoder(codecId.getFFmpegID()).name().getString()));
        return _coders.size() - 1;
    }

    public int addAudioStream(int inputIndex, int streamId, ICodec codec, int channels, int sampleRate) {
        _channels = channels;
        _sampleRate = sampleRate;
        _coders.add(new IStreamCoder(ICodec.Type.CODEC_TYPE_AUDIO, codec.getName()));
        return _coders.size() - 1;
    }

    public IContainer getContainer() {
        return new IContainer(0, _coders);
    }

    public void encodeVideo(BufferedImage image, long timeStamp, TimeUnit unit) throws IOException {
        encodeVideo(new IVideoPicture(_converter.convert(image)), timeStamp, unit);
    }

    /** Encodes the picture as the frame of its time, or the next one when that frame is taken. */
    public void encodeVideo(IVideoPicture picture, long timeStamp, TimeUnit unit) throws IOException {
        FFmpegFrameRecorder recorder = recorder();
        int frame = (int) Math.round(unit.toMicros(timeStamp) * recorder.getFrameRate() / 1000000);
        recorder.setFrameNumber(Math.max(frame, recorder.getFrameNumber()));
        recorder.record(picture.frame());
    }

    /** Encodes interleaved 16-bit samples; they follow on from the ones before. */
    public void encodeAudio(short[] samples) throws IOException {
        recorder().recordSamples(_sampleRate, _channels, ShortBuffer.wrap(samples));
    }

    public void close() throws IOException {
        if (_recorder != null) {
            _recorder.close();
        }
    }

    private FFmpegFrameRecorder recorder() throws IOException {
        if (_recorder == null) {
            FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(_path, _width, _height, _channels);
            recorder.setSampleRate(_sampleRate);
            for (IStreamCoder coder : _coders) {
                coder.applyTo(recorder);
            }
            try {
                recorder.start();
            } catch (IOException ex) {
                recorder.release();
                throw ex;
            }
            _recorder = recorder;
        }
        return _recorder;
    }
}
