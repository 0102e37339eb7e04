/*
 * Pairs each outcome of a headless validation run with a French user message and a numeric process
 * exit code. Messages with a %s placeholder are meant to be filled through the varargs getMessage.
 * Plain getMessage returns the raw template.
 */
package fr.brisalor.autocontrole.headless;

public enum ExitCodeKind {

    /**
     * Code 0 marks success. The codes run 0 to 18 in declaration order, with no gaps or repeats,
     * so each code maps back to exactly one constant.
     */
    EC_NO_ERROR("No error", 0),
    EC_NO_INPUT_FILE("Vous devez fournir un message en paramètre.", 1),
    /**
     * The %s takes the file path, e.g. getMessage("in.xml") yields "Le fichier 'in.xml' n'existe
     * pas."
     */
    EC_INPUT_FILE_NOT_EXIST("Le fichier '%s' n'existe pas.", 2),
    EC_INVALID_OUTPUT_TYPE("Le format d'écriture '%s' du rapport n'est pas supporté.", 3),
    EC_INVALID_LIMIT_ANOMALIE("La limite du nombre d'anomalies passée en paramètre '%s' n'est pas valide (doit être un entier).", 4),
    EC_INVALID_OPTION("Option invalide.", 5),
    EC_INVALID_FACTORIZATION_THRESHOLD("Le seuil de factorisation des anomales '%s' n'est pas valide (doit être un entier).", 6),

    EC_OUTPUT_DIR_PARMETER_NOT_EXIST("Le répertoire '%s' passé en paramètre doit exister.", 7),
    EC_OUTPUT_PARMETER_IS_NOT_DIR("La ressource '%s' passée en paramètre doit être un répertoire.", 8),

    EC_MUST_UPDATE_PRODUCT("Le produit doit être mis à jour pour réaliser une validation conforme à la version actuelle de la norme.\n"
        + "La validation peut être réalisée sans faire la mise à jour en utilisant l'option –nc ou --noCheckUpdate.\n"
        + "Vous pouvez faire la mise à jour en ligne de commande en utilisant l'option -du ou --doUpdate", 9),
    EC_UPDATESITE_NOT_AVAILABLE("L'update site '%s' est inaccessible ou n'est pas un updatesite valide.\n"
        + "  La vérification du besoin de mise à jour du produit ne peut pas être faite.\n"
        + "  La validation peut être réalisée malgré ceci en utilisant l'option –nc ou --noCheckUpdate.", 10),
    EC_EMPTY_UPDATESITE("L'update site n'est pas configuré, il peut être indiqué dans le fichier de configuration Autocontrol-Validateur.ini.\n"
        + "  La vérification du besoin de mise à jour du produit ne peut pas être faite.\n"
        + "  La validation peut être réalisée malgré ceci en utilisant l'option  –nc ou --noCheckUpdate.", 11),

    EC_NEED_HELP("Vous avez besoin d'aide.", 12),
    EC_INCORRECT_URI_UPDATESITE("L'update site '%s' indiqué dans le fichier de configuration Autocontrol-Validateur.ini n'est pas valide.\n"
        + "  Ce paramètre doit avoir une forme d'url (http://monUpdateSite.fr, https://monUpdateSite.fr, file://monUpdateSitePath)", 13),
    EC_TECHNICAL_ERROR("Une erreur technique inconnue s'est produite lors de la validation.", 14),
    EC_UPDATE_PRODUCT_DONE("Le produit a été  mis à jour.", 15),
    EC_UPDATE_PRODUCT_FAILED("La mise à jour du produit a échouée avec l'erreur %s", 16),
    EC_PRODUCT_ALREADY_UP_TO_DATE("Le produit est déjà à jour.", 17),
    /**
     * Holds two placeholders, filled in order: first the file to validate, then the norme.
     */
    EC_MSG_INTEGRITY_TEST_FAILED("Le fichier à valider (%s) ne semble pas correspondre au type de fichier attendu par la norme %s. La validation est donc interrompue.", 18);

    /**
     * Template text; may contain %s slots and embedded newlines for multi-line console output.
     */
    private String message;
    private int exitCodeValue;

    private ExitCodeKind(String message, int anExitCodeValue) {
        this.message = message;
        exitCodeValue = anExitCodeValue;
    }

    public int getCode() {
        return exitCodeValue;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Delegates to String.format. Extra arguments are ignored, but a template with more %s slots
     * than arguments throws MissingFormatArgumentException. For example,
     * EC_MSG_INTEGRITY_TEST_FAILED with one argument fails.
     */
    public String getMessage(Object... params) {
        return String.format(message, params);
    }
}
