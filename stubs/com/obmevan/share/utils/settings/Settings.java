// Stand-in for the host program.
package com.obmevan.share.utils.settings;

import com.google.common.base.Optional;

import java.util.Map;
import java.util.Set;

public interface Settings {

    Set<String> keys();

    Optional<String> getString(String key);

    Optional<Boolean> getBoolean(String key);

    final class Default implements Settings {

        private final Map<String, String> _values;

        public Default() {
            this(Map.of());
        }

        public Default(Map<String, String> values) {
            _values = values;
        }

        @Override
        public Set<String> keys() {
            return _values.keySet();
        }

        @Override
        public Optional<String> getString(String key) {
            return Optional.fromNullable(_values.get(key));
        }

        @Override
        public Optional<Boolean> getBoolean(String key) {
            return getString(key).transform(Boolean::valueOf);
        }
    }
}
