/*
 * Runs as an Equinox headless application that validates one message file against a norm, and can
 * also check for or install product updates. The norm is chosen through a system property. start
 * reads the application arguments and passes them to runValidation. runValidation first sets up
 * the norm selector and BundleHelper, then parses the command line into instance fields, then
 * handles updates, and finally validates the file and moves the temporary report to its output
 * path. Each step reports failure as an integer exit code. The option objects, help formatter and
 * update services are static and built once, when the class loads.
 */
package fr.brisalor.autocontrole.headless;

import fr.brisalor.autocontrol.export.ReportExportType;
import fr.brisalor.autocontrole.AutoCtrlValidator;
import fr.brisalor.autocontrole.INormSelector;
import fr.brisalor.autocontrole.exception.AutoCtrlException;
import fr.brisalor.autocontrole.exception.ExceptionKind;
import fr.brisalor.autocontrole.helpers.BundleHelper;
import fr.brisalor.autocontrole.models.MessageFile;
import fr.brisalor.autocontrole.normselector.NormSelectorImpl;
import fr.brisalor.autocontrole.update.ProvisonningProductService;
import fr.brisalor.autocontrole.update.UpdateException;
import fr.brisalor.autocontrole.update.UpdateValService;
import fr.brisalor.norme.common.validation.report.IReportLogger;
import fr.brisalor.norme.validator.registry.NormRegistryException;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;

public class Validate implements IApplication {

	/**
	 * 
	 * Classe comparant les options de la ligne de commande
	 *
	 */
	private static class OptionComparator implements Comparator<Option> {

		/**
		 * Orders options for the help output by their category in optionGrouping, where a missing
		 * category counts as "". Within one category, an option whose short name is also stored as
		 * a category value is placed first. Other options in the category are sorted by short
		 * name, ignoring case. For example, if two options both map to "x" and the second one's
		 * short name is "x", the second one sorts before the first.
		 */
		@Override
		public int compare(Option o1, Option o2) {

			String cat1 = optionGrouping.get(o1);
			cat1 = cat1 == null ? "" : cat1;
			String cat2 = optionGrouping.get(o2);
			cat2 = cat2 == null ? "" : cat2;

			if (cat1.equals(cat2)) {
				// When both options are category heads, o1 is reported as smaller, so their
				// relative order follows the order of the comparison.
				if (optionGrouping.containsValue(o1.getOpt())) {
					return -1;
				}
				else if (optionGrouping.containsValue(o2.getOpt())) {
					return 1;
				}
				else {
					return o1.getOpt().compareToIgnoreCase(o2.getOpt());
				}
			}

			return cat1.compareTo(cat2);
		}

	}

	private static final String HEADER_LIST_NORM = Messages.HeaderListNorm;

	private static final String PLUGIN_ID = "fr.brisalor.autocontrole.headless";

	private static final String APPLICATION_ID = "validate";

	/**
	 * This fully qualified application id is shown in the usage line. It is built from the plugin
	 * id and the application name joined by a dot.
	 */
	public static final String VALIDATE_APPLICATION_ID = PLUGIN_ID + "."
	        + APPLICATION_ID;

	private static final String HELP_MESSAGE = "... -application "
	        + VALIDATE_APPLICATION_ID + " [OPTS] <fichierDsn>";

	private static final Option HELP_OPTION = new Option(
	        Messages.OptionHelpName, Messages.OptionHelpLongName, false,
	        Messages.OptionHelpDesc);
	private static final Option OUTPUT_FOLDER_OPTION = new Option(
	        Messages.OptionOutputFolderName,
	        Messages.OptionOutputFolderLongName, true,
	        Messages.OptionOutputFolderDesc);

	private static final Option ANOMALIE_LIMITE_OPTION = new Option(
	        Messages.OptionLimitName, Messages.OptionLimitLongName, true,
	        Messages.OptionLimitDesc);

	private static final Option ANOMALIE_GROUPING_OPTION = new Option(
	        Messages.OptionGroupingName, Messages.OptionGroupingLongName, true,
	        Messages.OptionGroupingDesc);
	private static final Option NO_CHECK_UPDATE_OPTION = new Option(
	        Messages.OptionCheckUpdateName,	Messages.OptionCheckUpdateLongName, false,
	        Messages.OptionCheckUpdateDesc);
	private static final Option DO_UPDATE_OPTION = new Option(
	        Messages.OptionDoUpdateName, Messages.OptionDoUpdateLongName, false,
	        Messages.OptionDoUpdateDesc);

	private final static Logger LOGGER = Logger.getLogger(Validate.class);

	private static final Options options;

	private static final HelpFormatter formatter;

	/**
	 * Holds the outcome of the last step. The instance initializer and parseArguments set it to
	 * the no-error code, and it is returned when validation succeeds.
	 */
	private Integer exitCode;

	private File outputFile;

	private File inputMsg;

	private ReportExportType reportExportType;

	/**
	 * The anomaly limit is kept as text because it is passed unchanged to AutoCtrlValidator. When
	 * the option is absent, it holds UNLIMITED_ERRORS as a string.
	 */
	private String anomalieLimit;
	private Integer factorizationThreshold;

	private INormSelector normSelector;

	private boolean mustCheckUpdate;

	private boolean doUpdate;

	/**
	 * The update site location is read once, from a system property at class load. The two update
	 * services below are built from it, so changing the property later has no effect on them.
	 */
	private static final String updateSiteUrl;

	private static final UpdateValService updateService;

	private static final ProvisonningProductService provisonningProductService;

	static {
		options = new Options();
		formatter = new HelpFormatter();

		// Each option that takes an argument gets its display name here, before any help text is
		// printed.
		OUTPUT_FOLDER_OPTION.setArgName(Messages.OptionOutputFolderArgName);
		ANOMALIE_LIMITE_OPTION.setArgName(Messages.OptionLimitArgName);
		ANOMALIE_GROUPING_OPTION.setArgName(Messages.OptionGroupingArgName);

		updateSiteUrl = System.getProperty("fr.brisalor.autocontrole.updatesite.loc");
		updateService = new UpdateValService(updateSiteUrl);
		provisonningProductService = new ProvisonningProductService(updateSiteUrl);
	}
	/**
	 * Maps options to category names for OptionComparator. A value equal to an option's short name
	 * marks that option as the first of its category.
	 */
	private static Map<Object, String> optionGrouping = new HashMap<Object, String>();


	{
		exitCode = ExitCodeKind.EC_NO_ERROR.getCode();
		inputMsg = null;
	}

	/**
	 * Adds the six options to the shared static Options. start calls this method before any
	 * parsing.
	 */
	public void initOptions() {

		options.addOption(HELP_OPTION);
		options.addOption(OUTPUT_FOLDER_OPTION);
		options.addOption(ANOMALIE_LIMITE_OPTION);
		options.addOption(ANOMALIE_GROUPING_OPTION);
		options.addOption(NO_CHECK_UPDATE_OPTION);
		options.addOption(DO_UPDATE_OPTION);

	}

	/**
	 * Fills the instance fields from the command line and sets exitCode when something goes wrong.
	 * It returns early on the first problem found. It needs initNormSelector to have run first,
	 * because the help output and the message extension depend on BundleHelper and the norm
	 * selector.
	 */
	private void parseArguments(String[] args) {

		exitCode = ExitCodeKind.EC_NO_ERROR.getCode();

		CommandLineParser parser = new PosixParser();
		try {
			CommandLine cmd = parser.parse(options, args);

			if (cmd.hasOption(HELP_OPTION.getOpt())) {
				printHelp();
				exitCode = ExitCodeKind.EC_NEED_HELP.getCode();
				return;
			}
			else if (cmd.hasOption(DO_UPDATE_OPTION.getOpt())) {
				doUpdate = true;
				return;
			}
			else {
				doUpdate = false;
			}

			// Only the first free argument is used as the message file. When there is none, the
			// help text is shown and the no-input-file code is set.
			if (cmd.getArgList().isEmpty()) {
				LOGGER.error(ExitCodeKind.EC_NO_INPUT_FILE.getMessage());
				printHelp();
				exitCode = ExitCodeKind.EC_NO_INPUT_FILE.getCode();
				return;
			}

			/*
			 * Traitement de l'option de limite des anomalies <integer>
			 */
			if (cmd.hasOption(ANOMALIE_LIMITE_OPTION.getOpt())) {
				String limitString = cmd.getOptionValue(ANOMALIE_LIMITE_OPTION
				        .getOpt());
				if (!IntegerTester.isInt(limitString)) {
					LOGGER.error(ExitCodeKind.EC_INVALID_LIMIT_ANOMALIE
					        .getMessage(limitString));
					printHelp();
					exitCode = ExitCodeKind.EC_INVALID_LIMIT_ANOMALIE.getCode();
					return;
				}
				else {
					anomalieLimit = limitString;
				}
			}
			else {
				anomalieLimit = IReportLogger.UNLIMITED_ERRORS.toString();
			}

			/*
			 * Traitement de l'option de regroupement des anomalies <integer>
			 */
			if (cmd.hasOption(ANOMALIE_GROUPING_OPTION.getOpt())) {
				String value = cmd.getOptionValue(ANOMALIE_GROUPING_OPTION
				        .getOpt());
				// A value that is not numeric is logged, but exitCode is not changed, so parsing
				// continues and factorizationThreshold keeps its previous value.
				try {
					factorizationThreshold = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					LOGGER.error(ExitCodeKind.EC_INVALID_FACTORIZATION_THRESHOLD
					        .getMessage(value));
				}
			} else {
				//Valeur indiquant le mode non limité
				factorizationThreshold = -1;
			}

			if (cmd.hasOption(NO_CHECK_UPDATE_OPTION.getOpt())) {
				mustCheckUpdate = false;
			} else {
				mustCheckUpdate = true;
			}

			/*
			 * Format du rapport
			 */
			reportExportType = ReportExportType.XML;

			/*
			 * Traitement du seul argument libre qui doit correspondre au
			 * fichier message
			 */
			String inputFileName = cmd.getArgList().get(0);
			inputMsg = new File(inputFileName);
			if (!inputMsg.exists()) {
				LOGGER.error(ExitCodeKind.EC_INPUT_FILE_NOT_EXIST
				        .getMessage(inputFileName));
				exitCode = ExitCodeKind.EC_INPUT_FILE_NOT_EXIST.getCode();
				return;
			}

			// The message extension from the norm descriptor is removed from the input file name
			// to build the report name. It is inserted into a regular expression anchored at the
			// end of the name.
			String msgExt = BundleHelper.instance.getNormDescriptor().getMsgExt();

			if (cmd.hasOption(OUTPUT_FOLDER_OPTION.getOpt())) {
				/*
				 * On lit l'argument de l'option de sortie comme un chemin.
				 * Ce chemin doit correspondre à un répertoire existant, dans
				 * lequel le rapport sera écrit.
				 */
				outputFile = new File(cmd
				        .getOptionValue(OUTPUT_FOLDER_OPTION.getOpt()));

				// The path given with the output option must already exist and must be a
				// directory. For example, with the input m1 ending in the message extension, the
				// report becomes m1 plus the report extension inside that directory. An existing
				// plain file gives one error code, and a missing path gives another.
				if (outputFile.exists()) {

					if (outputFile.isDirectory()) {
						/*
						 * Si le chemin correspond à un répertoire existant, le
						 * chemin du rapport est obtenu par redirection.
						 */
						outputFile = new File(
						        outputFile,
						        inputMsg
						                .getName()
						                .replaceAll(
						                        ("\\." + msgExt + "$"),
						                        "")
						        + reportExportType.getExtensionPath());
					}
					else {
						/*
						 * Issue d'un rapport d'erreur si le paramètre de
						 * l'option de sortie est un chemin correspondant à un
						 * fichier existant
						 */

						LOGGER.error(ExitCodeKind.EC_OUTPUT_PARMETER_IS_NOT_DIR
						        .getMessage(outputFile.getAbsolutePath()));
						exitCode = ExitCodeKind.EC_OUTPUT_PARMETER_IS_NOT_DIR
						        .getCode();
						return;
					}

				} // Issue d'une anomalie si le répertoire n'existe pas

				else {
					LOGGER
					        .error(ExitCodeKind.EC_OUTPUT_DIR_PARMETER_NOT_EXIST.getMessage(outputFile.getAbsolutePath()));
					exitCode = ExitCodeKind.EC_OUTPUT_DIR_PARMETER_NOT_EXIST
					        .getCode();
					return;
				}

			} else {

				/*
				 * Redirection du fichier vers le répertoire du fichier message
				 * correspondant
				 */
				outputFile = new File(inputMsg.getAbsolutePath().replaceAll(
				        ("\\." + msgExt + "$"), "")
				        + reportExportType.getExtensionPath());
			}

		} // Fin du gestion du Try ParseException

		catch (ParseException e) {
			LOGGER.error(ExitCodeKind.EC_INVALID_OPTION.getMessage());
			printHelp();
			exitCode = ExitCodeKind.EC_INVALID_OPTION.getCode();
			return;
		} // Fin du catch ParseException

	}

	/**
	 * Prints the usage line and the options, sorted by OptionComparator and wrapped at 100
	 * columns, followed by the list of norms. It uses normSelector, so it must only be called
	 * after initNormSelector has created the selector.
	 */
	private void printHelp() {
		formatter.setWidth(100);
		formatter.setOptionComparator(new OptionComparator());
		formatter.printHelp(HELP_MESSAGE, options);

		System.out.println("\n" + HEADER_LIST_NORM + " : " + getNormList());
	}

	/**
	 * Builds the norm list with one line per norm id, in the form "id-label", each line starting
	 * with a newline. An empty set of ids gives an empty string.
	 */
	private String getNormList() {

		String normList = "";
		Set<String> normIds = normSelector.getNormIds();
		for (String normIdTemp : normIds) {
			normList += "\n"+normIdTemp + "-"
			        + normSelector.getNormLabel(normIdTemp);
		}
		return normList;
	}

	/**
	 * When the plugin bundle is missing, the error is printed and logged, but execution continues.
	 * A log4j configuration file given by the log4j.configuration property replaces the default
	 * logging setup.
	 */
	@Override
	public Object start(IApplicationContext context) throws IOException, UpdateException {

		try {
			Bundle bundle = Platform.getBundle(PLUGIN_ID);
			if (bundle == null) {
				System.err.println(String
				        .format(Messages.ProductLaunchError, PLUGIN_ID));
				LOGGER.fatal(String.format(Messages.ProductLaunchError,
				        PLUGIN_ID));
			}

			if (System.getProperty("log4j.configuration") != null) {
				PropertyConfigurator.configure(System.getProperty("log4j.configuration"));
			}

			initOptions();

			// The arguments are taken from the APPLICATION_ARGS entry of the context map. If that
			// entry is absent, args stays null.
			String[] args = null;
			Map<?, ?> map = context.getArguments();
			for (Object key : map.keySet()) {
				if (IApplicationContext.APPLICATION_ARGS.equals(key)) {
					args = (String[]) map.get(key);
				}
			}

			exitCode = runValidation(args);

			// A successful run returns null to the platform. Any other code is returned as an
			// Integer, and any Throwable becomes the technical-error code.
			if (exitCode.intValue() != ExitCodeKind.EC_NO_ERROR.getCode()) {
				return exitCode;
			}

			return null;

		} catch (Throwable t) {
			LOGGER.error(t.getMessage());
			return ExitCodeKind.EC_TECHNICAL_ERROR.getCode();
		}
	}

	/**
	 * Initialises the norm selector from the system property holding the default norm id.
	 *
	 * @return -1 on success, otherwise the error code
	 */
	private int initNormSelector() {
		// Creates a new NormSelectorImpl and selects the norm named by the system property. It
		// then creates BundleHelper, which runValidation and parseArguments later reach through
		// BundleHelper.instance. A missing or empty property raises an AutoCtrlException whose
		// text is the list of available norms. A descriptor without a loaded bundle raises one as
		// well. Only NormRegistryException is caught here, and its code is returned.
		String normId = System
				.getProperty("fr.brisalor.autocontrole.defaultnorm.id");
		try {
			normSelector = new NormSelectorImpl();
			if (normId == null || normId.equals("")) {
				throw new AutoCtrlException(getNormList(), ExceptionKind.CANNOT_SELECT_GIVEN_NORM);
			}

			normSelector.setSelectedNorm(normId);
			new BundleHelper(normSelector);
			BundleHelper.instance.initializeClasses();

			if (BundleHelper.instance.getNormDescriptor() == null || BundleHelper.instance.getNormDescriptor().getBundleLoader() == null
					|| BundleHelper.instance.getNormDescriptor().getBundleLoader().getBundle() == null) {
				throw new AutoCtrlException(ExceptionKind.ERROR_CANNOT_RETRIEVE_BUNDLE);
			}
		} catch (NormRegistryException e) {
			LOGGER.error(e.getMessage(), e);
			return e.getCode();
		}
		return -1;
	}

	public int runValidation(String[] args) throws IOException {
		try {
			int returnCode = initNormSelector();
			if (returnCode != -1) {
				return returnCode;
			}

			parseArguments(args);

			if (exitCode.intValue() != ExitCodeKind.EC_NO_ERROR.getCode()) {
				return exitCode;
			}

			// Checks for updates when checking is enabled or an update was requested. Each
			// UpdateException code is mapped to an exit code. Codes 3, 5 and any other unlisted
			// code all give the update-site-not-available code.
			if (mustCheckUpdate || doUpdate) {
				boolean mustUpdate;
				try {
					provisonningProductService.isUpdateSite();
					mustUpdate = updateService.checkForUpdate(new NullProgressMonitor());
				}
				catch (UpdateException e) {
					switch (e.getCode()) {
						case 0:
							LOGGER.error(ExitCodeKind.EC_EMPTY_UPDATESITE.getMessage(updateSiteUrl));
							return ExitCodeKind.EC_EMPTY_UPDATESITE.getCode();
						case 1:
							LOGGER.error(ExitCodeKind.EC_INCORRECT_URI_UPDATESITE.getMessage(updateSiteUrl));
							return ExitCodeKind.EC_INCORRECT_URI_UPDATESITE.getCode();
						case 2:
							LOGGER.error(ExitCodeKind.EC_NEED_HELP.getMessage(updateSiteUrl));
							return ExitCodeKind.EC_NEED_HELP.getCode();
						case 3:
							LOGGER.error(ExitCodeKind.EC_UPDATESITE_NOT_AVAILABLE.getMessage(updateSiteUrl));
							return ExitCodeKind.EC_UPDATESITE_NOT_AVAILABLE.getCode();
						case 5:
							LOGGER.error(ExitCodeKind.EC_UPDATESITE_NOT_AVAILABLE.getMessage(updateSiteUrl));
							return ExitCodeKind.EC_UPDATESITE_NOT_AVAILABLE.getCode();
						default:
							LOGGER.error(ExitCodeKind.EC_UPDATESITE_NOT_AVAILABLE.getMessage(updateSiteUrl));
							return ExitCodeKind.EC_UPDATESITE_NOT_AVAILABLE.getCode();

					}
				}

				// If an update is available and was requested, it is installed and the done or
				// failed code is returned. If an update was requested but none is available, the
				// up-to-date code is returned. In check mode, an available update stops the run
				// with the must-update code. The file is validated only when no update is
				// available and none was requested.
				if (mustUpdate && doUpdate) {
					LOGGER.info(Messages.ProductRunningUpdate);
					try {
						updateService.update(new NullProgressMonitor());
					} catch (UpdateException e) {
						LOGGER.error(ExitCodeKind.EC_UPDATE_PRODUCT_FAILED.getMessage(e.getMessage()));
						return ExitCodeKind.EC_UPDATE_PRODUCT_FAILED.getCode();
					}
					LOGGER.info(ExitCodeKind.EC_UPDATE_PRODUCT_DONE.getMessage());
					return ExitCodeKind.EC_UPDATE_PRODUCT_DONE.getCode();
				} else if (doUpdate) {
					LOGGER.info(ExitCodeKind.EC_PRODUCT_ALREADY_UP_TO_DATE.getMessage());
					return ExitCodeKind.EC_PRODUCT_ALREADY_UP_TO_DATE.getCode();
				} else if (mustUpdate) {
					LOGGER.error(ExitCodeKind.EC_MUST_UPDATE_PRODUCT.getMessage());
					return ExitCodeKind.EC_MUST_UPDATE_PRODUCT.getCode();
				}
			}

			// Démarrage du validateur
			new MessageFile(inputMsg);

			AutoCtrlValidator autoCtrlValidator = new AutoCtrlValidator(
			        anomalieLimit, factorizationThreshold);

			// The integrity check runs before validation. A failed check returns its own code
			// without validating. An AutoCtrlException from any of these steps prints and returns
			// that exception's code.
			boolean isIntegrityValidated = false;
			try {
			IProgressMonitor nullProgressMonitor = new NullProgressMonitor();
			autoCtrlValidator.pepareValidationEnvironment(nullProgressMonitor);
			LOGGER.info(String.format(Messages.ValidationTestInegrity,
					inputMsg.getAbsolutePath(), normSelector.getNormLabel()));
			isIntegrityValidated = autoCtrlValidator.validateIntegrity(nullProgressMonitor, BundleHelper.instance.getNormDescriptor());
			if (!isIntegrityValidated) {
				LOGGER.error(ExitCodeKind.EC_MSG_INTEGRITY_TEST_FAILED.getMessage(
					inputMsg.getAbsolutePath(), normSelector.getNormLabel()));
				return ExitCodeKind.EC_MSG_INTEGRITY_TEST_FAILED.getCode();
			} else {
				LOGGER.info(String.format(Messages.ValidationRunning,
						inputMsg.getAbsolutePath(), normSelector.getNormLabel()));
				autoCtrlValidator.validate(nullProgressMonitor);
			}
			} catch (AutoCtrlException e) {
				LOGGER.error(e.getMessage());
				System.out.println(e.getCode());
				return e.getCode();
			}
			// Validation writes the report to a temporary file. Any existing output file is
			// deleted first, and then the temporary file is renamed to the output path. If the
			// rename fails, the serialization error code is returned.
			if (isIntegrityValidated) {
				/*
				 * Gestion de la fin de la validation, et tentative d'écriture
				 * de fichier
				 */
				LOGGER.info(String.format(
				        Messages.ValidationEnd1,
				        MessageFile.eINSTANCE.getAnomalies().size()));
				LOGGER.info(String.format(Messages.ValidationEnd2,
				        outputFile.getAbsolutePath()));

				File reportFileTemp = new File(MessageFile.eINSTANCE
				        .getReportTempFilePath());

				if (outputFile.exists()) {
					outputFile.delete();
				}

				boolean success = reportFileTemp.renameTo(outputFile);

				if (!success) {
					LOGGER.error(ExceptionKind.ERROR_SERIALISATION_REPORT_HEADLESS
					        .getMessage(outputFile.getAbsolutePath(),
					                reportFileTemp.getAbsolutePath()));
					System.out
					        .println(ExceptionKind.ERROR_SERIALISATION_REPORT_HEADLESS
					                .getMessage(outputFile.getAbsolutePath(),
					                        reportFileTemp.getAbsolutePath()));
					return ExceptionKind.ERROR_SERIALISATION_REPORT_HEADLESS
					        .getCode();
				}
				else {
					LOGGER.info(Messages.ValidationEnd3);
					// On success this is the no-error code that parseArguments set.
					return exitCode;
				}
			}
		} catch (Throwable t) {
			LOGGER.error(t.getMessage());
			return ExitCodeKind.EC_TECHNICAL_ERROR.getCode();
		}

		return exitCode;
	}
	
	/**
	 * Nothing needs to be released here: every step of the run finishes inside start.
	 */
	@Override
	public void stop() {

	}
}
