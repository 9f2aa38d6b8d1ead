/*
 * Exposes a Spring bean named jsonMapper, built by ObjectMapperFactory. Its handler instantiator
 * is backed by the context's autowire-capable bean factory, so the handlers Jackson creates can
 * receive Spring-injected dependencies.
 */
package com.lordeTia.context.util;

import com.lordeTia.util.jackson.ObjectMapperFactory;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.support.JacksonHandlerInstantiator;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Component("jsonMapper")
public class JsonMapperFactoryBean implements FactoryBean<JsonMapper> {

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public @Nullable JsonMapper getObject() throws Exception {
        return ObjectMapperFactory.getObjectMapper(builder ->
                builder.handlerInstantiator(new JacksonHandlerInstantiator(applicationContext.getAutowireCapableBeanFactory())));
    }

    @Override
    public @Nullable Class<?> getObjectType() {
        return JsonMapper.class;
    }
}
