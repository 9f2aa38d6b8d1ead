/*
 * Builds the Cloud Storage client and the cloud storage bean from the settings bound under
 * "gcpStorageConfigDelegate". The client starts from the library's default retry settings and
 * applies the optional max attempts and total timeout overrides. Any failure while building it
 * either throws or falls back to a NoopStorage, as failIfInitializationFails decides. The cloud
 * storage bean wraps a GcpCloudStorage in a proxy carrying the duration-logging interceptor.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.gcp;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.spring.proxy.ProxyCreator;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.threeten.bp.Duration;

public class GcpConfiguration {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Bean
	public Storage storageClient(@Qualifier("gcpStorageConfigDelegate") GcpStorageConfig gcpCloudStorageConfig) {
		try {
			var retrySettingBuilder = StorageOptions.getDefaultRetrySettings().toBuilder();
			gcpCloudStorageConfig.getMaxTries().ifPresent(retrySettingBuilder::setMaxAttempts);
			// The configured seconds become the total timeout of the retry settings, converted
			// with the Duration type those settings take.
			gcpCloudStorageConfig.getTryTimeoutInSeconds().map(Duration::ofSeconds).ifPresent(retrySettingBuilder::setTotalTimeout);

			return StorageOptions.newBuilder()
					.setProjectId(gcpCloudStorageConfig.projectId())
					.setCredentials(ServiceAccountCredentials.fromStream(gcpCloudStorageConfig.serviceAccountKey()))
						.setRetrySettings(retrySettingBuilder.build())
						.build()
						.getService();
		} catch(Exception e) {
			if (gcpCloudStorageConfig.failIfInitializationFails()) {
				throw new LordeTiaException("Failed to initialize GCP Connector.", e);
			}

			logger.warn("Failed to initialize GCP connection.", e);
			// The fallback lets the application context start, and the cloud storage bean is then
			// built on it.
			return new NoopStorage();
		}
	}

	@Bean
	public CloudStorage cloudStorage(Storage storage,
									 @Qualifier("gcpStorageConfigDelegate") GcpStorageConfig gcpStorageConfig,
									 @Qualifier("mirrorDbProxyCreator") ProxyCreator mirrorDbProxyCreator,
									 @Qualifier("mirrorDaoDurationLogger") MethodInterceptor mirrorDaoDurationLogger) throws ClassNotFoundException {

		var target = new GcpCloudStorage(gcpStorageConfig.bucketName(), storage);
		// Callers receive the proxy typed as the interface, so every call passes through the
		// interceptor.
		return mirrorDbProxyCreator.proxy(CloudStorage.class, target, mirrorDaoDurationLogger);
	}
}
