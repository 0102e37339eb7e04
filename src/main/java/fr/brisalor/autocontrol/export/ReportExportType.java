package fr.brisalor.autocontrol.export;

import fr.brisalor.autocontrole.models.Anomaly;
import fr.brisalor.autocontrole.models.MessageFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public enum ReportExportType {

	XML(".xml");

	private final String extensionPath;

	private ReportExportType(String extensionPath) {
		this.extensionPath = extensionPath;
	}

	public String getExtensionPath() {
		return extensionPath;
	}

	/**
	 * Writes the report to the message's temporary report path. With a threshold N >= 0, the
	 * anomalies of one rubrique and one control that occur more than N times make one entry, at
	 * the first of them, carrying their count.
	 */
	public void write(MessageFile message, String normLabel, int threshold) throws IOException, XMLStreamException {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Anomaly anomaly : message.getAnomalies()) {
			counts.merge(anomaly.rubrique() + " " + anomaly.control(), 1, Integer::sum);
		}
		try (OutputStream out = new FileOutputStream(message.getReportTempFilePath())) {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("rapport");
			xml.writeAttribute("norme", normLabel);
			xml.writeAttribute("fichier", message.getFile().getAbsolutePath());
			xml.writeAttribute("anomalies", String.valueOf(message.getAnomalies().size()));
			for (Anomaly anomaly : message.getAnomalies()) {
				String key = anomaly.rubrique() + " " + anomaly.control();
				Integer count = counts.get(key);
				if (count == null) {
					// Already written as one entry of its group.
					continue;
				}
				boolean grouped = threshold >= 0 && count > threshold;
				if (grouped) {
					counts.remove(key);
				}
				xml.writeCharacters("\n\t");
				xml.writeStartElement("anomalie");
				xml.writeAttribute("ligne", String.valueOf(anomaly.line()));
				xml.writeAttribute("rubrique", anomaly.rubrique());
				xml.writeAttribute("controle", anomaly.control());
				if (grouped) {
					xml.writeAttribute("nombre", count.toString());
				}
				xml.writeCharacters(anomaly.message());
				xml.writeEndElement();
			}
			xml.writeCharacters("\n");
			xml.writeEndDocument();
			xml.close();
		}
	}
}
