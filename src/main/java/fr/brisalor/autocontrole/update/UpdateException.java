package fr.brisalor.autocontrole.update;

/**
 * Codes: 0 no update site set, 1 not an http, https or file URL, 3 not a readable update site,
 * 4 an update that failed.
 */
public class UpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public UpdateException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
