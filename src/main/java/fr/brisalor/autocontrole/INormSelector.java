package fr.brisalor.autocontrole;

import fr.brisalor.autocontrole.exception.AutoCtrlException;

import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The norms that bundles contribute, and the one chosen for the validation.
 */
public interface INormSelector {

	Set<String> getNormIds();

	String getNormLabel(String normId);

	/**
	 * Label of the selected norm.
	 */
	String getNormLabel();

	/**
	 * An unknown id throws CANNOT_SELECT_GIVEN_NORM naming the norms.
	 */
	void setSelectedNorm(String normId) throws AutoCtrlException;

	IConfigurationElement getSelectedNorm();
}
