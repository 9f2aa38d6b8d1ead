/*
 * Builds the error-page model on top of the parent resolver and skips URIs under "/api/". A
 * localizable LordeTiaException gets a localized message plus optional advice text. Other
 * exceptions either go straight to the "notfound" or "exception" view, or get escaped exception
 * messages and system info when the matching properties are on. Logging keeps aborted client
 * connections and missing resources quiet.
 */
package com.lordeTia.web.mvc;

import com.aspectworks.awf.util.EscapeUtils;
import com.aspectworks.awf.web.mvc.DefaultMappingExceptionResolver;
import com.lordeTia.context.util.Profile;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logs.SystemInfo;
import com.lordeTia.service.logs.SystemInfoProvider;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.lang.ExceptionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * Extends DefaultMappingExceptionResolver to add a localized message or system info to the error view model.
 * <p>
 * This exception resolver is disabled for URLs starting with "/api/".
 *
 */
public class LordeTiaMappingExceptionResolver extends DefaultMappingExceptionResolver {

	private static final Logger logger = LoggerFactory.getLogger(LordeTiaMappingExceptionResolver.class);

	/**
	 * Injected by field, while messageSource and propertiesAccessor come through setters;
	 * resolveException uses all three.
	 */
	@Autowired
	private SystemInfoProvider systemInfoProvider;

	private PropertiesAccessor propertiesAccessor;

	private static final String LOCALIZED_MESSAGE = "localizedMessage";

	private MessageSource messageSource;

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception exception) {
		ModelAndView modelAndView = super.resolveException(request, response, handler, exception);

		// Only a localizable LordeTiaException with a model from super gets a localized message.
		// Anything else, including such an exception without a model, takes the generic branch.
		if (modelAndView != null && exception instanceof LordeTiaException messageSourceResolvableException && messageSourceResolvableException.isLocalizable()) {

			String localizedMessage;
			try {
				// The exception itself is passed as the resolvable, so its codes and arguments
				// drive the lookup in the current locale.
				localizedMessage = messageSource.getMessage(messageSourceResolvableException, LocaleContextHolder.getLocale());
			} catch (NoSuchMessageException e) {
				if (messageSourceResolvableException.getErrorCode().isPresent()) {
					localizedMessage = messageSourceResolvableException.getErrorCode().get().getShortDescription();
				} else {
					localizedMessage = exception.getMessage();
				}
			}

			// Makes the advice start after a full stop, e.g. "Upload failed" becomes "Upload
			// failed." before the advice is appended with no space.
			if (localizedMessage != null && !localizedMessage.endsWith(".")) {
				localizedMessage += ".";
			}

			if (messageSourceResolvableException.getErrorCode().isPresent()) {
				try {
					// For an error code named X the key is "errors.X.shortAdvice"; if that key is
					// missing, the message stays as it was.
					localizedMessage += messageSource.getMessage("errors." + messageSourceResolvableException.getErrorCode().get().name() + ".shortAdvice",
							new Object[0], LocaleContextHolder.getLocale());
				} catch (NoSuchMessageException ignored) {}
			}

			modelAndView.addObject(LOCALIZED_MESSAGE, localizedMessage);

		} else {
			
			// The whole exception chain is searched, and the 404 view is returned before any
			// system info is gathered.
			if (ExceptionUtils.containsExceptionOfType(exception, NoResourceFoundException.class)) {
				logger.info("NoResourceFoundException: {}", request.getRequestURI());
				response.setStatus(404);
				return new ModelAndView("notfound");
			}
			
			// An aborted client connection gets a bare "exception" view, and the model from super
			// is dropped.
			if (isClientException(exception)) {
				logger.debug("Resolving client exception: {}", exception.getMessage(), exception);
				return new ModelAndView("exception");
			}
				
			// The concatenated messages are HTML-escaped before they enter the model.
			if (propertiesAccessor.getProperty("lordeTia.security.showExceptionOnErrorPages", Boolean.class)) {
				addToModelIfExists(modelAndView, "exceptionMessage", EscapeUtils.htmlEscape(ExceptionUtils.getConcatenatedMessages(exception)));
			}

			// With no placeholder, SLF4J logs the exception as a throwable with its stack trace.
			logger.info("Resolving exception: ", exception);

			// System info is gathered even when the property below keeps it off the page, and the
			// request URI goes first in the list.
			SystemInfo systemInfo = systemInfoProvider.gather(false, false);
			LinkedList<String> info = new LinkedList<>();
			info.add("Request URL: " + request.getRequestURI());
			info.addAll(systemInfo.getInfo());

			if (propertiesAccessor.getProperty("lordeTia.security.showSystemInfoOnErrorPages", Boolean.class)) {
				systemInfo = new SystemInfo(info);
				logger.info(systemInfo.toString());
				addToModelIfExists(modelAndView, "systemInfo", info);
			}
		}

		return modelAndView;
	}

	@Override
	protected boolean shouldApplyTo(HttpServletRequest request, Object handler) {
		// This is the "/api/" prefix rule of the API resolvers, inverted, so this resolver and
		// LordeTiaApiDefaultExceptionResolver never both apply to one URI.
		if (request.getRequestURI().startsWith(request.getServletContext().getContextPath() + "/api/")) {
			return false;
		}

		return super.shouldApplyTo(request, handler);
	}

	/**
	 * The parent may return null, so additions to the model in the generic branch go through this
	 * guard.
	 */
	private void addToModelIfExists(ModelAndView modelAndView, String key, Object value) {
		if (modelAndView != null) {
			modelAndView.addObject(key, value);
		}
	}

	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	@Autowired
	public void setPropertiesAccessor(PropertiesAccessor propertiesAccessor) {
		this.propertiesAccessor = propertiesAccessor;
	}

	@Override
	protected void logException(Exception ex, HttpServletRequest request) {
		// Client aborts are logged at debug and, outside the dev profile, missing resources at
		// trace; everything else uses the parent's logging.
		if (isClientException(ex)) {
			// connection closed by client, log only the request URI
			logger.debug("Failed to process request - connection closed by client. Request URI: {}", request.getRequestURI());
		} else if (!Profile.isDevActive() && ExceptionUtils.containsExceptionOfType(ex, NoResourceFoundException.class)) {
			logger.trace("Failed to process request - no resource found.", ex);
		} else {
			super.logException(ex, request);
		}
	}

	private static boolean isClientException(Exception ex) {
		boolean isClientException = false;
		
		// The class is looked up by name, so this works without Tomcat: if it cannot be loaded,
		// the exception is swallowed and the result stays false.
		try {
			// this one is only for Tomcat servlet container
			isClientException = ExceptionUtils.containsExceptionOfType(ex, Class.forName("org.apache.catalina.connector.ClientAbortException"));
		} catch (Exception e) {
			// ignore
		}
		
		return isClientException;
	}
}
