/*
 * Loads the localized strings for the headless validator. The static initializer asks NLS to fill
 * each public static String field from the bundle, matching each property key to the field with
 * the same name. The fields therefore hold their values as soon as the class is first used.
 */
package fr.brisalor.autocontrole.headless;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalisation.
 *
 */
public class Messages extends NLS {
	/**
	 * This is the base name of the properties bundle. NLS looks up this package's messages
	 * properties file and its locale variants.
	 */
	private static final String BUNDLE_NAME = "fr.brisalor.autocontrole.headless.messages"; //$NON-NLS-1$
	public static String HeaderListNorm;
	public static String OptionHelpName;
	public static String OptionHelpLongName;
	public static String OptionHelpDesc;
	public static String OptionOutputFolderDesc;
	public static String OptionOutputFolderName;
	public static String OptionOutputFolderLongName;
	public static String OptionOutputFolderArgName;
	public static String OptionLimitName;
	public static String OptionLimitLongName;
	public static String OptionLimitDesc;
	public static String OptionLimitArgName;
	public static String OptionGroupingName;
	public static String OptionGroupingLongName;
	public static String OptionGroupingDesc;
	public static String OptionGroupingArgName;
	public static String OptionCheckUpdateName;
	public static String OptionCheckUpdateLongName;
	public static String OptionCheckUpdateDesc;
	public static String OptionDoUpdateName;
	public static String OptionDoUpdateLongName;
	public static String OptionDoUpdateDesc;
	public static String ProductLaunchError;
	public static String ProductRunningUpdate;
	public static String ValidationTestInegrity;
	public static String ValidationRunning;
	public static String ValidationEnd1;
	public static String ValidationEnd2;
	public static String ValidationEnd3;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The constructor is private because the class only holds static fields that NLS fills.
	 */
	private Messages() {
	}
}
