package fr.brisalor.autocontrole.exception;

/**
 * Errors of the norm and of the validation, each with its user message and a process exit code
 * that no ExitCodeKind uses.
 */
public enum ExceptionKind {

	CANNOT_SELECT_GIVEN_NORM("La norme indiquée par fr.brisalor.autocontrole.defaultnorm.id dans Autocontrol-Validateur.ini ne peut pas être sélectionnée. Normes disponibles :%s", 20),
	ERROR_CANNOT_RETRIEVE_BUNDLE("Le bundle qui fournit la norme sélectionnée est introuvable.", 21),
	/**
	 * The two %s take the report first, then the temporary file.
	 */
	ERROR_SERIALISATION_REPORT_HEADLESS("Le rapport ne peut pas être déplacé vers '%s', il reste dans '%s'.", 22),
	ERROR_READING_NORM("Les règles de la norme (%s) ne peuvent pas être lues.", 23),
	ERROR_READING_MESSAGE("Le fichier '%s' ne peut pas être lu.", 24),
	ERROR_WRITING_REPORT("Le rapport '%s' ne peut pas être écrit.", 25);

	private final String message;
	private final int code;

	private ExceptionKind(String message, int code) {
		this.message = message;
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getMessage(Object... params) {
		return String.format(message, params);
	}
}
