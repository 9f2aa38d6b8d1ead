/*
 * Creates JsonMapper instances with the Guava module and Jackson 2 style date and trailing-token
 * settings, then lets the caller adjust the builder; the no-argument form applies an empty
 * adjustment.
 */
package com.lordeTia.util.jackson;

import java.util.function.Consumer;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.guava.GuavaModule;

public class ObjectMapperFactory {

    public static JsonMapper getObjectMapper() {
        return getObjectMapper(b -> {});
    }

    public static JsonMapper getObjectMapper(Consumer<JsonMapper.Builder> builderConsumer) {
        return getObjectMapperBuilder(builderConsumer).build();
    }

    public static JsonMapper.Builder getObjectMapperBuilder(Consumer<JsonMapper.Builder> builderConsumer) {
        final JsonMapper.Builder builder = JsonMapper.builder();
        makeItBackwardCompatibleWithJackson2(builder);
        builder.addModule(new GuavaModule());

        // The consumer runs after the defaults, so it can override any of them.
        builderConsumer.accept(builder);

        return builder;
    }

    private static void makeItBackwardCompatibleWithJackson2(JsonMapper.Builder builder) {
        // Revert to Jackson2 path - in Jackson 3 dates are serialized as ISO-8601 strings by default.
        builder.enable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS);
        // With this disabled, content after the first complete value is left unread instead of
        // causing a failure.
        builder.disable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    }
}
