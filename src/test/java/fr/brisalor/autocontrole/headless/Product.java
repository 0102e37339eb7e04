package fr.brisalor.autocontrole.headless;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the laid-out product as a user does, through its start script.
 */
class Product {

	static final Product BUILT = new Product(Paths.get("target/product"));

	static final String VALID_MESSAGE = "S10.G00.00.001,'LOGICIEL PAIE'\nS10.G00.00.002,'01.00'\n"
	        + "S20.G00.05.001,'01'\nS20.G00.05.002,'01122026'\nS21.G00.06.001,'123456789'\n";

	final Path home;

	/**
	 * What the last run printed, both streams.
	 */
	String output;

	private Product(Path home) {
		this.home = home;
	}

	/**
	 * A copy of the built product in dir, whose ini sets the norm, the update site and any other
	 * JVM arguments.
	 */
	static Product copy(Path dir, String normId, String updateSite, String... vmArgs) throws Exception {
		Path home = dir.resolve("product");
		new ProcessBuilder("cp", "-r", BUILT.home.toString(), home.toString()).start().waitFor();
		List<String> ini = new ArrayList<String>(Arrays.asList("-application",
		        "fr.brisalor.autocontrole.headless.validate", "-vmargs",
		        "-Dfr.brisalor.autocontrole.defaultnorm.id=" + normId,
		        "-Dfr.brisalor.autocontrole.updatesite.loc=" + updateSite));
		ini.addAll(Arrays.asList(vmArgs));
		Files.write(home.resolve("Autocontrol-Validateur.ini"), ini);
		return new Product(home);
	}

	static Path write(Path file, String content) throws Exception {
		return Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
	}

	int run(Object... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(home.resolve("Autocontrol-Validateur").toString());
		for (Object arg : args) {
			command.add(arg.toString());
		}
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}
}
