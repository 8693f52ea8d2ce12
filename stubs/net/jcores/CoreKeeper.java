// Stand-in for the jcores library.
package net.jcores;

import com.google.common.base.MoreObjects;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class CoreKeeper {

    public static CoreFile $(String path) {
        return new CoreFile(new File(path));
    }

    public static final class CoreFile {

        private final File[] _files;

        CoreFile(File... files) {
            _files = files;
        }

        public CoreFile file() {
            return this;
        }

        /** @return the files in this directory, sorted by name; none when it does not exist */
        public CoreFile dir() {
            File[] children = MoreObjects.firstNonNull(_files[0].listFiles(), new File[0]);
            Arrays.sort(children);
            return new CoreFile(children);
        }

        public List<File> list() {
            return Arrays.asList(_files);
        }
    }
}
