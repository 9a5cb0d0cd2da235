/*
 * Loads a settings file that holds only the vendor, through ArgsDiscoverer's --config.file option.
 * It checks that the file's value overrides the default. It also checks that a key the file lacks
 * is returned as its default and only then appended to the file as "key = value".
 */
package evvilix.eu.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evvilix.eu.app.ArgsDiscoverer;
import evvilix.eu.app.FactoryDiscoverer;

class ConfigsTest {

	@TempDir
	Path dir;

	@Test
	void fileValueWinsAndMissingKeyIsWrittenBack() throws Exception {
		Path file = dir.resolve("settings.prop");
		Files.write(file, "prog.vendor = Other Vendor\n".getBytes(StandardCharsets.UTF_8));
		FactoryDiscoverer factory = new FactoryDiscoverer();

		Configs config = new Configs(new ArgsDiscoverer(new String[] { "--config.file", file.toString() }, factory),
				factory);

		assertEquals("Other Vendor", config.getProp(FactoryDiscoverer.progVendor.key));
		// Right after loading, the file has no login.port, so a default is written back on the
		// key's first read rather than at construction.
		assertFalse(read(file).contains("login.port"));
		assertEquals("30304", config.getProp(FactoryDiscoverer.loginPort.key));
		assertTrue(read(file).contains("login.port = 30304"), read(file));
		assertTrue(read(file).contains("prog.vendor = Other Vendor"), read(file));
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}
}
