// The start: does the host program's part, and no more, to run the writer plug-in from load to a written file.

import com.obmevan.encode.media.xuggler.writer.XuggleWriterPlugin;
import com.obmevan.encode.media.xuggler.writer.XugglerMediaWriterLink;
import com.obmevan.encode.media.xuggler.writer.util.Configuration;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.xuggler_commons.Packets;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Drives the plug-in through the host's steps in order: settings, init and onLoad, an options form
 * and a preset check, then make, injection of the link's dispatcher and output, onRegister,
 * onStart, data, onStop and a wait for termination.
 */
public final class WriterExample {

    private static final int FPS = 25;
    private static final int SAMPLE_RATE = 44100;

    public static void main(String[] args) throws Exception {
        File workingDir = new File("target", "example").getAbsoluteFile();

        // Load the plug-in
        XuggleWriterPlugin plugin = new XuggleWriterPlugin();
        // Settings go in before onLoad, which the test shows reading this key to pick the
        // process-wide AAC encoder, here FFmpeg's own "aac".
        Processor.Inject.into(plugin, Processor.Factory.Inject.Settings.class, new Settings.Default(Map.of("aac-encoder-impl", "aac")));
        plugin.init();
        plugin.onLoad(workingDir);

        // The options form for a video and an audio parent, and the shipped preset checked
        VideoFrame video = new VideoFrame().setWidth(640).setHeight(480).setFPS(FPS).setSourceID("camera");
        AudioFormat audio = new AudioFormat().setSampleRate(SAMPLE_RATE);
        // With both parents the test finds an mp4 form offering x264 video and aac audio; with the
        // audio parent alone it offers mp3.
        StringMimeType options = plugin.getOptions(video.to(""), audio.to("")).get();
        System.out.println("Options: " + options.getText());
        System.out.println("Form fields: " + new Element.Serializer.Default().mapFromString(options).get().keySet());
        // The preset is looked up beside the plug-in's loaded classes, the same scripts/presets
        // path the test reads under target/classes.
        File preset = new File(plugin.getLoadedFromDir().get(), "scripts/presets/x264_fast_web.preset");
        Configuration.PresetValidationResult check = plugin.validatePreset(preset.getPath());
        System.out.println("Preset check: " + check.getMessage() + ", accepted " + check.getValidParameters());

        // A link from the options chosen
        ElementMap config = new ElementMap();
        config.put("video", video);
        config.put("audio", audio);
        config.put("preset", new Asset().update("text/utf-8", preset));
        config.put("bitrate_limiting", new Range(250, 15000).setValue(2000));
        // No extension here: as the test shows, the file goes into the registered working
        // directory with the extension the streams pick, so this writes example_output.mp4.
        config.put("filename", new Primitive("example_output"));
        config.put("tags", new Primitive("example,tone"));
        XugglerMediaWriterLink link = (XugglerMediaWriterLink) plugin.make(new Element.Serializer.Default().mapToString(config).get());
        // The output is told the written file's path and the dispatcher gets the events that
        // follow, as the order of items the test records shows.
        Processor.Inject.into(link, Processor.Inject.Dispatcher.class, (Dispatcher) (event, body) -> System.out.println(event + ": " + body));
        Processor.Inject.into(link, Processor.Inject.Output.class, (ProcessorOutput) (path, asset) -> System.out.println("Registered " + path));

        // Three seconds of a ball crossing the frame and a 440 Hz tone
        link.onRegister(workingDir, null, List.of());
        link.onStart(null);
        for (int i = 0; i < 3 * FPS; i++) {
            BufferedImage frame = new BufferedImage(640, 480, BufferedImage.TYPE_3BYTE_BGR);
            frame.createGraphics().fillOval(8 * i, 200, 80, 80);
            // Two interleaved channels for one frame's time: 2 × 44100 / 25 = 3528 shorts, that is
            // 1764 sample pairs.
            short[] tone = new short[2 * SAMPLE_RATE / FPS];
            for (int n = 0; n < tone.length; n++) {
                // Halving the running index gives the pair's sample number, so both channels of a
                // pair get the same value; for i = 1, n = 0 that is 1764, or 0.04 s.
                tone[n] = (short) (8000 * Math.sin(2 * Math.PI * 440 * ((i * tone.length + n) / 2) / SAMPLE_RATE));
            }
            // The long literal keeps i × 10^9 from overflowing int; frames fall 40,000,000 ns
            // apart, the last at 2.96 s.
            long timestampInNs = i * 1000000000L / FPS;
            link.handleData(new Event<>(new Packets().put(MediaData.TYPE.BUFFERED_IMAGE, frame, timestampInNs, "camera")
                    .put(MediaData.TYPE.AUDIO_SHORT_ARRAY, tone, timestampInNs, "microphone")));
        }
        // The link terminates some time after onStop returns, so the loop below polls until it
        // reports TERMINATED.
        link.onStop(null);
        while (link.getState() != Processor.STATE.TYPE.TERMINATED) {
            Thread.sleep(50);
        }
        System.out.println("Link " + link.getState() + " " + link.getStatus());
        plugin.onShutdown();
    }
}
