package com.lordeTia.service.mirror.errors;

import java.util.Optional;

public interface Error {

	/**
	 * Code this error stands for; AbstractError compares it in isThisError.
	 */
	ErrorCode getCode();

	/**
	 * @return true if this particular error is among possible errors
	 */
	boolean isThisError(Optional<ErrorCode> errorCode, String message, Throwable throwable);

	/**
	 * Key used to look up this error's localized message.
	 */
	String getMessageKey();

	/**
	 * @return arguments for a message
	 */
	Object[] getMessageArgs(String message, Exception throwable);
}
