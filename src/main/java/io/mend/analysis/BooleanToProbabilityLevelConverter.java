/*
 * Jackson deserializer that reads a ProbabilityLevel from either a boolean or a string naming an
 * enum constant. True maps to HIGH, while false and JSON null map to null. A string is looked up
 * by constant name. Unknown strings and any other token kinds are logged as warnings and yield
 * null rather than failing the parse.
 */
package io.mend.analysis;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import io.mend.core.util.ProbabilityLevel;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * Tries to guess proper probability level for given state of the flag.
 */
@Slf4j
public class BooleanToProbabilityLevelConverter extends JsonDeserializer<ProbabilityLevel> {

    @Override
    public ProbabilityLevel deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        final JsonToken token = p.currentToken();
        // No current token gives null without a warning.
        if (null == token) {
            return null;
        }

        ProbabilityLevel level;
        switch (token) {
            case VALUE_NULL: level = null; break;
            case VALUE_FALSE: level = null; break;
            case VALUE_TRUE: level = ProbabilityLevel.HIGH; break;
            case VALUE_STRING:
                final String value = p.getText();
                try {
                    // valueOf needs the exact constant name, case included; a non-matching string
                    // throws, is logged, and yields null.
                    level = ProbabilityLevel.valueOf(value);
                } catch (IllegalArgumentException e) {
                    log.warn("Could not decode {} as a valid probability level.", value, e);
                    level = null;
                }
                break;
            default:
                // The fresh exception is passed only so the warning carries a stack trace; numbers
                // and object or array starts all land in this branch.
                log.warn("Unexpected token {} for a probability level", token, new IllegalArgumentException());
                level = null;
                break;
        }
        return level;
    }
}
