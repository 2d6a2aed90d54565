package org.jenerateit.modelaccess;

/**
 * Stand-in for the host program's ModelAccessException: the unchecked exception a model access
 * ends with when a model can not be read.
 */
@SuppressWarnings("serial")
public class ModelAccessException extends RuntimeException {

	public ModelAccessException(String message) {
		super(message);
	}

	public ModelAccessException(Throwable cause) {
		super(cause);
	}

	public ModelAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
