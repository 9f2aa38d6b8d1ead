/*
 * Recognizes the component-restarted sync error in two ways: through the base class check, or
 * through a raw message that contains the closed bean factory text. Its message gets no arguments.
 */
package com.lordeTia.service.mirror.errors.sync;

import com.lordeTia.service.mirror.errors.AbstractError;
import com.lordeTia.service.mirror.errors.ErrorCode;

import java.util.Optional;

import org.springframework.context.support.MessageSourceAccessor;

public class SyncComponentRestartedError extends AbstractError {

	public SyncComponentRestartedError(MessageSourceAccessor messageSourceAccessor) {
		super(ErrorCode.SYNC_COMPONENT_RESTARTED, messageSourceAccessor);
	}
	
	@Override
	public boolean isThisError(Optional<ErrorCode> errorCode, String rawMessage, Throwable t) {
		// The text match catches failures raised while the Spring bean factory is shut down. A
		// null raw message leaves only the base check.
		return super.isThisError(errorCode, rawMessage, t)
				|| 
				(rawMessage != null && rawMessage.contains("BeanFactory not initialized or already closed"));
	}

	@Override
	public Object[] getMessageArgs(String rawMessage, Exception e) {
		return new Object[0];
	}
	
}
