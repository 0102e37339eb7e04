package fr.brisalor.norme.validator.registry;

/**
 * A failure of the norm registry, carrying the process exit code it ends with.
 */
public class NormRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public NormRegistryException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
