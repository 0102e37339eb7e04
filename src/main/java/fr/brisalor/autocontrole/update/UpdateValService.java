package fr.brisalor.autocontrole.update;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Compares the update site with the bundles installed in the running framework, and updates them.
 */
public class UpdateValService extends ProvisonningProductService {

	public UpdateValService(String updateSiteUrl) {
		super(updateSiteUrl);
	}

	/**
	 * True when the site offers a newer version of an installed bundle.
	 */
	public boolean checkForUpdate(IProgressMonitor monitor) throws UpdateException {
		return !getUpdates().isEmpty();
	}

	/**
	 * Updates each installed bundle that the site offers newer. The framework keeps the new
	 * content, so the next start runs it.
	 */
	public void update(IProgressMonitor monitor) throws UpdateException {
		for (Map.Entry<Bundle, String> update : getUpdates().entrySet()) {
			Bundle bundle = update.getKey();
			String jar = "plugins/" + bundle.getSymbolicName() + "_" + update.getValue() + ".jar";
			try (InputStream in = new URL(getSiteUrl(), jar).openStream()) {
				bundle.update(in);
			} catch (Exception e) {
				throw new UpdateException(e.getMessage(), 4);
			}
		}
	}

	/**
	 * Installed bundles the site offers newer, each with the site's version.
	 */
	private Map<Bundle, String> getUpdates() throws UpdateException {
		Map<Bundle, String> updates = new HashMap<Bundle, String>();
		for (Map.Entry<String, String> offered : getBundles().entrySet()) {
			Bundle[] installed = Platform.getBundles(offered.getKey(), null);
			if (installed != null && installed[0].getVersion().compareTo(Version.parseVersion(offered.getValue())) < 0) {
				updates.put(installed[0], offered.getValue());
			}
		}
		return updates;
	}
}
