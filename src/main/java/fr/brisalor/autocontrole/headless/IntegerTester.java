/*
 * Checks whether a string consists only of digits. An empty string passes, while a sign or space
 * makes it fail.
 */
package fr.brisalor.autocontrole.headless;

class IntegerTester {
    public static boolean isInt(String chaine) {
        final char[] tab = chaine.toCharArray();
        for (final char carac : tab) {
            if (!Character.isDigit(carac)) {
                return false;
            }
        }
        return true;
    }
}
