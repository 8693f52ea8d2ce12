// Stand-in for the host program.
package com.obmevan.share.processor;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

public interface Processor<I, O> {

    enum TYPE { WRITE }

    final class STATE {
        public enum TYPE {
            STARTING, RUNNING, PAUSED, STOPPING, TERMINATED;

            public boolean isAny(TYPE... types) {
                return java.util.Arrays.asList(types).contains(this);
            }
        }
    }

    final class STATUS {
        public enum TYPE { SUCCEEDED, FAILED }
    }

    STATE.TYPE getState();

    STATUS.TYPE getStatus();

    void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents);

    @Retention(RetentionPolicy.RUNTIME)
    @interface Subscribe {
        String event();

        Class<?> type() default Object.class;
    }

    /** The fields the host fills in before registering a processor. */
    final class Inject {
        @Retention(RetentionPolicy.RUNTIME) public @interface Logger {}
        @Retention(RetentionPolicy.RUNTIME) public @interface ExceptionHandler {}
        @Retention(RetentionPolicy.RUNTIME) public @interface ThreadFactory {}
        @Retention(RetentionPolicy.RUNTIME) public @interface WorkingDirectory {}
        @Retention(RetentionPolicy.RUNTIME) public @interface Clock {}
        @Retention(RetentionPolicy.RUNTIME) public @interface Dispatcher {}
        @Retention(RetentionPolicy.RUNTIME) public @interface ParentProcessors {}
        @Retention(RetentionPolicy.RUNTIME) public @interface Output {}

        /** The host's part: sets every field of target marked with the annotation. */
        public static void into(Object target, Class<? extends Annotation> annotation, Object value) {
            for (Field field : target.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(annotation)) {
                    try {
                        field.setAccessible(true);
                        field.set(target, value);
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
    }

    class Default<I, O> implements Processor<I, O> {

        private volatile STATE.TYPE _state = STATE.TYPE.STARTING;
        private volatile STATUS.TYPE _status;

        public Default(String name, TYPE type) {
        }

        @Override
        public STATE.TYPE getState() {
            return _state;
        }

        public void setState(STATE.TYPE state) {
            _state = state;
        }

        @Override
        public STATUS.TYPE getStatus() {
            return _status;
        }

        public void setStatus(STATUS.TYPE status) {
            _status = status;
        }

        @Override
        public void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents) {
        }
    }

    /** What the host loads: makes processors from a configuration. */
    interface Factory {

        Processor make(StringMimeType mimeConfig, String... props);

        default boolean verify(StringMimeType mimeConfig) {
            return false;
        }

        default List<Element.TYPE> getInputInterests() {
            return List.of();
        }

        default List<Element.TYPE> getOutputInterests() {
            return List.of();
        }

        default ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
            return Futures.immediateFuture(new StringMimeType("", ""));
        }

        default void onLoad(File workingDir) {
        }

        @Retention(RetentionPolicy.RUNTIME)
        @interface AlsoKnownAs {
            String value();
        }

        final class Inject {
            @Retention(RetentionPolicy.RUNTIME) public @interface Settings {}
        }

        @Retention(RetentionPolicy.RUNTIME)
        @interface Service {
            @Retention(RetentionPolicy.RUNTIME)
            @interface Parameter {
                String name();
            }
        }

        abstract class Default implements Factory {

            private File _workingDir;

            public Default(String name, Processor.TYPE type) {
            }

            @Override
            public void onLoad(File workingDir) {
                _workingDir = workingDir;
            }

            public Optional<File> getLoadedFromTempDir() {
                return Optional.fromNullable(_workingDir);
            }

            public Optional<File> getLoadedFromDir() {
                try {
                    return Optional.of(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()));
                } catch (Exception ex) {
                    return Optional.absent();
                }
            }
        }

        final class Option {
            public static final Factory INVALID = (mimeConfig, props) -> {
                Processor.Default<Object, Object> processor = new Processor.Default<>("invalid", Processor.TYPE.WRITE);
                processor.setStatus(STATUS.TYPE.FAILED);
                return processor;
            };
        }
    }
}
