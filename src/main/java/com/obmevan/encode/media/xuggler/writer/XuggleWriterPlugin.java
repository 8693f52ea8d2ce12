/*
 * Builds media-writing processors for a plugin host that supplies settings and a load directory.
 * getOptions turns upstream audio/video descriptions into an option form keyed by RESERVED_KEYS.
 * make reads an answered form back through the same keys and serializer, fills a
 * XugglerMediaWriter.Configuration and wraps it in a XugglerMediaWriterLink. onLoad picks the AAC
 * encoder from settings and sets it through a static call on XugglerMediaWriter. validatePreset
 * applies preset properties to a temporary H264 coder and reports the outcome without throwing.
 */
package com.obmevan.encode.media.xuggler.writer;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerFactory;
import com.obmevan.encode.media.xuggler.writer.util.Configuration;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.os.OSSystemState;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.validate.Validate;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcores.CoreKeeper;
import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

/**
 * Xuggle writer implementation.
 */
@PluginImplementation
@Processor.Factory.AlsoKnownAs("com.obmevan.xuggle_writer_plugin.XuggleWriterPlugin")
public class XuggleWriterPlugin extends Processor.Factory.Default {

    /**
     * Serves as both the factory ID passed to the superclass constructor and the logger name.
     */
    public static final String NAME = XuggleWriterPlugin.class.getName(); // ID
    public static final Logger LOGGER = Logger.getLogger(NAME);
    /**
     * Bounds shared by the three Range options built in getOptions, so each bitrate slider spans
     * 250 to 15000 Kb.
     */
    private static final int MIN_BITRATE_IN_KB = 250;
    private static final int MAX_BITRATE_IN_KB = 15000;

    /**
     * Keys shared by getOptions, which writes them, and make, which reads them. MAX_BITRATE_IN_KB
     * and BITRATE_BUFFER_IN_KB are element IDs inside the bitrate Group, not top-level map keys.
     */
    public static final class RESERVED_KEYS {

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String AUDIO = "audio";
        public static final String VIDEO = "video";
        public static final String PRESET = "preset";
        public static final String PRESET_KEYWORD = "preset_keyword";
        public static final String TUNE_KEYWORD = "tune_keyword";
        public static final String PATH = "path";
        public static final String FILENAME = "filename";
        public static final String OUTPUT = "output";
        public static final String AUDIO_CODEC = "audio_codec";
        public static final String VIDEO_CODEC = "video_codec";
        public static final String EXTENSION = "extension";
        public static final String BITRATE_LIMITING = "bitrate_limiting";
        public static final String MAX_BITRATE_IN_KB = "max_bitrate_in_kb";
        public static final String BITRATE_BUFFER_IN_KB = "bitrate_buffer_in_kb";
        public static final String TARGET_BITRATE_IN_KB = "target_bitrate_in_kb";
    }

    /**
     * Keys looked up in _settings: the AAC encoder name in getAACEncoderImpl and the packet-copy
     * flag in make.
     */
    public static final class SettingNames {

        public static final String AAC_ENCODER_IMPL = "aac-encoder-impl";
        public static final String COPY_PACKETS = "copy-packets";

        // --- Prevent Instantiation -------------------------------------------
        private SettingNames() {
        }
    }

    /**
     * Converts between StringMimeType and ElementMap in both directions: parsing in make, writing
     * in getOptions.
     */
    private final Element.Serializer _serializer = new Element.Serializer.Default();
    /**
     * Marked for settings injection. Every settings read in make and getAACEncoderImpl goes
     * through this field.
     */
    @Processor.Factory.Inject.Settings
    private final Settings _settings = new Settings.Default();

    // --- Constructor ---------------------------------------------------------
    public XuggleWriterPlugin() {
        // Registers the factory under NAME as a WRITE processor.
        super(NAME, Processor.TYPE.WRITE);
    }

    // --- Init & Shutdown -----------------------------------------------------
    @Init
    public boolean init() {
        return true;
    }

    @Override
    public boolean verify(StringMimeType mimeConfig) {
        // Rejects a null or invalid mime config. make depends on this check before it parses
        // anything.
        if (mimeConfig == null || !mimeConfig.isValid()) {
            return false;
        }
        return true;
    }

    @Override
    public Processor<Packets, Void> make(
            final StringMimeType mimeConfig,
            final String... props) {

        if (!verify(mimeConfig)) {
            // An invalid config yields the INVALID option's processor instead of an exception.
            return Processor.Factory.Option.INVALID.make(mimeConfig);
        }

        // If parsing fails, the map is empty, so every option below falls back to its default.
        final ElementMap config = _serializer.mapFromString(mimeConfig).or(new ElementMap());

        // Create the configuration
        Optional<Asset> preset = Optional.absent();
        if (config.containsKey(RESERVED_KEYS.PRESET)) {
            Element presetElement = config.getElement(RESERVED_KEYS.PRESET).orNull();
            // A preset is used only when the element is an Asset. Any other element under that key
            // is ignored without a warning.
            if (presetElement instanceof Asset) {
                preset = Optional.fromNullable((Asset) presetElement);
            }
        }

        Optional<VideoFrame> video = Optional.absent();
        if (config.containsKey(RESERVED_KEYS.VIDEO)) {
            video = config.getElement(RESERVED_KEYS.VIDEO, VideoFrame.class);
        }

        Optional<AudioFormat> audio = Optional.absent();
        if (config.containsKey(RESERVED_KEYS.AUDIO)) {
            audio = config.getElement(RESERVED_KEYS.AUDIO, AudioFormat.class);
        }

        // Output path.
        String filename = config.getElement(RESERVED_KEYS.FILENAME, Primitive.class).or(new Primitive("media_output")).getValue().toString();
        // The output directory is always under the desktop path in testing_dir. The filename
        // defaults to media_output, the same default getOptions offers.
        String mediaOutputDir = OSSystemState.getDesktopPath() + File.separator + "testing_dir" + File.separator;
        // Rejects filenames that escape the output directory after canonical resolution, such as
        // ../x.mp4, and returns the INVALID processor.
        if (!isInsideDirectory(mediaOutputDir, filename)) {
            LOGGER.log(Level.WARNING, "Filename {0} resolves outside of the output directory", filename);
            return Processor.Factory.Option.INVALID.make(mimeConfig);
        }

        // Without video, width and height are passed as -1. Without a preset, the preset path is
        // an empty string.
        final XugglerMediaWriter.Configuration configuration = XugglerMediaWriter.Configuration.make(audio.isPresent(), video.isPresent(), mediaOutputDir, filename, video.isPresent() ? video.get().getWidth() : -1, video.isPresent() ? video.get().getHeight() : -1, preset.isPresent() ? preset.get().getFile().getAbsolutePath() : "");

        // Adds some extra settings
        if (video.isPresent()) {
            // A target FPS is set only when a video frame description was supplied.
            configuration.setTargetFPS(video.get().getFPS());
        }

        String presetKeyword = config.getElement(RESERVED_KEYS.PRESET_KEYWORD, Primitive.class).or(new Primitive("")).asString();

        // Applied only on an exact match with a known keyword. The empty default and unknown
        // values leave the configuration's own keyword unchanged.
        if (Arrays.asList(XugglerMediaWriter.Configuration.PRESET_KEYWORDS).contains(presetKeyword)) {
            configuration.setPresetKeyword(presetKeyword);
        }

        String tuneKeyword = config.getElement(RESERVED_KEYS.TUNE_KEYWORD, Primitive.class).or(new Primitive("")).asString();

        if (Arrays.asList(XugglerMediaWriter.Configuration.TUNE_KEYWORDS).contains(tuneKeyword)) {
            configuration.setTuneKeyword(tuneKeyword);
        }

        // Apply bitrate limiting settings
        if (config.containsKey(RESERVED_KEYS.BITRATE_LIMITING)) {
            // The element's type selects the mode. A Group means a max bitrate plus a buffer, and
            // a Range means a target bitrate. Anything else, such as the None primitive from
            // getOptions, applies no limiting.
            Element bitrateOption = config.getElement(RESERVED_KEYS.BITRATE_LIMITING).orNull();
            if (bitrateOption instanceof Group) {
                Group group = (Group) bitrateOption;
                Optional<Element> maxBitrateElem = group.findElementByID(RESERVED_KEYS.MAX_BITRATE_IN_KB);

                // Both IDs must be found in the group. A missing buffer therefore also drops the
                // max bitrate.
                if (!maxBitrateElem.isPresent()) {
                    LOGGER.log(Level.WARNING, "max bitrate was found but isn't parsable.\nNo bitrate limitations will be applied.");
                } else {
                    Optional<Element> bitrateBufElem = group.findElementByID(RESERVED_KEYS.BITRATE_BUFFER_IN_KB);
                    if (!bitrateBufElem.isPresent()) {
                        LOGGER.log(Level.WARNING, "Bitrate buffer was found but isn't parsable.");
                    } else {
                        // Assumes both group members are Ranges. Any other element type throws
                        // ClassCastException out of make.
                        Range maxBitrate = (Range) maxBitrateElem.get();
                        Range bitrateBuf = (Range) bitrateBufElem.get();
                        // The values pass straight through: a max of 5000 with a buffer of 2000
                        // becomes setMaxBitrateInKb(5000, 2000).
                        configuration.setMaxBitrateInKb(maxBitrate.getValue(), bitrateBuf.getValue());
                        LOGGER.log(Level.INFO, "Applying max bitrate {0} and bitrate buffer {1}", new Object[]{maxBitrate.getValue(), bitrateBuf.getValue()});
                    }
                }
            } else if (bitrateOption instanceof Range) {
                Range targetBitrate = (Range) bitrateOption;
                configuration.setTargetBitrateInKb(targetBitrate.getValue());
                LOGGER.log(Level.INFO, "Applying target bitrate {0}", targetBitrate.getValue());
            }
        }

        // Splits tags on commas. With no tags key, splitting the empty string gives a one-element
        // list holding an empty string, not an empty list.
        List<String> tags = Lists.newArrayList(config.getElement("tags", Primitive.class).or(new Primitive("")).asString().split(","));
        Primitive id = config.getElement(RESERVED_KEYS.ID, Primitive.class).orNull();
        Primitive name = config.getElement(RESERVED_KEYS.NAME, Primitive.class).orNull();

        // Create the writer link
        XugglerMediaWriterLink link = new XugglerMediaWriterLink(configuration);

        // Tags are always set. The id and name below are set only when the config holds them as
        // Primitives.
        link.outputTags(tags);

        if (id != null) {
            link.id(id.asString());
        }
        if (name != null) {
            link.outputName(name.asString());
        }
        // Packet copying is off unless the copy-packets setting exists and is true.
        link.copyPackets(_settings.getBoolean(SettingNames.COPY_PACKETS).or(false));
        return link;
    }

    //
    // Validates a preset given either as a file path or as properties text.
    //
    @Processor.Factory.Service
    public final Configuration.PresetValidationResult validatePreset(
            @Processor.Factory.Service.Parameter(name = RESERVED_KEYS.PRESET) final String preset) {

        // Treats the argument as a path when such a file exists, and otherwise as properties text
        // loaded from the string itself.
        try {
            Properties properties = new Properties();
            File file = new File(preset);
            try (Reader reader = file.exists() ? new FileReader(file) : new StringReader(preset)) {
                properties.load(reader);
            }

            // Create a temporary writer
            IMediaWriter mediaWriter = XugglerFactory.Writer.makeMediaWriter(getLoadedFromTempDir().get().getAbsolutePath() + File.separator + "tmp.mp4", new MediaListenerAdapter()).get();
            try {
                // A dummy 640x480 H264 stream is added so that a real video coder exists to
                // receive the properties. The finally block closes the writer whether configure
                // succeeds or throws.
                mediaWriter.addVideoStream(0, 0, ICodec.ID.CODEC_ID_H264, 640, 480);
                IStreamCoder videoStreamCoder = XugglerFactory.Decoder.returnFirstStreamCoderOfType(ICodec.Type.CODEC_TYPE_VIDEO, mediaWriter.getContainer()).get();
                return Configuration.configure(properties, videoStreamCoder);
            } finally {
                mediaWriter.close();
            }
        } catch (Exception ex) {
            // Any failure, including an unreadable file, an absent Optional from the factory calls
            // or a configure error, is logged. It is then returned as a result with empty
            // parameter maps whose message is the exception's text.
            LOGGER.log(Level.WARNING, ex.getLocalizedMessage(), ex);
            return new Configuration.PresetValidationResult() {
                @Override
                public Map<String, String> getValidParameters() {
                    return Collections.EMPTY_MAP;
                }

                @Override
                public Map<String, Configuration.PresetValidationResult.InvalidValue> getInvalidParameters() {
                    return Collections.EMPTY_MAP;
                }

                @Override
                public String getMessage() {
                    return ex.getLocalizedMessage();
                }
            };
        }
    }

    /**
     * The outputs this writer plugin is interested in: audio formats and
     * video frames.
     *
     * @return An immutable list
     */
    @Override
    public final List<Element.TYPE> getInputInterests() {
        return ImmutableList.of(Element.TYPE.AUDIO_FORMAT, Element.TYPE.VIDEO_FRAME);
    }

    /**
     *
     * @return Assets
     */
    @Override
    public final List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.ASSET);
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
        ElementMap options = new ElementMap();
        Optional<AudioFormat> audioFormat = Optional.absent();
        Optional<VideoFrame> videoFrame = Optional.absent();

        // For each parent output that parses to an AudioFormat or VideoFrame, that description is
        // added to the form. When several of one kind appear, the local variable keeps the last
        // one, and that variable drives the output list below.
        if (Validate.isValid(parentOutputs)) {
            for (StringMimeType parentOutput : parentOutputs) {
                Optional<Element> element = Element.Factory.from(parentOutput);
                if (element.isPresent()) {
                    if (element.get() instanceof AudioFormat) {
                        audioFormat = Optional.fromNullable((AudioFormat) element.get());
                        if (audioFormat.isPresent()) {
                            options.put(RESERVED_KEYS.AUDIO, new ElementContainer("Audio Information", audioFormat.get()));
                        }
                    } else if (element.get() instanceof VideoFrame) {
                        videoFrame = Optional.fromNullable((VideoFrame) element.get());
                        if (videoFrame.isPresent()) {
                            options.put(RESERVED_KEYS.VIDEO, new ElementContainer("Video Information", videoFrame.get()));
                        }
                    }
                }
            }
        }

        // User can name the file
        TextElement filename = new TextElement("Filename", "media_output", TextElement.FORMAT.TEXT);
        // Its default matches the fallback filename that make uses.
        options.put(RESERVED_KEYS.FILENAME, filename);

        // Output formats depend on the media available
        ElementList output = new ElementList("Outputs", ElementList.MODE.SINGLE);
        // Offered formats depend on which streams are present: aac and x264 in mp4 for both, two
        // audio-only choices for audio, x264 mp4 for video. With neither stream, the list is
        // empty.
        if (audioFormat.isPresent() && videoFrame.isPresent()) {
            output.add(new Metadata().put(RESERVED_KEYS.AUDIO_CODEC, "aac").put(RESERVED_KEYS.VIDEO_CODEC, "x264").put(RESERVED_KEYS.EXTENSION, "mp4"));
        } else if (audioFormat.isPresent()) {
            output.add(new Metadata(RESERVED_KEYS.AUDIO_CODEC, "aac").put(RESERVED_KEYS.EXTENSION, "m4v"));
            output.add(new Metadata(RESERVED_KEYS.AUDIO_CODEC, "libmp3lame").put(RESERVED_KEYS.EXTENSION, "mp3"));
        } else if (videoFrame.isPresent()) {
            output.add(new Metadata(RESERVED_KEYS.VIDEO_CODEC, "x264").put(RESERVED_KEYS.EXTENSION, "mp4"));
        }
        options.put(RESERVED_KEYS.OUTPUT, output);

        // Presets from the local presets directory
        ElementList presets = new ElementList("Preset", ElementList.MODE.SINGLE);
        // Each file in the presets directory becomes an Asset whose alias is the name before the
        // first dot with underscores replaced by spaces, so fast_web.properties shows as fast web.
        for (File preset : getPresets()) {
            Asset presetAsset = new Asset()
                    .update("text/utf-8", preset)
                    .setDescription("no description")
                    .setFileAlias(preset.getName().split("\\.")[0].replace("_", " "));
            presets.add(presetAsset);
        }
        options.put(RESERVED_KEYS.PRESET, presets);

        // User can change certain properties
        ElementList presetKeywords = new ElementList("Known Preset", ElementList.MODE.SINGLE);

        for (String presetKeyword : XugglerMediaWriter.Configuration.PRESET_KEYWORDS) {
            // Each keyword is offered wrapped in double quotes as a Raw element.
            presetKeywords.add(new Raw("\"" + presetKeyword + "\""));
        }
        options.put(RESERVED_KEYS.PRESET_KEYWORD, presetKeywords);

        ElementList tuneKeywords = new ElementList("Tune", ElementList.MODE.SINGLE);
        for (String tuneKeyword : XugglerMediaWriter.Configuration.TUNE_KEYWORDS) {
            tuneKeywords.add(new Raw("\"" + tuneKeyword + "\""));
        }
        options.put(RESERVED_KEYS.TUNE_KEYWORD, tuneKeywords);

        // Three mutually exclusive choices: None, a Group of max bitrate and buffer, or a single
        // target Range. These match the three branches in make.
        ElementList bitrateOptions = new ElementList("Limit Bitrate", ElementList.MODE.SINGLE);
        bitrateOptions.add(new Primitive("None"));
        Range maxBitrate = new Range(MIN_BITRATE_IN_KB, MAX_BITRATE_IN_KB);
        maxBitrate.setName("Max bitrate [Kb where kilo=1000]");
        // The ID is what make's findElementByID looks for inside the group, so it must match
        // RESERVED_KEYS.
        maxBitrate.setID(RESERVED_KEYS.MAX_BITRATE_IN_KB);

        Range bitrateBuff = new Range(MIN_BITRATE_IN_KB, MAX_BITRATE_IN_KB);
        bitrateBuff.setName("Bitrate buffer [Kb where kilo=1000]");
        bitrateBuff.setID(RESERVED_KEYS.BITRATE_BUFFER_IN_KB);

        Group maxBitrateGroup = Group.of(new Element[]{maxBitrate, bitrateBuff});
        maxBitrateGroup.setName("Maximum Bitrate");
        bitrateOptions.add(maxBitrateGroup);

        Range targetBitrate = new Range(MIN_BITRATE_IN_KB, MAX_BITRATE_IN_KB);
        targetBitrate.setName("Target bitrate [Kb where kilo=1000]");
        targetBitrate.setID(RESERVED_KEYS.TARGET_BITRATE_IN_KB);
        bitrateOptions.add(targetBitrate);

        options.put(RESERVED_KEYS.BITRATE_LIMITING, bitrateOptions);

        // The form is serialized and returned as an already completed future.
        return Futures.immediateFuture(_serializer.mapToString(options).get());
    }

    @Override
    public void onLoad(final File workingDir) {
        super.onLoad(workingDir);

        // Set the AAC configuration -------------------------------------------
        final XugglerMediaWriter.AACEncoderImpl impl = getAACEncoderImpl();
        LOGGER.log(Level.INFO, "XuggleWriterPlugin is using the `{0}` AAC encoder", impl);
        // The setter is static, so the chosen encoder applies at class level to XugglerMediaWriter
        // rather than to a single link.
        XugglerMediaWriter.setAACEncoderImpl(impl);
    }

    @Shutdown
    public final void onShutdown() {
    }

    /**
     * Compares canonical paths element by element. For dir /d/testing_dir, the name ../x.mp4
     * resolves to /d/x.mp4 and fails, and a sibling such as /d/testing_dir2 fails because
     * Path.startsWith matches whole elements, not characters. An IOException also counts as
     * outside.
     */
    private static boolean isInsideDirectory(final String dir, final String name) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns an empty list when the plugin has no existing load directory. Otherwise it lists
     * scripts/presets under that directory.
     */
    private List<File> getPresets() {
        Optional<File> loadedFromDir = getLoadedFromDir();
        if (!loadedFromDir.isPresent() || !loadedFromDir.get().exists()) {
            return Lists.newArrayList();
        }
        String presetsDir = loadedFromDir.get().getAbsolutePath() + File.separator + "scripts" + File.separator + "presets";
        return CoreKeeper.$(presetsDir).file().dir().list();
    }

    // Returns the AAC encoder configuration ------------------------------------
    private XugglerMediaWriter.AACEncoderImpl getAACEncoderImpl() {
        // The setting is upper-cased and matched by substring in either direction against each
        // enum name, and the first constant in declaration order wins. An empty setting is
        // contained in every name, so it picks the first constant. With no match or no setting,
        // the current static default is returned.
        if (_settings.keys().contains(SettingNames.AAC_ENCODER_IMPL)) {
            final String implName = _settings.getString(SettingNames.AAC_ENCODER_IMPL).get().toUpperCase();
            // Find and return the matching AAC implementation
            for (final XugglerMediaWriter.AACEncoderImpl impl : XugglerMediaWriter.AACEncoderImpl.values()) {
                if (impl.name().contains(implName) || implName.contains(impl.name())) {
                    return impl;
                }
            }
            // Return the default configuration if no match was found
            return XugglerMediaWriter.getAACEncoderImpl();
        } else {
            // Return the default configuration if no property is defined
            return XugglerMediaWriter.getAACEncoderImpl();
        }
    }
}
