package fr.brisalor.autocontrole.helpers;

import fr.brisalor.autocontrole.INormSelector;

/**
 * Gives access to the selected norm. The last one built is the shared instance.
 */
public class BundleHelper {

	public static BundleHelper instance;

	private final INormSelector normSelector;

	private NormDescriptor normDescriptor;

	public BundleHelper(INormSelector normSelector) {
		this.normSelector = normSelector;
		instance = this;
	}

	public void initializeClasses() {
		normDescriptor = new NormDescriptor(normSelector.getSelectedNorm());
	}

	public NormDescriptor getNormDescriptor() {
		return normDescriptor;
	}
}
