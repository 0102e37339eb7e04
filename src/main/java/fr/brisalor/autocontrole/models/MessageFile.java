package fr.brisalor.autocontrole.models;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The message being validated and its anomalies. The last one built is the shared instance.
 */
public class MessageFile {

	public static MessageFile eINSTANCE;

	private final File file;

	private final List<Anomaly> anomalies = new ArrayList<Anomaly>();

	public MessageFile(File file) {
		this.file = file;
		eINSTANCE = this;
	}

	public File getFile() {
		return file;
	}

	public List<Anomaly> getAnomalies() {
		return anomalies;
	}

	/**
	 * Beside the message, so that moving the report stays on one file system.
	 */
	public String getReportTempFilePath() {
		return file.getAbsolutePath() + ".tmp";
	}
}
