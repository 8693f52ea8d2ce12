// Stand-in for the host program.
package com.obmevan.share.xuggler_commons;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.share.media.commons.MediaData;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Packets implements RefCounted {

    /** One kind of media in a packet; empty when the packet lacks it. */
    public record Packet<T>(T content, long timestampInNs, Set<String> sourceIDS) {
    }

    private final Map<MediaData.TYPE, Packet<?>> _packets = new EnumMap<>(MediaData.TYPE.class);
    private final AtomicInteger _references = new AtomicInteger(1);

    public Packets put(MediaData.TYPE type, Object content, long timestampInNs, String... sourceIDS) {
        _packets.put(type, new Packet<>(content, timestampInNs, Set.of(sourceIDS)));
        return this;
    }

    public Set<MediaData.TYPE> types() {
        return _packets.keySet();
    }

    public Packet<BufferedImage> asAWTBufferedImagePacket() {
        return as(MediaData.TYPE.BUFFERED_IMAGE);
    }

    public Packet<IVideoPicture> asVideoPicturePacket() {
        return as(MediaData.TYPE.VIDEO_PICTURE);
    }

    public Packet<byte[]> asAudioByteArrayPacket() {
        return as(MediaData.TYPE.AUDIO_BYTE_ARRAY);
    }

    public Packet<short[]> asAudioShortArrayPacket() {
        return as(MediaData.TYPE.AUDIO_SHORT_ARRAY);
    }

    public Packet<IAudioSamples> asAudioSamplesPacket() {
        return as(MediaData.TYPE.AUDIO_SAMPLES);
    }

    @SuppressWarnings("unchecked")
    private <T> Packet<T> as(MediaData.TYPE type) {
        Packet<?> packet = _packets.get(type);
        return (Packet<T>) (packet == null ? new Packet<>(null, 0, Set.of()) : packet);
    }

    public Packets copy() {
        Packets copy = new Packets();
        copy._packets.putAll(_packets);
        return copy;
    }

    public void delete() {
        _packets.clear();
    }

    @Override
    public void increment() {
        _references.incrementAndGet();
    }

    @Override
    public void decrement() {
        if (_references.decrementAndGet() == 0) {
            delete();
        }
    }

    public static final class Utils {

        private static final Set<MediaData.TYPE> VIDEO = EnumSet.of(MediaData.TYPE.BUFFERED_IMAGE, MediaData.TYPE.VIDEO_PICTURE);

        public static boolean hasVideo(Packets packets) {
            return !Collections.disjoint(packets.types(), VIDEO);
        }

        /** @return true when the packet holds a kind that is not video */
        public static boolean hasAudio(Packets packets) {
            return !VIDEO.containsAll(packets.types());
        }
    }
}
