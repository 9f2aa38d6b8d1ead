/*
 * Spring configuration that defines three TableAccess beans which differ only in the
 * ServiceNowApiTemplate they receive, each built by restTableAccessInternal. A plain
 * RestTableAccess is always created first. When the configured API type is PERFORMANCE it is
 * handed to a PerformanceApiRestTableAccess, which is returned in its place along with a
 * records-per-request setting that defaults to 250.
 */
package com.lordeTia.ws.impl.rest;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.ws.ServiceNowApiTemplate;
import com.lordeTia.ws.ServiceNowConfig;
import com.lordeTia.ws.impl.ApiType;
import com.lordeTia.ws.impl.common.TableAccess;
import com.lordeTia.ws.impl.common.TableFilter;
import com.lordeTia.ws.requests.rest.GetRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;
import com.lordeTia.ws.unmarshaller.TableListUnmarshaller;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RestApiSpringConfiguration {

    /**
     * Read each time a TableAccess is built, so the API type decides whether the performance
     * variant is returned.
     */
    @Autowired
    private ServiceNowConfig serviceNowConfig;
    @Autowired
    private PerformanceApiConfig performanceApiConfig;
    @Autowired
    private PropertiesAccessor propertiesAccessor;

    /**
     * The template is matched by type and, when several beans fit, Spring falls back to the
     * parameter name, so renaming restApiTemplate here can change which template is injected.
     */
    @Bean
    public TableAccess restTableAccess(@Qualifier("snowWSObjectsNames") Map<String, String> snowWSObjectsNames,
                                       ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> restApiTemplate,
                                       TableListUnmarshaller tableListUnmarshaller,
                                       TableFilter tableFilter) {

        return restTableAccessInternal(snowWSObjectsNames, restApiTemplate, tableListUnmarshaller, tableFilter);
    }

    /**
     * Same construction as restTableAccess, but bound to the frontend template.
     */
    @Bean
    public TableAccess frontendRestTableAccess(@Qualifier("snowWSObjectsNames") Map<String, String> snowWSObjectsNames,
                                               ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> frontendRestApiTemplate,
                                               TableListUnmarshaller tableListUnmarshaller,
                                               TableFilter tableFilter) {

        return restTableAccessInternal(snowWSObjectsNames, frontendRestApiTemplate, tableListUnmarshaller, tableFilter);
    }

    /**
     * Same construction again, bound to the aggregate plugin tester template.
     */
    @Bean
    public TableAccess aggregatePluginTesterRestTableAccess(@Qualifier("snowWSObjectsNames") Map<String, String> snowWSObjectsNames,
                                                            ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> aggregatePluginTesterRestApiTemplate,
                                                            TableListUnmarshaller tableListUnmarshaller,
                                                            TableFilter tableFilter) {

        return restTableAccessInternal(snowWSObjectsNames, aggregatePluginTesterRestApiTemplate, tableListUnmarshaller, tableFilter);
    }

    public TableAccess restTableAccessInternal(Map<String, String> snowWSObjectsNames,
                                               ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> restApiTemplate,
                                               TableListUnmarshaller tableListUnmarshaller,
                                               TableFilter tableFilter) {

        // Built even in performance mode, because the performance variant receives it as a
        // constructor argument.
        TableAccess tableAccess = new RestTableAccess(snowWSObjectsNames, tableFilter, restApiTemplate);

        if (serviceNowConfig.getApi() == ApiType.PERFORMANCE) {

            return new PerformanceApiRestTableAccess(snowWSObjectsNames,
                    restApiTemplate,
                    tableAccess,
                    tableFilter,
                    tableListUnmarshaller,
                    performanceApiConfig,
                    propertiesAccessor.getProperty("serviceNow.number.of.records", Integer.class, 250));
        }

        // Any API type other than PERFORMANCE gets the plain REST table access.
        return tableAccess;

    }
}
