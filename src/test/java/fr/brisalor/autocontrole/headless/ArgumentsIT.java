/*
 * Runs the built product's start script with help, bad argument lines or a bad norm id, and checks
 * the exit code and output of each run. Help must exit 12 and list the options and each norm as
 * id-label. An empty or unknown norm id in a copied product's ini must exit with
 * CANNOT_SELECT_GIVEN_NORM's code and still name the available norms.
 */
package fr.brisalor.autocontrole.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.brisalor.autocontrole.exception.ExceptionKind;

import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArgumentsIT {

	private static final String NORM = "exemple-DSN exemple";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Product product = Product.BUILT;

	@Test
	public void helpListsOptionsAndNorms() throws Exception {
		assertEquals(12, product.run("-h"));
		assertTrue(product.output, product.output.contains("--noCheckUpdate") && product.output.contains("\n" + NORM));
	}

	@Test
	public void argumentErrors() throws Exception {
		// Without a message path the run exits 1 and prints the usage. A path that does not exist
		// gives 2, an unknown option gives 5, and a non-numeric -l value gives 4.
		assertEquals(1, product.run("-nc"));
		assertTrue(product.output.contains("usage:"));
		assertEquals(2, product.run("-nc", "absent.dsn"));
		assertEquals(5, product.run("-nc", "-x", "absent.dsn"));
		assertTrue(product.output.contains("usage:"));
		assertEquals(4, product.run("-nc", "-l", "x", "absent.dsn"));
	}

	@Test
	public void outputMustBeAnExistingFolder() throws Exception {
		Path message = Product.write(folder.getRoot().toPath().resolve("a.dsn"), Product.VALID_MESSAGE);
		// An -o folder that does not exist gives 7, and a regular file given as -o gives 8.
		assertEquals(7, product.run("-nc", "-o", folder.getRoot().toPath().resolve("absent"), message));
		assertEquals(8, product.run("-nc", "-o", message, message));
	}

	@Test
	public void emptyOrUnknownNormIdNamesTheNorms() throws Exception {
		for (String normId : new String[] { "", "inconnue" }) {
			Product copy = Product.copy(folder.newFolder().toPath(), normId, "");
			assertEquals(ExceptionKind.CANNOT_SELECT_GIVEN_NORM.getCode(), copy.run("-h"));
			assertTrue(copy.output, copy.output.contains(NORM));
		}
	}
}
