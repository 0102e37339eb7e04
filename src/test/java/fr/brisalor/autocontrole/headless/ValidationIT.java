package fr.brisalor.autocontrole.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.brisalor.autocontrole.exception.ExceptionKind;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationIT {

	/**
	 * One anomaly of each control, and the format anomaly of S21.G00.06.001 twice.
	 */
	private static final String FAULTY_MESSAGE = "S10.G00.00.001,'LOGICIEL PAIE'\nS10.G00.00.002,'1.0'\n"
	        + "S99.G00.00.001,'x'\nligne sans syntaxe\nS21.G00.06.001,'12'\nS21.G00.06.001,'1<3'\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Product product = Product.BUILT;

	private Path dir;

	@Before
	public void setUp() {
		dir = folder.getRoot().toPath();
	}

	@Test
	public void validMessageGivesAnEmptyReportBesideIt() throws Exception {
		Path message = Product.write(dir.resolve("a.dsn"), Product.VALID_MESSAGE);
		assertEquals(0, product.run("-nc", message));
		String report = Files.readString(dir.resolve("a.xml"));
		assertTrue(report, report.contains("norme=\"DSN exemple\"") && report.contains("anomalies=\"0\""));
		assertFalse(report.contains("<anomalie "));
		// The run also prints the anomaly count and the path the report was moved to.
		assertTrue(product.output, product.output.contains("0 anomalie") && product.output.contains(dir.resolve("a.xml").toString()));
	}

	@Test
	public void eachControlIsReportedWithItsLine() throws Exception {
		Path message = Product.write(dir.resolve("b.dsn"), FAULTY_MESSAGE);
		Path out = folder.newFolder("rapports").toPath();
		assertEquals(0, product.run("-nc", "-o", out, message));
		String report = Files.readString(out.resolve("b.xml"));
		assertTrue(report.contains("anomalies=\"7\""));
		assertTrue(report.contains("ligne=\"2\" rubrique=\"S10.G00.00.002\" controle=\"FORMAT\""));
		assertTrue(report.contains("ligne=\"3\" rubrique=\"S99.G00.00.001\" controle=\"RUBRIQUE_INCONNUE\""));
		assertTrue(report.contains("ligne=\"4\" rubrique=\"\" controle=\"SYNTAXE\""));
		// The value 1<3 shows that the XML writer escapes < as &lt; in the element text.
		assertTrue(report.contains("ligne=\"6\" rubrique=\"S21.G00.06.001\" controle=\"FORMAT\">La valeur '1&lt;3'"));
		assertTrue(report.contains("rubrique=\"S20.G00.05.001\" controle=\"OBLIGATOIRE\""));
		assertTrue(report.contains("rubrique=\"S20.G00.05.002\" controle=\"OBLIGATOIRE\""));
	}

	@Test
	public void limitAndGrouping() throws Exception {
		Path message = Product.write(dir.resolve("c.dsn"), FAULTY_MESSAGE);
		assertEquals(0, product.run("-nc", "-l", "1", message));
		String report = Files.readString(dir.resolve("c.xml"));
		assertTrue(report.contains("anomalies=\"1\"") && report.contains("ligne=\"2\""));
		assertFalse(report.contains("ligne=\"3\""));

		assertEquals(0, product.run("-nc", "-g", "1", message));
		report = Files.readString(dir.resolve("c.xml"));
		assertTrue(report.contains("ligne=\"5\" rubrique=\"S21.G00.06.001\" controle=\"FORMAT\" nombre=\"2\""));
		assertFalse(report.contains("ligne=\"6\""));
		// A single anomaly is not grouped.
		assertFalse(report.contains("controle=\"SYNTAXE\" nombre="));

		assertEquals(0, product.run("-nc", "-g", "x", message));
		assertTrue(product.output.contains("Le seuil de factorisation des anomales 'x' n'est pas valide"));
		assertTrue(Files.readString(dir.resolve("c.xml")).contains("ligne=\"6\""));
	}

	@Test
	public void fileNotOfTheNormStopsTheValidation() throws Exception {
		// The first line is not a rubrique line, so the message does not open with the norm's
		// first rubrique. The run exits 18 and writes no report.
		Path message = Product.write(dir.resolve("d.dsn"), "<html>\nS10.G00.00.001,'LOGICIEL PAIE'\n");
		assertEquals(18, product.run("-nc", message));
		assertFalse(Files.exists(dir.resolve("d.xml")));
	}

	@Test
	public void errorPaths() throws Exception {
		Path message = Product.write(dir.resolve("e.dsn"), Product.VALID_MESSAGE);
		// A non-empty directory stands at out/e.xml, where the report must go. Moving the
		// temporary e.dsn.tmp report there fails with ERROR_SERIALISATION_REPORT_HEADLESS.
		Files.createDirectories(dir.resolve("out/e.xml/occupé"));
		assertEquals(ExceptionKind.ERROR_SERIALISATION_REPORT_HEADLESS.getCode(), product.run("-nc", "-o", dir.resolve("out"), message));
		// A limit of 99999999999, above the largest int of 2147483647, cannot be parsed as an int
		// and exits 14.
		assertEquals(14, product.run("-nc", "-l", "99999999999", message));
		// A directory given as the message cannot be read as lines, so the run ends with
		// ERROR_READING_MESSAGE's code.
		assertEquals(ExceptionKind.ERROR_READING_MESSAGE.getCode(), product.run("-nc", dir.resolve("out")));
	}

	@Test
	public void log4jConfigurationInTheIni() throws Exception {
		Path log = dir.resolve("validation.log");
		// This is a log4j properties file whose single file appender writes to validation.log.
		Path config = Product.write(dir.resolve("log4j.properties"), "log4j.rootLogger=INFO, f\n"
		        + "log4j.appender.f=org.apache.log4j.FileAppender\nlog4j.appender.f.File=" + log + "\n"
		        + "log4j.appender.f.layout=org.apache.log4j.SimpleLayout\n");
		// The copy's ini passes the log4j configuration as a JVM argument, and the path of the
		// failing run's message must appear in that log.
		Product copy = Product.copy(folder.newFolder().toPath(), "exemple", "", "-Dlog4j.configuration=" + config);
		assertEquals(2, copy.run("-nc", "absent.dsn"));
		assertTrue(Files.readString(log).contains("absent.dsn"));
	}
}
