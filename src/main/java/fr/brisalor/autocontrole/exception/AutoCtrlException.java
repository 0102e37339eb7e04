/*
 * Wraps an ExceptionKind as a NormRegistryException: the exception's message is the kind's text,
 * and its code is the kind's exit code.
 */
package fr.brisalor.autocontrole.exception;

import fr.brisalor.norme.validator.registry.NormRegistryException;

public class AutoCtrlException extends NormRegistryException {

	private static final long serialVersionUID = 1L;

	public AutoCtrlException(ExceptionKind kind) {
		super(kind.getMessage(), kind.getCode());
	}

	/**
	 * The parameter fills the %s of the kind's message.
	 */
	public AutoCtrlException(String param, ExceptionKind kind) {
		super(kind.getMessage(param), kind.getCode());
	}
}
