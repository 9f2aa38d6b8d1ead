/*
 * Spring bean definitions for a filesystem-backed CloudStorage. When the local config is enabled,
 * the target directory is created up front. Then a LocalCloudStorage over that directory and
 * container path is wrapped in a proxy that carries the duration-logging interceptor. A separate
 * ProxyFactoryBean for CloudStorage is also exposed.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.local;

import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.metrics.DurationLoggerFactoryBean;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.FileSystemUtils;
import com.lordeTia.util.spring.proxy.ProxyCreator;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;

public class LocalConfiguration {

	private static final Logger logger = LoggerFactory.getLogger(LocalConfiguration.class);

	@Bean
	public ProxyFactoryBean cloudStorageProxy() {
		return DurationLoggerFactoryBean.create(CloudStorage.class);
	}

	@Bean
	public CloudStorage cloudStorage(
			LocalStorageConfig config,
			@Qualifier("mirrorDbProxyCreator") ProxyCreator proxyCreator,
			@Qualifier("mirrorDaoDurationLogger") MethodInterceptor mirrorDaoDurationLogger
	) throws ClassNotFoundException {
		if (config.enabled()) {
			try {
				FileSystemUtils.createDirIfDoesNotExist(config.directory().toFile());
			} catch (LordeTiaException e) {
				// A failure to create the directory is only logged, so bean creation continues
				// even when the directory could not be made.
				logger.warn("Failed to create directory: {}", config.directory(), e);
			}
		}
		final LocalCloudStorage target = new LocalCloudStorage(config.directory(), config.containerPath());
		return proxyCreator.proxy(CloudStorage.class, target, mirrorDaoDurationLogger);
	}
}
