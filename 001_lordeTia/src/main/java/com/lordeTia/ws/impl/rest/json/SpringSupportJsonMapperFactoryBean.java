/*
 * Builds the Jackson JsonMapper that Spring exposes as the bean "restJsonMapper", by handing a
 * customizer to ObjectMapperFactory. The customizer registers a String deserializer that turns ""
 * into null. It installs a handler instantiator backed by the application context, so deserializer
 * classes that Jackson creates get their @Autowired fields filled. It also enables the
 * JsonReadFeature flags named in a property. getObject runs this customizer on each call, while
 * getObjectType tells Spring what type the bean produces before it is created.
 */
package com.lordeTia.ws.impl.rest.json;

import com.lordeTia.util.jackson.ObjectMapperFactory;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.http.support.JacksonHandlerInstantiator;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.json.JsonReadFeature;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.jdk.StringDeserializer;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;

@Component("restJsonMapper")
public class SpringSupportJsonMapperFactoryBean implements FactoryBean<JsonMapper> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Comma-separated JsonReadFeature constant names, such as
     * "ALLOW_SINGLE_QUOTES,ALLOW_TRAILING_COMMA"; the empty default enables no feature.
     */
    @Value("${lordeTia.restApi.parser.jackson.deserializerOptions:}")
    private String deserializerOptions;

    @Override
    public JsonMapper getObject() throws Exception {
        return ObjectMapperFactory.getObjectMapper(builder -> {
                // Deserialize all empty strings "" to null, because it's better than to create an empty object!
                SimpleModule module = new SimpleModule("CustomStringDeserializerModule");
                module.addDeserializer(String.class, new CustomStringDeserializer());

                // Needed to enable @Autowiring inside Spring's Jackson Deserializers
                builder.handlerInstantiator(new JacksonHandlerInstantiator(applicationContext.getAutowireCapableBeanFactory()));
                builder.addModule(module);

                // use deserializer options set in an application.properties
                if (deserializerOptions != null && !"".equals(deserializerOptions)) {
                    // Items are not trimmed, so "A, B" yields " B", which valueOf rejects and the
                    // loop only logs.
                    String[] options = deserializerOptions.split(",");

                    for (String option : options) {

                        try {
                            // An unknown name makes valueOf throw; the catch logs it at info and
                            // the loop goes on with the remaining options.
                            builder.enable(JsonReadFeature.valueOf(option));
                        }
                        catch (Exception e) {
                            logger.info("Failed to parse a deserializer option {}", option);
                        }

                    }

                }
        });
    }

    @Override
    public @Nullable Class<?> getObjectType() {
        return JsonMapper.class;
    }

    /**
     * Delegates to the standard String handling first, then maps exactly "" to null;
     * whitespace-only text is kept as is.
     */
    public static class CustomStringDeserializer extends StringDeserializer {

        @Override
        public String deserialize(JsonParser p, DeserializationContext ctxt) throws JacksonException {
            String deserializedValue = super.deserialize(p, ctxt);

            // Return null if the result is an empty string - better to map it to null than creating an empty object
            if ("".equals(deserializedValue)) {
                deserializedValue = null;
            }

            return deserializedValue;
        }
    }

}
