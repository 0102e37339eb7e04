package fr.brisalor.autocontrole.update;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the update site: a p2 simple artifact repository, whose artifacts.xml lists the bundles
 * it offers, each at plugins/id_version.jar.
 */
public class ProvisonningProductService {

	private static final String SIMPLE_REPOSITORY = "org.eclipse.equinox.p2.artifact.repository.simpleRepository";

	protected final String updateSiteUrl;

	public ProvisonningProductService(String updateSiteUrl) {
		this.updateSiteUrl = updateSiteUrl;
	}

	public boolean isUpdateSite() throws UpdateException {
		getBundles();
		return true;
	}

	protected URL getSiteUrl() throws UpdateException {
		if (updateSiteUrl == null || updateSiteUrl.isEmpty()) {
			throw new UpdateException("Update site non configuré", 0);
		}
		try {
			URL url = new URL(updateSiteUrl.endsWith("/") ? updateSiteUrl : updateSiteUrl + "/");
			if (url.getProtocol().matches("https?|file")) {
				return url;
			}
		} catch (MalformedURLException e) {
			// Told below as any other URL that is not a site's.
		}
		throw new UpdateException(updateSiteUrl, 1);
	}

	/**
	 * The bundles the site offers: id to version as artifacts.xml writes it.
	 */
	protected Map<String, String> getBundles() throws UpdateException {
		URL site = getSiteUrl();
		Element repository;
		try (InputStream in = new URL(site, "artifacts.xml").openStream()) {
			repository = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new UpdateException(e.getMessage(), 3);
		}
		if (!SIMPLE_REPOSITORY.equals(repository.getAttribute("type"))) {
			throw new UpdateException(updateSiteUrl, 3);
		}
		Map<String, String> bundles = new HashMap<String, String>();
		NodeList artifacts = repository.getElementsByTagName("artifact");
		for (int i = 0; i < artifacts.getLength(); i++) {
			Element artifact = (Element) artifacts.item(i);
			if ("osgi.bundle".equals(artifact.getAttribute("classifier"))) {
				bundles.put(artifact.getAttribute("id"), artifact.getAttribute("version"));
			}
		}
		return bundles;
	}
}
