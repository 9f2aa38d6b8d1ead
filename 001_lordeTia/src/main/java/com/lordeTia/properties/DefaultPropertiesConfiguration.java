/*
 * Builds the DefaultProperties bean from a list bean in a separate XML context with SpEL
 * evaluation turned off. Try-with-resources closes that context as soon as the list is read.
 */
package com.lordeTia.properties;

import com.lordeTia.domain.config.ConfigEntity;

import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ClassPathXmlApplicationContext;

@Configuration
public class DefaultPropertiesConfiguration {

    @Bean
    public DefaultProperties defaultProperties() {
        try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext()) {
            ctx.setConfigLocation("classpath:lordeTia-default-properties-definition.xml");
            // Registered before refresh so bean definitions are processed with no expression
            // resolver. That leaves '#{...}' text as a literal instead of evaluating it.
            ctx.addBeanFactoryPostProcessor(new SpelDisablingBeanFactoryPostProcessor());
            ctx.refresh();
            // The list is read before the context closes. The cast to List of ConfigEntity is
            // unchecked.
            return new DefaultProperties((List<ConfigEntity>) ctx.getBean("defaultPropertiesList", List.class));
        }
    }

    public static class SpelDisablingBeanFactoryPostProcessor implements BeanFactoryPostProcessor {
        @Override
        public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) throws BeansException {
            beanFactory.setBeanExpressionResolver(null);
        }
    }
}
