/*
 * Drives the product's update commands against an update site built in a temporary folder. offer
 * writes a p2 simple artifact repository that lists the headless bundle. publish also places a
 * copy of the built jar whose manifest carries the raised Bundle-Version, under the
 * plugins/id_version.jar name the update reads. Each product copy points its ini at the site's
 * file URI, which passes the http, https or file check. The tests check the exit codes for bad
 * sites, for a pending update, for applying it and for a listed jar that is absent.
 */
package fr.brisalor.autocontrole.headless;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateIT {

	private static final String BUNDLE = "fr.brisalor.autocontrole.headless";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Path site;

	private Path message;

	@Before
	public void setUp() throws Exception {
		site = folder.newFolder("site").toPath();
		message = Product.write(folder.getRoot().toPath().resolve("a.dsn"), Product.VALID_MESSAGE);
	}

	private Product product(String updateSite) throws Exception {
		return Product.copy(folder.newFolder().toPath(), "exemple", updateSite);
	}

	/**
	 * Lists this bundle in the given version in the site's artifacts.xml.
	 */
	private void offer(String version) throws Exception {
		Product.write(site.resolve("artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?>\n"
		        + "<repository name='site' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>\n"
		        + "<artifacts size='1'><artifact classifier='osgi.bundle' id='" + BUNDLE + "' version='" + version + "'/></artifacts>\n"
		        + "</repository>\n");
	}

	/**
	 * Puts the built bundle on the site with its Bundle-Version raised to the given one.
	 */
	private void publish(String version) throws Exception {
		Path plugins = Files.createDirectories(site.resolve("plugins"));
		// The built jar is read as version 1.0.0 from the product's plugins folder. Only its
		// manifest changes, so the published jar is the same bundle at the raised version.
		try (InputStream in = Files.newInputStream(Product.BUILT.home.resolve("plugins/" + BUNDLE + "_1.0.0.jar"));
		        JarInputStream jar = new JarInputStream(in)) {
			Manifest manifest = jar.getManifest();
			manifest.getMainAttributes().putValue("Bundle-Version", version);
			try (OutputStream out = Files.newOutputStream(plugins.resolve(BUNDLE + "_" + version + ".jar"));
			        JarOutputStream raised = new JarOutputStream(out, manifest)) {
				// Each entry is copied by name, and transferTo streams its bytes, because the
				// JarInputStream reads only the current entry, up to its end.
				for (JarEntry entry; (entry = jar.getNextJarEntry()) != null;) {
					raised.putNextEntry(new JarEntry(entry.getName()));
					jar.transferTo(raised);
				}
			}
		}
		offer(version);
	}

	@Test
	public void updateSiteSettingErrors() throws Exception {
		// The built product as laid out exits 11 here, and an update site value that is not a URL
		// gives 13.
		assertEquals(11, Product.BUILT.run(message));
		assertEquals(13, product("pas une url").run(message));
		Product product = product(site.toUri().toString());
		// A site folder with no artifacts.xml gives 10, and so does an artifacts.xml whose
		// repository type is not the simple one.
		assertEquals(10, product.run(message));
		Product.write(site.resolve("artifacts.xml"), "<repository type='autre'/>");
		assertEquals(10, product.run(message));
	}

	@Test
	public void newerVersionIsRequiredThenApplied() throws Exception {
		publish("1.0.1");
		Product product = product(site.toUri().toString());
		// With 1.0.1 offered against the installed 1.0.0, a validation run exits 9 and -du exits
		// 15. After that, validation ends with 0, and a second -du, with nothing newer left, gives
		// 17.
		assertEquals(9, product.run(message));
		assertEquals(15, product.run("-du"));
		assertEquals(0, product.run(message));
		assertEquals(17, product.run("-du"));
	}

	@Test
	public void updateFailsWhenTheJarIsMissing() throws Exception {
		offer("1.0.1");
		// The site lists 1.0.1 but holds no jar, so fetching plugins/id_1.0.1.jar fails during the
		// update and the run exits 16.
		assertEquals(16, product(site.toUri().toString()).run("-du"));
	}
}
