/*
 * Connects a media writer to the processor framework. Registration builds and configures the
 * writer, and the start, pause, resume and stop events move the processor through its states.
 * Packets arriving on "OUTPUT" events are forwarded to the writer, either to be copied or held by
 * reference counting. When the writer flushes, this class describes the finished file as a media
 * asset, registers it and dispatches it. onRegister must run first: until then, and after a failed
 * configure, the writer is the INVALID option.
 */
package com.obmevan.encode.media.xuggler.writer;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Links a Writer, which persists {@link Packets} to disk, to a {@link Processor}
 */
public class XugglerMediaWriterLink extends Processor.Default<Packets, Void> implements XugglerMediaWriter.Listener {

    /**
     * Also used as the default logger name.
     */
    public static final String NAME = XugglerMediaWriterLink.class.getSimpleName();

    /**
     * Each injected field holds its initializer value, or null, until the framework injects a
     * value.
     */
    @Processor.Inject.Logger
    private Logger _logger = Logger.getLogger(NAME);

    @Processor.Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Processor.Inject.ThreadFactory
    private ThreadFactory _threadFactory = Executors.defaultThreadFactory();

    @Processor.Inject.WorkingDirectory
    private File _workingDir;

    @Processor.Inject.Clock
    private Clock.Pausable _clock;

    @Processor.Inject.Dispatcher
    private Dispatcher _dispatcher;

    @Processor.Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _handler;

    @Processor.Inject.ParentProcessors
    private List<Processor> _parents;

    @Processor.Inject.Output
    private ProcessorOutput _processorOutput;

    /**
     * Stays the INVALID option until onRegister configures a real writer, so lifecycle calls never
     * hit null.
     */
    private XugglerMediaWriter _writer = XugglerMediaWriter.Option.INVALID;
    private final XugglerMediaWriter.Configuration _config;
    /**
     * Read in onRegister to set up copying in the writer, and in handleData on every packet to
     * choose between the copy path and the ref-count path.
     */
    private boolean _copyPackets = true;
    /**
     * Filled only from the first packet that carries video, then joined into the video source ID
     * in onFlush.
     */
    private final Set<String> _videoSourceIDs = Sets.newHashSet();
    /**
     * Filled only from the first packet that carries audio.
     */
    private final Set<String> _audioSourceIDs = Sets.newHashSet();

    private String _id;
    private String _name;
    private List<String> _outputTags = Lists.newArrayList();

    /**
     * @param configuration describes the configuration for creating the Writer, see {@link XugglerMediaWriter.Configuration}
     */
    public XugglerMediaWriterLink(XugglerMediaWriter.Configuration configuration) {
        super(XuggleWriterPlugin.NAME, TYPE.WRITE);
        // A null configuration is replaced by a default one, so _config is never null.
        _config = configuration == null ? new XugglerMediaWriter.Configuration() : configuration;
    }

    @Processor.Subscribe(event = "OUTPUT", type = Packets.class)
    public final void handleData(Event<Packets> event) {
        // Packets are dropped unless the processor is RUNNING or PAUSED, so packets still reach
        // the writer while paused.
        if (!getState().isAny(STATE.TYPE.RUNNING, STATE.TYPE.PAUSED)) {
            return;
        }

        final Packets packet = event.getBody();

        // Collect the sourceIDs
        if(Packets.Utils.hasVideo(packet) && _videoSourceIDs.isEmpty()) {
            // The isEmpty guard means that later packets from other sources never extend the set;
            // both video representations add their IDs.
            _videoSourceIDs.addAll(packet.asVideoPicturePacket().sourceIDS());
            _videoSourceIDs.addAll(packet.asAWTBufferedImagePacket().sourceIDS());
        }

        if(Packets.Utils.hasAudio(packet) && _audioSourceIDs.isEmpty()) {
            _audioSourceIDs.addAll(packet.asAudioByteArrayPacket().sourceIDS());
            _audioSourceIDs.addAll(packet.asAudioSamplesPacket().sourceIDS());
            _audioSourceIDs.addAll(packet.asAudioShortArrayPacket().sourceIDS());
        }

        logPacket(packet);
        // In ref-count mode the count is raised before the push and lowered in the writer's
        // callback, which keeps the packet alive while it waits in the writer's queue. Packets
        // that are not RefCounted always take the no-op callback.
        if (packet instanceof RefCounted && !_copyPackets) {
            final RefCounted rc = (RefCounted) packet;
            rc.increment();
            _writer.pushPacket(packet, new Callback<Packets>() {
                @Override
                public void on(Packets value, Object... options) {
                    rc.decrement();
                }
            });
        } else {
            _writer.pushPacket(packet, XugglerMediaWriter.VO.PacketWithCallback.NOOP);
        }
    }

    /**
     * Returns the output of the requested type; an empty asset if it is not available.
     */
    public final StringMimeType getOutput(Element.TYPE outputType) {
        // Any exception, such as a failing path lookup, falls back to an empty asset, and so does
        // every type other than ASSET.
        try {
            switch (outputType) {
                case ASSET:
                    return new Asset("media", new File(_writer.getWellFormedFullPath()), "Writer Media Output").to("");
            }
        } catch (Exception exception) {
            // ignored
        }
        return new Asset().to("");
    }

    /** Set list of tags that will decorate the Output <code>TYPE.OUTPUT</code> eminated by terminated state. */
    public void outputTags(List<String> tags) {
        // An immutable copy keeps later changes to the caller's list out of the output; Guava's
        // copyOf throws on a null list.
        _outputTags = ImmutableList.copyOf(tags);
    }

    /** @return list of tags that will decorate the Output <code>TYPE.OUTPUT</code> eminated by terminated state. */
    public List<String> outputTags() {
        return _outputTags;
    }

    /** @param id which uniquely identifies the media generated. */
    public void id(String id) {
        _id = id;
    }

    /** @return the unique identifier of this media */
    public String id() {
        return _id;
    }

    /** @param outputName the human-readable output name for this output */
    public void outputName(String outputName) {
        _name = outputName;
    }

    /** @return the human-readable output name for this output */
    public String outputName() {
        return _name;
    }

    /** @return true if packets will be copied before entering the writer, otherwise packets will be ref-counted. */
    public boolean copyPackets() {
        return _copyPackets;
    }

    /**
     * Support copying packets before sending to the writer, or set this to false to utilize
     * reference counting.
     */
    public void copyPackets(boolean copyPackets) {
        _copyPackets = copyPackets;
    }

    /**
     * @see {@link Processor.Default#onRegister(java.io.File, com.obmevan.share.utils.time.Clock, java.util.Collection)}
     */
    @Override
    public final void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents) {
        super.onRegister(workingDir, systemClock, parents);

        // On re-registration the previous writer is shut down before being replaced; the INVALID
        // placeholder is non-null, so it also receives this call.
        if (_writer != null) {
            _writer.shutdown();
        }

        // Rebuilds the output path under the injected working directory and keeps the configured
        // filename and extension.
        _config.updateOutputPath(workingDir.getAbsolutePath(), _config.getFilename(), _config.getExtension());
        _writer = new XugglerMediaWriter(_config);
        _writer.setLogger(_logger);
        // Debug mode follows whether FINEST logging is enabled.
        _writer.isDebug(_logger.isLoggable(Level.FINEST));
        // Copying is configured only when enabled; otherwise the writer keeps its own defaults.
        if (_copyPackets) {
            _writer.setDeletePacketsAfterUse(true);
            _writer.copyPackets(true);
        }
        // Registers this object as the listener, so the writer calls onFlush when it finishes.
        _writer.register(this);

        // If configure fails, the writer becomes the INVALID option and the processor ends FAILED
        // and TERMINATED, so later events act only on the placeholder.
        if (_writer.configure()) {
            setState(STATE.TYPE.STARTING);
        } else {
            _writer = XugglerMediaWriter.Option.INVALID;
            setStatus(STATUS.TYPE.FAILED);
            setState(STATE.TYPE.TERMINATED);
        }
    }


    @Processor.Subscribe(event = "start")
    public void onStart(Event event) {
        // If startup fails, the state stays STARTING and handleData keeps dropping packets.
        if (_writer.startup()) {
            setState(STATE.TYPE.RUNNING);
        }
    }
    @Processor.Subscribe(event = "pause")
    public void onPause(Event event) {
        setState(STATE.TYPE.PAUSED);
    }
    @Processor.Subscribe(event = "resume")
    public void onResume(Event event) {
        setState(STATE.TYPE.RUNNING);
    }
    @Processor.Subscribe(event = "stop")
    public void onStop(Event event) {
        _logger.log(Level.INFO, "XugglerMediaWriterLink.onStop()");
        // Only moves to STOPPING; TERMINATED is set later in onFlush once the writer has flushed.
        if (_writer.shutdown()) {
            setState(STATE.TYPE.STOPPING);
        }
    }

    /**
     * @see {@link XugglerMediaWriter.Listener#onFlush()}
     */
    @Override
    public void onFlush() {
        //  Store the output information
        File mediaFile = new File(_config.getWellFormedFullPath());
        // The MIME type depends only on whether the configuration has a video stream, not on the
        // file extension.
        MediaAsset asset = new MediaAsset(_config.hasVideoStream() ? "video/mp4" : "audio/mp3", mediaFile);
        asset.setID(_id);
        asset.setName(_name);
        asset.setMediaType(_config.getMediaType().name());
        asset.setCreationDate(new Date());
        try {
            _logger.log(Level.INFO, "Opening media file {0} to determine duration.", mediaFile.getAbsoluteFile());
            // Reads the duration back from the written file; the container reports microseconds,
            // which are truncated to milliseconds, e.g. 12,345,678 µs becomes 12,345 ms. If
            // reading fails, the error is logged and the asset is emitted without a duration.
            IMediaReader reader = ToolFactory.makeReader(mediaFile.getAbsolutePath());
            reader.open();
            asset.setDuration(new Timestamp(TimeUnit.MILLISECONDS.convert(reader.getContainer().getDuration(), TimeUnit.MICROSECONDS), TimeUnit.MILLISECONDS));
            reader.close();
        } catch (Exception exception) {
            _logger.log(Level.INFO, "Could not determine duration of media file: " + exception.getLocalizedMessage(), exception);
        }

        // Set video/audio info
        if (_config.hasVideoStream()) {
            // The source IDs are joined with commas, e.g. {"camA","camB"} gives "camA,camB"; the
            // order follows the HashSet and is not fixed.
            VideoFrame video = new VideoFrame();
            video
                .setWidth(_config.getWidth())
                .setHeight(_config.getHeight())
                .setSourceID(Joiner.on(",").join(_videoSourceIDs));
            asset.setVideo(video);
        }

        if (_config.hasAudioStream()) {
            AudioFormat audio = new AudioFormat();
            audio.setSampleRate(_config.getSampleRate());
            asset.setAudio(audio);
        }

        // TODO: Set the sourceID for the audio

        //  Signal Writer emitted the completed Media.
        OutputMessage message = new OutputMessage(asset.to(""))
            .withTags(_outputTags)
            .withMetadata(ImmutableMap.<String, Object>builder()
                    .put("width", _config.getWidth())
                    .put("height", _config.getHeight())
                    .put("type", _config.getMediaType())
                    .build());
        // The asset is registered under its absolute path before the message is sent; status is
        // SUCCEEDED only if the file exists on disk.
        _processorOutput.register(mediaFile.getAbsolutePath(), asset);
        _dispatcher.send("OUTPUT", message);
        setStatus(mediaFile.exists() ? STATUS.TYPE.SUCCEEDED : STATUS.TYPE.FAILED);
        setState(STATE.TYPE.TERMINATED);
    }

    private void logPacket(final Packets packet) {
        // Returns early so the packet accessors are never called unless FINEST logging is enabled.
        if (!_logger.isLoggable(Level.FINEST)) {
            return;
        }

        // Logs once for each media type the packet holds: byte and short arrays by length, and the
        // other types by their content's string form.
        for (MediaData.TYPE type : packet.types()) {
            switch (type) {
                case AUDIO_BYTE_ARRAY:
                    _logger.log(Level.FINEST, "[{0}] Recieved AUDIO_BYTE_ARRAY length {1}", new Object[]{  packet.asAudioByteArrayPacket().timestampInNs()
                            , packet.asAudioByteArrayPacket().content().length});
                    break;
                case AUDIO_SAMPLES:
                    _logger.log(Level.FINEST, "[{0}] Recieved AUDIO_SAMPLES {1}", new Object[]{        packet.asAudioSamplesPacket().timestampInNs()
                            , packet.asAudioSamplesPacket().content()});
                    break;
                case AUDIO_SHORT_ARRAY:
                    _logger.log(Level.FINEST, "[{0}] Recieved AUDIO_SHORT_ARRAY length {1}", new Object[]{     packet.asAudioShortArrayPacket().timestampInNs()
                            , packet.asAudioShortArrayPacket().content().length});
                    break;
                case BUFFERED_IMAGE:
                    _logger.log(Level.FINEST, "[{0}] Recieved BUFFERED_IMAGE {1}", new Object[]{     packet.asAWTBufferedImagePacket().timestampInNs()
                            , packet.asAWTBufferedImagePacket().content()}
                    );
                    break;
                case VIDEO_PICTURE:
                    _logger.log(Level.FINEST, "[{0}] Recieved VIDEO_PICTURE {1}", new Object[]{       packet.asVideoPicturePacket().timestampInNs()
                            , packet.asVideoPicturePacket().content()});
                    break;
            }
        }
    }
}
