package com.obmevan.encode.media.xuggler.writer.util;

import com.google.common.base.Joiner;
import com.xuggle.xuggler.IStreamCoder;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Applies a preset's properties to a coder.
 */
public final class Configuration {

    /** Which properties a coder accepted and which it refused. */
    public interface PresetValidationResult {

        Map<String, String> getValidParameters();

        Map<String, InvalidValue> getInvalidParameters();

        String getMessage();

        /** A refused value and why it was refused. */
        record InvalidValue(String value, String reason) {
        }
    }

    // --- Prevent Instantiation -----------------------------------------------
    private Configuration() {
    }

    /** Sets each property on the coder; a negative answer refuses it. */
    public static PresetValidationResult configure(Properties properties, IStreamCoder coder) {
        Map<String, String> valid = new TreeMap<>();
        Map<String, PresetValidationResult.InvalidValue> invalid = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name);
            int code = coder.setProperty(name, value);
            if (code < 0) {
                invalid.put(name, new PresetValidationResult.InvalidValue(value, "refused by the encoder (error " + code + ")"));
            } else {
                valid.put(name, value);
            }
        }
        String message = invalid.isEmpty() ? "All " + valid.size() + " parameters accepted"
                : "Refused: " + Joiner.on(", ").withKeyValueSeparator("=").join(invalid);
        return new Result(valid, invalid, message);
    }

    private record Result(Map<String, String> getValidParameters, Map<String, PresetValidationResult.InvalidValue> getInvalidParameters,
                          String getMessage) implements PresetValidationResult {
    }
}
