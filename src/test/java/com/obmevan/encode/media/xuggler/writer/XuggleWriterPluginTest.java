/*
 * Exercises the writer plug-in from load to written file. plugin injects settings and loads into
 * target/test-output; make turns name and element pairs into a serialized config and injects a
 * dispatcher and an output that both record into _sent; run feeds one second of packets through a
 * link's life cycle and waits for it to terminate. The tests cover the options form per parent,
 * what make hands on or refuses, the preset check, the AAC setting and configs that can't be
 * written, and an mp4 and an mp3 written. The AAC choice is static, so the test that changes it
 * sets it back at its end.
 */
package com.obmevan.encode.media.xuggler.writer;

import com.obmevan.encode.media.xuggler.writer.util.Configuration;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.*;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.xuggler_commons.Packets;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class XuggleWriterPluginTest {

    private static final File DIR = new File("target", "test-output").getAbsoluteFile();
    private static final VideoFrame VIDEO = new VideoFrame().setWidth(320).setHeight(240).setFPS(25);
    private static final AudioFormat AUDIO = new AudioFormat().setSampleRate(44100);
    private static final File PRESET = new File("target/classes/scripts/presets/x264_fast_web.preset");
    private final Element.Serializer _serializer = new Element.Serializer.Default();
    /**
     * Filled in call order: the output's path first, then the dispatched body, which run returns
     * as index 1.
     */
    private final List<Object> _sent = new ArrayList<>();

    private static XuggleWriterPlugin plugin(Map<String, String> settings) {
        XuggleWriterPlugin plugin = new XuggleWriterPlugin();
        Processor.Inject.into(plugin, Processor.Factory.Inject.Settings.class, new Settings.Default(settings));
        plugin.onLoad(DIR);
        return plugin;
    }

    /**
     * config alternates a name and its element; an odd count throws at config[i + 1].
     */
    private Processor make(XuggleWriterPlugin plugin, Object... config) {
        ElementMap map = new ElementMap();
        for (int i = 0; i < config.length; i += 2) {
            map.put((String) config[i], (Element) config[i + 1]);
        }
        Processor processor = plugin.make(_serializer.mapToString(map).get());
        Processor.Inject.into(processor, Processor.Inject.Dispatcher.class, (Dispatcher) (event, body) -> _sent.add(body));
        Processor.Inject.into(processor, Processor.Inject.Output.class, (ProcessorOutput) (path, asset) -> _sent.add(path));
        return processor;
    }

    /** Runs the link on a second of packets, each let go of once sent; one sent before the start is dropped. */
    private String run(Processor processor, boolean video, MediaData.TYPE audio, List<Packets> packets) throws Exception {
        XugglerMediaWriterLink link = (XugglerMediaWriterLink) processor;
        link.onRegister(DIR, null, List.of());
        link.handleData(new Event<>(new Packets().put(MediaData.TYPE.BUFFERED_IMAGE, null, 0, "early")));
        link.onStart(null);
        for (int i = 0; i < 25; i++) {
            // One 40 ms step at 25 fps: 3528 shorts are 1764 stereo pairs at 44100 Hz, and 7056
            // bytes the same as 16-bit samples; timestamps go 0, 40,000,000 … 960,000,000 ns.
            Packets packet = new Packets().put(audio, audio == MediaData.TYPE.AUDIO_BYTE_ARRAY ? new byte[7056] : new short[3528], i * 40000000L, "mic");
            // put returns the packet itself, so the list holds what is sent; type 5 is
            // BufferedImage.TYPE_3BYTE_BGR.
            packets.add(video ? packet.put(MediaData.TYPE.BUFFERED_IMAGE, new BufferedImage(320, 240, 5), i * 40000000L, "camera") : packet);
            link.handleData(new Event<>(packet));
            // The test lets go of its reference at once; writesAnMp4AndEmitsItsAsset then checks
            // the first packet empties only after writing.
            packet.decrement();
        }
        link.onStop(null);
        // The link terminates some time after onStop returns, so the test polls.
        while (link.getState() != Processor.STATE.TYPE.TERMINATED) {
            Thread.sleep(20);
        }
        assertEquals(Processor.STATUS.TYPE.SUCCEEDED, link.getStatus());
        return _sent.get(1).toString();
    }

    @Test
    void optionsFormOffersWhatTheParentsAllow() throws Exception {
        XuggleWriterPlugin plugin = plugin(Map.of());
        String both = plugin.getOptions(VIDEO.to(""), AUDIO.to("")).get().getText();
        // The form must survive a parse and re-serialization unchanged.
        assertEquals(both, _serializer.mapToString(_serializer.mapFromString(new StringMimeType("", both)).get()).get().getText());
        for (String offered : List.of("{\"audio_codec\":\"aac\",\"video_codec\":\"x264\",\"extension\":\"mp4\"}", "x264_fast_web.preset", "veryslow",
                "zerolatency", "max_bitrate_in_kb", "Audio Information")) {
            assertTrue(both.contains(offered), offered);
        }
        String audio = plugin.getOptions(AUDIO.to("")).get().getText();
        // The audio-only form offers mp3 (and m4v) but no video codec.
        assertTrue(audio.contains("\"extension\":\"mp3\"") && audio.contains("m4v") && !audio.contains("video_codec"), audio);
        assertFalse(plugin.getOptions(VIDEO.to("")).get().getText().contains("audio_codec"));
    }

    @Test
    void makeHandsOnTheConfigAndRefusesBadOnes() {
        XuggleWriterPlugin plugin = plugin(Map.of("copy-packets", "true"));
        XugglerMediaWriterLink link = (XugglerMediaWriterLink) make(plugin, "video", VIDEO, "tags", new Primitive("a,b"),
                "id", new Primitive("42"), "name", new Primitive("Clip"));
        // Tags are split at the comma; id and name come from the config, copyPackets from the
        // plug-in's setting.
        assertEquals(List.of("a", "b", "42", "Clip", true), List.of(link.outputTags().get(0), link.outputTags().get(1), link.id(), link.outputName(), link.copyPackets()));
        assertEquals(Processor.STATUS.TYPE.FAILED, plugin.make(new StringMimeType("", "")).getStatus());
        // A filename climbing out of the working directory fails at make.
        assertEquals(Processor.STATUS.TYPE.FAILED, make(plugin, "video", VIDEO, "filename", new Primitive("../../escape")).getStatus());
    }

    @Test
    void presetCheckSortsAcceptedFromRefused() {
        XuggleWriterPlugin plugin = plugin(Map.of());
        // The shipped preset must be accepted whole: exactly these three keys.
        assertEquals(Map.of("preset", "veryfast", "crf", "23", "g", "60"), plugin.validatePreset(PRESET.getPath()).getValidParameters());
        // Counts this process's open descriptors, Linux only, before and after a second check, to
        // prove the preset file is closed again.
        int open = new File("/proc/self/fd").list().length;
        plugin.validatePreset(PRESET.getPath());
        assertEquals(open, new File("/proc/self/fd").list().length);
        // Inline text works in place of a path; crf=abc and the unknown key are refused, tune=film
        // kept.
        Configuration.PresetValidationResult result = plugin.validatePreset("crf=abc\nnosuch=1\ntune=film");
        assertEquals(Map.of("tune", "film"), result.getValidParameters());
        // Refused keys come back sorted, since util.Configuration keeps them in a TreeMap.
        assertEquals(List.of("crf", "nosuch"), List.copyOf(result.getInvalidParameters().keySet()));
        assertTrue(result.getMessage().contains("nosuch"));
    }

    @Test
    void aacEncoderFollowsTheSettingAndUnwritableConfigsFail() {
        // An unknown name leaves the encoder at FFMPEG_AAC.
        plugin(Map.of("aac-encoder-impl", "nosuch"));
        assertEquals(XugglerMediaWriter.AACEncoderImpl.FFMPEG_AAC, XugglerMediaWriter.getAACEncoderImpl());
        XuggleWriterPlugin fdk = plugin(Map.of("aac-encoder-impl", "libfdk_aac"));
        assertEquals(XugglerMediaWriter.AACEncoderImpl.LIBFDK_AAC, XugglerMediaWriter.getAACEncoderImpl());
        // Both a video-and-audio link on libfdk_aac and a link with no stream must end terminated
        // and failed already at onRegister.
        for (Processor link : List.of(make(fdk, "video", VIDEO, "audio", AUDIO), make(fdk))) {
            link.onRegister(DIR, null, List.of());
            assertEquals(List.of(Processor.STATE.TYPE.TERMINATED, Processor.STATUS.TYPE.FAILED), List.of(link.getState(), link.getStatus()));
        }
        // The choice is static, so it is reset for the tests that follow.
        XugglerMediaWriter.setAACEncoderImpl(XugglerMediaWriter.AACEncoderImpl.FFMPEG_AAC);
    }

    @Test
    void writesAnMp4AndEmitsItsAsset() throws Exception {
        // Their IDs name the fields the link reads: max 1000 and buffer 2000 Kb.
        Range max = new Range(250, 15000).setValue(1000);
        max.setID("max_bitrate_in_kb");
        Range buffer = new Range(250, 15000).setValue(2000);
        buffer.setID("bitrate_buffer_in_kb");
        List<Packets> packets = new ArrayList<>();
        String output = run(make(plugin(Map.of()), "video", VIDEO, "audio", AUDIO, "filename", new Primitive("clip"), "tags", new Primitive("t"),
                "preset", new Asset().update("", PRESET), "tune_keyword", new Primitive("film"), "bitrate_limiting", Group.of(new Element[]{max, buffer})),
                true, MediaData.TYPE.AUDIO_SHORT_ARRAY, packets);
        // Index 0 is the output path: the registered directory, the filename and mp4 for video.
        assertEquals(new File(DIR, "clip.mp4").getPath(), _sent.get(0));
        assertTrue(output.startsWith("OutputMessage{tags=[t], metadata={width=320, height=240, type=AUDIO_VIDEO}"), output);
        // The asset reports 1000 ms, matching 25 packets of 40 ms, along with the parents'
        // formats.
        assertTrue(output.contains("\"_value\":1000,\"_unit\":\"MILLISECONDS\"") && output.contains("\"_sampleRate\":44100")
                && output.contains("\"_width\":320,\"_height\":240,\"_fps\":0,\"_sourceID\":\"camera\""), output);
        // packets.get(0) is the first packet sent: empty here means the link let go of it after
        // writing.
        assertTrue(packets.get(0).types().isEmpty(), "released once written, not before");
    }

    @Test
    void writesAnMp3ForAudioAlone() throws Exception {
        // The host lets go of each packet at once: the copies are what is written.
        String output = run(make(plugin(Map.of("copy-packets", "true")), "audio", AUDIO, "filename", new Primitive("sound")), false, MediaData.TYPE.AUDIO_BYTE_ARRAY, new ArrayList<>());
        // The reported _value may be anywhere from 900 to 1099, about one second.
        assertTrue(output.contains("\"_mime\":\"audio/mp3\"") && output.matches(".*\"_value\":(9|10)[0-9][0-9],.*"), output);
    }
}
