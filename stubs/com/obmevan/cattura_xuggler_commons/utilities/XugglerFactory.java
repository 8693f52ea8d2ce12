// Stand-in for the host program.
package com.obmevan.cattura_xuggler_commons.utilities;

import com.google.common.base.Optional;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;

public final class XugglerFactory {

    public static final class Writer {
        /** @return a writer of the file, absent when its directory can't be had */
        public static Optional<IMediaWriter> makeMediaWriter(String path, MediaListenerAdapter listener) {
            File dir = new File(path).getAbsoluteFile().getParentFile();
            dir.mkdirs();
            return dir.isDirectory() && dir.canWrite() ? Optional.of(new IMediaWriter(path)) : Optional.<IMediaWriter>absent();
        }
    }

    public static final class Decoder {
        public static Optional<IStreamCoder> returnFirstStreamCoderOfType(ICodec.Type type, IContainer container) {
            for (IStreamCoder coder : container.streamCoders()) {
                if (coder.getCodecType() == type) {
                    return Optional.of(coder);
                }
            }
            return Optional.absent();
        }
    }
}
