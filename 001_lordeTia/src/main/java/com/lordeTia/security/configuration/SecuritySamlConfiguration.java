/*
 * Wires the beans for SAML single sign-on: role mapping properties and their initializer, provider
 * options, the SAML properties, and a config-property initializer. Role mapping reads keys under
 * the lordeTia.auth.sso.saml.role.mapping. prefix and fallback roles from
 * lordeTia.auth.sso.saml.role.fallbackRoles, through the role DAO and the config service. The
 * mapping properties bean feeds the roles initializer. Both initializers are exposed as
 * Initializer beans, so either can be injected by that type.
 */
package com.lordeTia.security.configuration;

import com.lordeTia.auth.provider.saml.spi.LoginLogoutCallback;
import com.lordeTia.auth.provider.saml.spi.SamlProperties;
import com.lordeTia.dao.identity.JpaRoleDao;
import com.lordeTia.security.roles.MappingInitializer;
import com.lordeTia.security.roles.MappingProperties;
import com.lordeTia.security.roles.MappingPropertiesImpl;
import com.lordeTia.security.sso.AlwaysFreshEnvironmentSamlProperties;
import com.lordeTia.security.sso.SsoAuthenticationProviderOptions;
import com.lordeTia.security.sso.SsoConfigPropertiesInitializer;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.init.Initializer;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.context.BaseUrlProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.web.savedrequest.RequestCache;

/**
 * Configuration for supporting SAML based Single Sign-On.
 */
@Configuration
public class SecuritySamlConfiguration {
  @Bean
  public MappingProperties ssoMappingProperties(final JpaRoleDao jpaRoleDao,
                                                final ConfigService configService) {
    // The mapping prefix ends with a dot, so a full key is the prefix with a mapping name appended
    // directly after it.
    return new MappingPropertiesImpl(jpaRoleDao, configService,
            "lordeTia.auth.sso.saml.role.mapping.", "lordeTia.auth.sso.saml.role.fallbackRoles", false);
  }

  /**
   * The parameter name ssoMappingProperties matches the bean above, which lets Spring pick it by
   * name if other MappingProperties beans exist.
   */
  @Bean
  public Initializer ssoRolesInitializer(final MappingProperties ssoMappingProperties,
                                         final ConfigService configService) {
    return new MappingInitializer(ssoMappingProperties, configService);
  }

  @Bean
  public SsoAuthenticationProviderOptions ssoAuthenticationProviderOptions(final PropertiesAccessor propertiesAccessor) {
    return new SsoAuthenticationProviderOptions(propertiesAccessor);
  }

  /**
   * The request cache, the login/logout callback, the base URL provider and the config service all
   * go into one AlwaysFreshEnvironmentSamlProperties instance, which is the only SamlProperties
   * bean declared here.
   */
  @Bean
  public SamlProperties samlProperties(final PropertiesAccessor propertiesAccessor,
                                       final BaseUrlProvider baseUrlProvider,
                                       final RequestCache requestCache,
                                       final LoginLogoutCallback loginLogoutCallback,
                                       final ConfigService configService) {
    return new AlwaysFreshEnvironmentSamlProperties(propertiesAccessor, baseUrlProvider, requestCache, loginLogoutCallback, configService);
  }

  @Bean
  public Initializer ssoConfigPropertiesInitializer(final ConfigService configService) {
    return new SsoConfigPropertiesInitializer(configService);
  }
}
