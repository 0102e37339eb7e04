package fr.brisalor.autocontrole;

import fr.brisalor.autocontrol.export.ReportExportType;
import fr.brisalor.autocontrole.exception.AutoCtrlException;
import fr.brisalor.autocontrole.exception.ExceptionKind;
import fr.brisalor.autocontrole.helpers.BundleHelper;
import fr.brisalor.autocontrole.helpers.NormDescriptor;
import fr.brisalor.autocontrole.models.Anomaly;
import fr.brisalor.autocontrole.models.MessageFile;
import fr.brisalor.norme.common.validation.report.IReportLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks MessageFile.eINSTANCE against the selected norm's rules and writes its report.
 */
public class AutoCtrlValidator {

	/**
	 * A message line: the rubrique, a comma, then the value between single quotes.
	 */
	private static final Pattern LINE_SYNTAX = Pattern.compile("([^,]+),'(.*)'");

	private final int anomalieLimit;

	private final int factorizationThreshold;

	/**
	 * Format of each rubrique of the norm, in message order.
	 */
	private final Map<String, Pattern> formats = new LinkedHashMap<String, Pattern>();

	private final Set<String> mandatoryRubriques = new LinkedHashSet<String>();

	private List<String> lines;

	/**
	 * A limit of IReportLogger.UNLIMITED_ERRORS keeps every anomaly. A threshold of -1 or null
	 * groups none.
	 */
	public AutoCtrlValidator(String anomalieLimit, Integer factorizationThreshold) {
		this.anomalieLimit = Integer.parseInt(anomalieLimit);
		this.factorizationThreshold = factorizationThreshold == null ? -1 : factorizationThreshold;
	}

	/**
	 * Reads the norm's rules file, one rubrique a line: "rubrique;O|F;format", O for mandatory and
	 * the format a regular expression. Lines that start with # are comments. Then reads the message
	 * in ISO-8859-1, the DSN encoding.
	 */
	public void pepareValidationEnvironment(IProgressMonitor monitor) throws AutoCtrlException {
		NormDescriptor norm = BundleHelper.instance.getNormDescriptor();
		URL rules = norm.getBundleLoader().getBundle().getEntry(norm.getRules());
		if (rules == null) {
			throw new AutoCtrlException(norm.getRules(), ExceptionKind.ERROR_READING_NORM);
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(rules.openStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.isBlank() && !line.startsWith("#")) {
					String[] rule = line.split(";", 3);
					formats.put(rule[0], Pattern.compile(rule[2]));
					if ("O".equals(rule[1])) {
						mandatoryRubriques.add(rule[0]);
					}
				}
			}
		} catch (IOException e) {
			throw new AutoCtrlException(norm.getRules(), ExceptionKind.ERROR_READING_NORM);
		}
		try {
			lines = Files.readAllLines(MessageFile.eINSTANCE.getFile().toPath(), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new AutoCtrlException(MessageFile.eINSTANCE.getFile().getAbsolutePath(), ExceptionKind.ERROR_READING_MESSAGE);
		}
	}

	/**
	 * True when the message starts with the norm's first rubrique.
	 */
	public boolean validateIntegrity(IProgressMonitor monitor, NormDescriptor normDescriptor) {
		return !lines.isEmpty() && !formats.isEmpty()
		        && lines.get(0).startsWith(formats.keySet().iterator().next() + ",'");
	}

	/**
	 * Checks each line's syntax, rubrique and format, then the mandatory rubriques, and writes the
	 * report.
	 */
	public void validate(IProgressMonitor monitor) throws AutoCtrlException {
		Set<String> missingRubriques = new LinkedHashSet<String>(mandatoryRubriques);
		for (int i = 0; i < lines.size(); i++) {
			Matcher line = LINE_SYNTAX.matcher(lines.get(i));
			if (!line.matches()) {
				addAnomaly(i + 1, "", "SYNTAXE", "La ligne ne respecte pas la syntaxe RUBRIQUE,'valeur'.");
				continue;
			}
			String rubrique = line.group(1);
			Pattern format = formats.get(rubrique);
			missingRubriques.remove(rubrique);
			if (format == null) {
				addAnomaly(i + 1, rubrique, "RUBRIQUE_INCONNUE", "La rubrique n'existe pas dans la norme.");
			} else if (!format.matcher(line.group(2)).matches()) {
				addAnomaly(i + 1, rubrique, "FORMAT",
				        String.format("La valeur '%s' ne respecte pas le format %s.", line.group(2), format));
			}
		}
		for (String rubrique : missingRubriques) {
			addAnomaly(0, rubrique, "OBLIGATOIRE", "La rubrique obligatoire est absente du message.");
		}
		try {
			ReportExportType.XML.write(MessageFile.eINSTANCE, BundleHelper.instance.getNormDescriptor().getLabel(),
			        factorizationThreshold);
		} catch (IOException | XMLStreamException e) {
			throw new AutoCtrlException(MessageFile.eINSTANCE.getReportTempFilePath(), ExceptionKind.ERROR_WRITING_REPORT);
		}
	}

	private void addAnomaly(int line, String rubrique, String control, String message) {
		List<Anomaly> anomalies = MessageFile.eINSTANCE.getAnomalies();
		if (anomalieLimit == IReportLogger.UNLIMITED_ERRORS || anomalies.size() < anomalieLimit) {
			anomalies.add(new Anomaly(line, rubrique, control, message));
		}
	}
}
