/*
 * Once the bean is constructed, attaches multipart limits to the servlet registered as "lordeTia",
 * if that registration is still dynamic. Uploads are staged in TempDir.
 */
package com.lordeTia.web.mvc;

import com.lordeTia.system.installation.TempDir;
import com.lordeTia.system.properties.PropertiesAccessor;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import org.springframework.stereotype.Component;

/**
 * Set up servlet config for multipart/form-data.
 *
 */
@Component
public class MultipartInitializer {

	private final ServletContext servletContext;
	private final PropertiesAccessor propertiesAccessor;

	public MultipartInitializer(ServletContext servletContext, PropertiesAccessor propertiesAccessor) {
		this.servletContext = servletContext;
		this.propertiesAccessor = propertiesAccessor;
	}

	@PostConstruct
	public void init() {
		// Applies only if a servlet named "lordeTia" is registered and still dynamic. Otherwise
		// no multipart config is set.
		ServletRegistration servletRegistration = servletContext.getServletRegistration("lordeTia");

		if (servletRegistration instanceof ServletRegistration.Dynamic dynamic) {
			// All three sizes are lordeTia.maxUploadSizeKb times 1024. The default 51200 KB gives
			// 52428800 bytes for maximum file size, maximum request size and the threshold beyond
			// which the container writes a part to disk. The threshold uses int arithmetic, so it
			// only fits for values up to 2097151 KB.
			dynamic.setMultipartConfig(
					new MultipartConfigElement(
							TempDir.get().getPath(),
							propertiesAccessor.getProperty("lordeTia.maxUploadSizeKb", Long.class, 50*1024L)*1024,
							propertiesAccessor.getProperty("lordeTia.maxUploadSizeKb", Long.class, 50*1024L)*1024,
							propertiesAccessor.getProperty("lordeTia.maxUploadSizeKb", Integer.class, 50*1024)*1024
					)
			);
		}
	}
}
