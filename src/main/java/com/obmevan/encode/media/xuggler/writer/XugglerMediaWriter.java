/*
 * Writes packets of video frames and audio samples into one file on a thread of its own. configure
 * opens the file through XugglerFactory and adds an H.264 stream and, with audio, an AAC or MP3
 * stream; startup starts the thread; pushPacket queues packets and shutdown queues an end marker
 * behind them. The thread takes packets in order, encodes each media type they carry, runs each
 * packet's callback, and on the end marker closes the file and calls the listeners' onFlush. The
 * calls must come in that order, and the AAC encoder choice is static, shared by every writer in
 * the process.
 */
package com.obmevan.encode.media.xuggler.writer;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerFactory;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Persists {@link Packets} to a media file through the Xuggler API, on a thread of its own.
 */
public class XugglerMediaWriter {

    /** Hears when the file is written and closed. */
    public interface Listener {
        void onFlush();
    }

    public static final class Option {
        /** A writer that writes nothing: configure, startup and shutdown answer false. */
        public static final XugglerMediaWriter INVALID = new XugglerMediaWriter(new Configuration());
    }

    public static final class VO {
        /** A queued packet and what to call once it is written. */
        public record PacketWithCallback(Packets packet, Callback<Packets> callback) {
            /**
             * Fills END's callback slot, which the writing loop never calls.
             */
            public static final Callback<Packets> NOOP = (value, options) -> { };
        }
    }

    /** The encoders that can write AAC, by their FFmpeg names. */
    public enum AACEncoderImpl {
        /**
         * These names go to ICodec.findEncodingCodecByName when configure adds the audio stream of
         * a file that also has video.
         */
        FFMPEG_AAC("aac"), LIBFDK_AAC("libfdk_aac");

        private final String _encoderName;

        AACEncoderImpl(String encoderName) {
            _encoderName = encoderName;
        }
    }

    /**
     * Compared by identity in write, so only this instance stops the loop; its null packet is
     * never encoded.
     */
    private static final VO.PacketWithCallback END = new VO.PacketWithCallback(null, VO.PacketWithCallback.NOOP);
    /**
     * Volatile and static: a change made on any thread is seen by the next configure of any
     * writer, while writers configured before keep their stream.
     */
    private static volatile AACEncoderImpl _aacEncoderImpl = AACEncoderImpl.FFMPEG_AAC;

    private final Configuration _config;
    /**
     * Unbounded, so pushPacket never blocks; producers add on their own threads and only the
     * writer thread takes.
     */
    private final BlockingQueue<VO.PacketWithCallback> _queue = new LinkedBlockingQueue<>();
    /**
     * Copy-on-write lets register run while the writer thread walks the list after closing.
     */
    private final List<Listener> _listeners = new CopyOnWriteArrayList<>();
    private Logger _logger = Logger.getLogger(XugglerMediaWriter.class.getName());
    private boolean _debug;
    private boolean _copyPackets;
    private boolean _deletePacketsAfterUse;
    /**
     * Set only when configure succeeds, so startup refuses a writer whose configure failed or was
     * never called.
     */
    private IMediaWriter _mediaWriter;
    /**
     * Non-null from startup on: it makes a second startup fail and switches pushPacket from
     * running callbacks at once to queueing.
     */
    private Thread _thread;
    /**
     * Below zero until the first video frame of either type is encoded; read and written only on
     * the writer thread.
     */
    private long _firstVideoTimestampInNs = -1;

    public XugglerMediaWriter(Configuration configuration) {
        _config = configuration;
    }

    // --- AAC encoder ---------------------------------------------------------
    public static AACEncoderImpl getAACEncoderImpl() {
        return _aacEncoderImpl;
    }

    public static void setAACEncoderImpl(AACEncoderImpl impl) {
        _aacEncoderImpl = impl;
    }

    // --- Settings ------------------------------------------------------------
    public void setLogger(Logger logger) {
        _logger = logger;
    }

    /**
     * Despite the name, a setter: when true each type written is logged at FINEST.
     */
    public void isDebug(boolean debug) {
        _debug = debug;
    }

    public void copyPackets(boolean copyPackets) {
        _copyPackets = copyPackets;
    }

    public void setDeletePacketsAfterUse(boolean delete) {
        _deletePacketsAfterUse = delete;
    }

    public void register(Listener listener) {
        _listeners.add(listener);
    }

    public String getWellFormedFullPath() {
        return _config.getWellFormedFullPath();
    }

    // --- Life cycle ----------------------------------------------------------
    /** @return false when there is no stream, the file can't be had or an encoder is missing */
    public boolean configure() {
        // A file with no stream is refused before any file is opened.
        if (!_config._video && !_config._audio) {
            return false;
        }
        Optional<IMediaWriter> writer = XugglerFactory.Writer.makeMediaWriter(getWellFormedFullPath(), new MediaListenerAdapter());
        if (!writer.isPresent()) {
            _logger.log(Level.WARNING, "Can't write {0}", getWellFormedFullPath());
            return false;
        }
        if (_config._video) {
            // Stream index 0, stream id 0, sized from the configuration.
            writer.get().addVideoStream(0, 0, ICodec.ID.CODEC_ID_H264, _config._width, _config._height);
            // The coder of the stream just added is looked up in the container to take the frame
            // rate and preset properties.
            IStreamCoder coder = XugglerFactory.Decoder.returnFirstStreamCoderOfType(ICodec.Type.CODEC_TYPE_VIDEO, writer.get().getContainer()).get();
            coder.setFrameRate(_config._targetFPS);
            configureVideo(coder);
        }
        if (_config._audio) {
            // With video the file is an mp4 (see Configuration.make) and audio takes the static
            // AAC choice, e.g. "libfdk_aac" for LIBFDK_AAC; audio alone makes an mp3 and takes
            // libmp3lame.
            String encoder = _config._video ? _aacEncoderImpl._encoderName : "libmp3lame";
            ICodec codec = ICodec.findEncodingCodecByName(encoder);
            // An encoder name FFmpeg can't find makes configure fail, leaving _mediaWriter unset.
            if (codec == null) {
                _logger.log(Level.WARNING, "No {0} encoder", encoder);
                return false;
            }
            // Stream index 1, id 1, with the fixed two channels and 44100 Hz of Configuration.
            writer.get().addAudioStream(1, 1, codec, _config._channels, _config._sampleRate);
        }
        _mediaWriter = writer.get();
        return true;
    }

    /** Applies the preset file, then the keywords and bitrates, which win over it. */
    private void configureVideo(IStreamCoder coder) {
        Properties properties = new Properties();
        // The preset file is read as Java properties, one key=value per line; if it can't be read
        // the warning is logged and the keywords and bitrates below still apply.
        if (!Strings.isNullOrEmpty(_config._presetPath)) {
            try (Reader reader = new FileReader(_config._presetPath)) {
                properties.load(reader);
            } catch (IOException ex) {
                _logger.log(Level.WARNING, "Can't read preset " + _config._presetPath, ex);
            }
        }
        // Later setProperty calls replace keys from the file: a file saying preset=veryfast with
        // keyword "slow" gives preset=slow.
        if (_config._presetKeyword != null) {
            properties.setProperty("preset", _config._presetKeyword);
        }
        if (_config._tuneKeyword != null) {
            properties.setProperty("tune", _config._tuneKeyword);
        }
        if (_config._targetBitrateInKb > 0) {
            // Kb become bits per second: 2000 gives b=2000000.
            properties.setProperty("b", String.valueOf(_config._targetBitrateInKb * 1000));
        }
        if (_config._maxBitrateInKb > 0) {
            // maxrate and bufsize go together: max 1000 and buffer 2000 give maxrate=1000000 and
            // bufsize=2000000; a buffer left at 0 gives bufsize=0.
            properties.setProperty("maxrate", String.valueOf(_config._maxBitrateInKb * 1000));
            properties.setProperty("bufsize", String.valueOf(_config._bitrateBufferInKb * 1000));
        }
        // The coder's refusals only show in the logged message; configure still succeeds.
        _logger.log(Level.INFO, com.obmevan.encode.media.xuggler.writer.util.Configuration.configure(properties, coder).getMessage());
    }

    /** Starts the writing thread. */
    public boolean startup() {
        if (_mediaWriter == null || _thread != null) {
            return false;
        }
        _thread = new Thread(this::write, "XugglerMediaWriter " + getWellFormedFullPath());
        _thread.start();
        return true;
    }

    /** Queues the packet; a writer that is not started drops it. */
    public void pushPacket(Packets packet, Callback<Packets> callback) {
        if (_thread == null) {
            // The callback still runs, so a caller that releases packets there lets go of this one
            // too; the packet is not written.
            callback.on(packet);
            return;
        }
        // With copyPackets the queue holds a copy, so the caller may release its own packet as
        // soon as this returns.
        _queue.add(new VO.PacketWithCallback(_copyPackets ? packet.copy() : packet, callback));
    }

    /** Asks the thread to write what is queued, close the file and tell the listeners; returns at once. */
    public boolean shutdown() {
        if (_thread == null) {
            return false;
        }
        // END goes behind everything already queued, so those packets are written before the file
        // is closed.
        _queue.add(END);
        return true;
    }

    // --- Writing -------------------------------------------------------------
    private void write() {
        try {
            // take blocks while the queue is empty, so the thread waits between packets.
            for (VO.PacketWithCallback item = _queue.take(); item != END; item = _queue.take()) {
                encode(item.packet());
                // The callback runs only after encoding, so a caller that releases packets there
                // keeps them alive until written.
                item.callback().on(item.packet());
                if (_copyPackets && _deletePacketsAfterUse) {
                    // Only the writer's own copies are deleted; packets the caller pushed without
                    // copying are left to the caller.
                    item.packet().delete();
                }
            }
            _mediaWriter.close();
        } catch (InterruptedException | IOException ex) {
            _logger.log(Level.WARNING, "Closing " + getWellFormedFullPath() + " failed", ex);
        }
        // Listeners hear onFlush even when closing failed or the thread was interrupted.
        for (Listener listener : _listeners) {
            listener.onFlush();
        }
    }

    /** Video frames go at their time since the first frame; audio samples follow on one another. */
    private void encode(Packets packet) {
        // One packet may carry several types, each encoded in turn; a failing type is logged and
        // the rest of the packet is still written.
        for (MediaData.TYPE type : packet.types()) {
            try {
                switch (type) {
                    case BUFFERED_IMAGE:
                        _mediaWriter.encodeVideo(packet.asAWTBufferedImagePacket().content(), sinceFirstFrame(packet.asAWTBufferedImagePacket()), TimeUnit.NANOSECONDS);
                        break;
                    case VIDEO_PICTURE:
                        _mediaWriter.encodeVideo(packet.asVideoPicturePacket().content(), sinceFirstFrame(packet.asVideoPicturePacket()), TimeUnit.NANOSECONDS);
                        break;
                    case AUDIO_SHORT_ARRAY:
                        _mediaWriter.encodeAudio(packet.asAudioShortArrayPacket().content());
                        break;
                    case AUDIO_BYTE_ARRAY:
                        byte[] bytes = packet.asAudioByteArrayPacket().content();
                        // Read as 16-bit little-endian samples: 7056 bytes become 3528 shorts; an
                        // odd trailing byte is dropped by the division.
                        short[] samples = new short[bytes.length / 2];
                        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                        _mediaWriter.encodeAudio(samples);
                        break;
                    case AUDIO_SAMPLES:
                        _mediaWriter.encodeAudio(packet.asAudioSamplesPacket().content().samples());
                        break;
                }
                if (_debug) {
                    _logger.log(Level.FINEST, "Wrote {0} to {1}", new Object[]{type, getWellFormedFullPath()});
                }
            } catch (IOException | RuntimeException ex) {
                // Catching RuntimeException too keeps one bad packet from ending the writer
                // thread.
                _logger.log(Level.WARNING, "Can't write " + type, ex);
            }
        }
    }

    /**
     * The first video frame sets the origin: with a first frame at 1,000,000,000 ns, one at
     * 1,040,000,000 ns is encoded at 40,000,000 ns.
     */
    private long sinceFirstFrame(Packets.Packet<?> frame) {
        if (_firstVideoTimestampInNs < 0) {
            _firstVideoTimestampInNs = frame.timestampInNs();
        }
        return frame.timestampInNs() - _firstVideoTimestampInNs;
    }

    // --- Configuration -------------------------------------------------------
    /**
     * What to write and where.
     */
    public static final class Configuration {

        public static final String[] PRESET_KEYWORDS = {"ultrafast", "superfast", "veryfast", "faster", "fast", "medium", "slow", "slower", "veryslow", "placebo"};
        public static final String[] TUNE_KEYWORDS = {"film", "animation", "grain", "stillimage", "psnr", "ssim", "fastdecode", "zerolatency"};

        public enum MediaType { AUDIO, VIDEO, AUDIO_VIDEO }

        private boolean _audio;
        private boolean _video;
        private String _dir;
        private String _filename;
        private String _extension;
        private int _width;
        private int _height;
        private String _presetPath;
        /**
         * Used for the video coder's frame rate unless setTargetFPS changes it.
         */
        private double _targetFPS = 30;
        private String _presetKeyword;
        private String _tuneKeyword;
        private int _maxBitrateInKb;
        private int _bitrateBufferInKb;
        private int _targetBitrateInKb;
        /**
         * Fixed, with no setter: every audio stream is 44100 Hz stereo.
         */
        private final int _sampleRate = 44100;
        private final int _channels = 2;

        /** @return a configuration for an mp4 when there is video, an mp3 for audio alone */
        public static Configuration make(boolean audio, boolean video, String dir, String filename, int width, int height, String presetPath) {
            Configuration configuration = new Configuration();
            configuration._audio = audio;
            configuration._video = video;
            configuration._width = width;
            configuration._height = height;
            configuration._presetPath = presetPath;
            // Only the video flag picks the extension: video with or without audio gives mp4,
            // audio alone mp3.
            configuration.updateOutputPath(dir, filename, video ? "mp4" : "mp3");
            return configuration;
        }

        public void setTargetFPS(double targetFPS) {
            _targetFPS = targetFPS;
        }

        public void setPresetKeyword(String presetKeyword) {
            _presetKeyword = presetKeyword;
        }

        public void setTuneKeyword(String tuneKeyword) {
            _tuneKeyword = tuneKeyword;
        }

        /** Bitrates in Kb, kilo = 1000. */
        public void setMaxBitrateInKb(int maxBitrate, int bitrateBuffer) {
            _maxBitrateInKb = maxBitrate;
            _bitrateBufferInKb = bitrateBuffer;
        }

        public void setTargetBitrateInKb(int targetBitrate) {
            _targetBitrateInKb = targetBitrate;
        }

        public void updateOutputPath(String dir, String filename, String extension) {
            _dir = dir;
            _filename = filename;
            _extension = extension;
        }

        public String getFilename() {
            return _filename;
        }

        public String getExtension() {
            return _extension;
        }

        public String getWellFormedFullPath() {
            // Joins with the platform separator: dir "/out", filename "clip", extension "mp4" give
            // "/out/clip.mp4" on Unix.
            return _dir + File.separator + _filename + "." + _extension;
        }

        public boolean hasVideoStream() {
            return _video;
        }

        public boolean hasAudioStream() {
            return _audio;
        }

        public int getWidth() {
            return _width;
        }

        public int getHeight() {
            return _height;
        }

        public int getSampleRate() {
            return _sampleRate;
        }

        public MediaType getMediaType() {
            // Without the video flag the answer is AUDIO, whether or not audio is set.
            return _video ? (_audio ? MediaType.AUDIO_VIDEO : MediaType.VIDEO) : MediaType.AUDIO;
        }
    }
}
