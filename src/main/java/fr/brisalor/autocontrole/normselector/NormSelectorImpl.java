/*
 * Gathers every configuration element contributed to the norms extension point, keyed by its id
 * attribute, and keeps the one that setSelectedNorm picks. The TreeMap sorts the ids, so
 * getNormIds and the error's list follow id order. Two elements with the same id leave only the
 * last one read. getNormLabel() and getSelectedNorm need an earlier successful setSelectedNorm;
 * without it they see null.
 */
package fr.brisalor.autocontrole.normselector;

import fr.brisalor.autocontrole.INormSelector;
import fr.brisalor.autocontrole.exception.AutoCtrlException;
import fr.brisalor.autocontrole.exception.ExceptionKind;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the norms from the extension point that the headless bundle declares.
 */
public class NormSelectorImpl implements INormSelector {

	public static final String NORMS_EXTENSION_POINT = "fr.brisalor.autocontrole.headless.norms";

	private final Map<String, IConfigurationElement> norms = new TreeMap<String, IConfigurationElement>();

	private IConfigurationElement selectedNorm;

	public NormSelectorImpl() {
		for (IConfigurationElement norm : Platform.getExtensionRegistry()
		        .getConfigurationElementsFor(NORMS_EXTENSION_POINT)) {
			norms.put(norm.getAttribute("id"), norm);
		}
	}

	@Override
	public Set<String> getNormIds() {
		return norms.keySet();
	}

	@Override
	public String getNormLabel(String normId) {
		return norms.get(normId).getAttribute("label");
	}

	@Override
	public String getNormLabel() {
		return selectedNorm.getAttribute("label");
	}

	@Override
	public void setSelectedNorm(String normId) throws AutoCtrlException {
		// A failed selection leaves selectedNorm null.
		selectedNorm = norms.get(normId);
		if (selectedNorm == null) {
			String normList = "";
			for (String id : norms.keySet()) {
				// Each norm adds a line "\nid-label", for example "\nexemple-DSN exemple". The
				// list fills the %s after "Normes disponibles :".
				normList += "\n" + id + "-" + getNormLabel(id);
			}
			throw new AutoCtrlException(normList, ExceptionKind.CANNOT_SELECT_GIVEN_NORM);
		}
	}

	@Override
	public IConfigurationElement getSelectedNorm() {
		return selectedNorm;
	}
}
