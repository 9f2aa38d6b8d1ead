/*
 * Builds the S3Client and the proxied S3CloudStorage beans from the delegating S3 config. The
 * client uses standard retry mode, the configured region, credentials chosen by the config's
 * authentication choice, and an Apache HTTP client that goes through the application proxy when
 * one is enabled. The storage bean wraps S3CloudStorage with the duration-logging interceptor via
 * the mirror DB proxy creator.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.s3;

import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.config.Proxy;
import com.lordeTia.util.spring.proxy.ProxyCreator;
import com.lordeTia.web.wizard.form.S3AuthenticationChoice;

import java.net.URI;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryMode;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

public class S3Configuration {

	@Bean
	public S3Client s3Client(
			AwsS3StorageConfig s3StorageConfigDelegate,
			Proxy proxy
	) {
		// Region and static keys are read once here, so the client keeps the values from creation
		// time even though the delegate resolves its target on every call.
		final AwsCredentialsProvider awsCredentialsProvider = getAwsCredentialsProvider(s3StorageConfigDelegate);

		final ClientOverrideConfiguration clientOverrideConfiguration = ClientOverrideConfiguration.builder()
				.retryStrategy(RetryMode.STANDARD)
				.build();
		final ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder();
		proxySetter(httpClientBuilder, proxy);
		return S3Client.builder()
				.region(Region.of(s3StorageConfigDelegate.region()))
				.credentialsProvider(awsCredentialsProvider)
				.overrideConfiguration(clientOverrideConfiguration)
				.httpClientBuilder(httpClientBuilder)
				.build();
	}

	/**
	 * IAM_ROLES uses the instance profile. Otherwise static keys are used only when both are
	 * non-empty; for example, an access key with a blank secret key falls back to anonymous
	 * credentials.
	 */
	private AwsCredentialsProvider getAwsCredentialsProvider(AwsS3StorageConfig s3StorageConfig) {
		if (S3AuthenticationChoice.IAM_ROLES.equals(s3StorageConfig.s3AuthenticationChoice())) {
			return InstanceProfileCredentialsProvider.create();
		} else {
			if (!StringUtils.isEmpty(s3StorageConfig.accessKey()) && !StringUtils.isEmpty(s3StorageConfig.secretKey())) {
				return StaticCredentialsProvider.create(AwsBasicCredentials.create(s3StorageConfig.accessKey(), s3StorageConfig.secretKey()));
			} else {
				return AnonymousCredentialsProvider.create();
			}
		}
	}

	/**
	 * Leaves the builder untouched when the proxy is disabled, so the client connects directly.
	 * The endpoint is always built with the http scheme from host and port, and user and password
	 * are set only for a non-anonymous proxy.
	 */
	private void proxySetter(ApacheHttpClient.Builder httpClientBuilder, Proxy proxy) {
		if (!proxy.isEnabled()) {
			return;
		}
		final ProxyConfiguration.Builder proxyConfigBuilder = ProxyConfiguration.builder();
		proxyConfigBuilder.endpoint(URI.create("http://" + proxy.getHost() + ":" + proxy.getPort()));
		if (!proxy.isAnonymous()) {
			proxyConfigBuilder.username(proxy.getUser());
			proxyConfigBuilder.password(proxy.getPassword());
		}
		httpClientBuilder.proxyConfiguration(proxyConfigBuilder.build());
	}

	/**
	 * Returns the proxy rather than the raw S3CloudStorage, so each CloudStorage call passes
	 * through mirrorDaoDurationLogger.
	 */
	@Bean
	public CloudStorage cloudStorage(
			S3Client s3Client,
			AwsS3StorageConfig s3StorageConfigDelegate,
			@Qualifier("mirrorDbProxyCreator") ProxyCreator mirrorDbProxyCreator,
			@Qualifier("mirrorDaoDurationLogger") MethodInterceptor mirrorDaoDurationLogger
	) throws ClassNotFoundException {
		final S3CloudStorage target = new S3CloudStorage(s3StorageConfigDelegate, s3Client);
		return mirrorDbProxyCreator.proxy(CloudStorage.class, target, mirrorDaoDurationLogger);
	}

}
