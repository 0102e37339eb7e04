package fr.brisalor.norme.common.validation.report;

public interface IReportLogger {

	/**
	 * Anomaly limit meaning that every anomaly is reported.
	 */
	Integer UNLIMITED_ERRORS = -1;
}
