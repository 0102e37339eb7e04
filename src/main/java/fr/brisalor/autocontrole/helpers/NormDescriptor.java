package fr.brisalor.autocontrole.helpers;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;

/**
 * A norm as its bundle contributes it.
 */
public class NormDescriptor {

	private final IConfigurationElement norm;

	public NormDescriptor(IConfigurationElement norm) {
		this.norm = norm;
	}

	public String getLabel() {
		return norm.getAttribute("label");
	}

	/**
	 * Extension of the message files, without the dot.
	 */
	public String getMsgExt() {
		return norm.getAttribute("msgExt");
	}

	/**
	 * Path of the rules file inside the contributing bundle.
	 */
	public String getRules() {
		return norm.getAttribute("rules");
	}

	/**
	 * Wiring of the bundle that contributes the norm, null when that bundle is missing or not
	 * resolved.
	 */
	public BundleWiring getBundleLoader() {
		Bundle bundle = Platform.getBundle(norm.getContributor().getName());
		return bundle == null ? null : bundle.adapt(BundleWiring.class);
	}
}
