/*
 * Resolves each setting from three sources in order: command-line option, properties file, then
 * the factory's built-in default. The constructor picks the file path from a command-line option
 * named by the factory's path key, or else that key's default path. It writes a default file from
 * the factory's property list when none exists, then loads it with auto-save on, so keys that
 * getProp later adds are written to disk.
 */
package evvilix.eu.utils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * This class implements the external Properties file management
 */

public class Configs {
	private Args args;
	private PropertiesConfiguration config;
	private Factory factory;
	private Map<String, String> factoryProps;

	public Configs(Args args, Factory factory) {
		this.args = args;
		this.factory = factory;

		factoryProps = factory.getPropertyList();

		String configFileName = args.getArg(factory.getPropertyPath().key, factory.getPropertyPath().value);

		File file = new File(configFileName);
		if (!file.exists()) {
			createDefaultOptionFile(configFileName);
		}

		try {
			Parameters params = new Parameters();
			FileBasedConfigurationBuilder<PropertiesConfiguration> builder = new FileBasedConfigurationBuilder<PropertiesConfiguration>(
					PropertiesConfiguration.class).configure(params.fileBased().setFile(new File(configFileName)));
			// With auto-save, each setProperty on config is written to the file, which is how
			// getProp persists keys it adds.
			builder.setAutoSave(true);
			config = builder.getConfiguration();
		} catch (ConfigurationException cex) {
			// On failure the defaults are used, and nothing is written back to the file.
			cex.printStackTrace();
			config = new PropertiesConfiguration();
		}

	}

	private void createDefaultOptionFile(String filename) {
		PropertiesConfiguration propertiesConfiguration = new PropertiesConfiguration();

		PropertiesConfigurationLayout layout = propertiesConfiguration.getLayout();
		layout.setLineSeparator("\n");
		String headerComment = "Properties for program: " + factory.getAppName().value + "\n";
		headerComment += "# Version: " + factory.getAppVersion().value + "\n";
		headerComment += "# Created on: "
				+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime());
		layout.setHeaderComment(headerComment);

		try (FileWriter writer = new FileWriter(filename)) {
			for (Map.Entry<String, String> entry : factoryProps.entrySet()) {
				propertiesConfiguration.setProperty(entry.getKey(), entry.getValue());
			}
			propertiesConfiguration.write(writer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getProp(String key) {
		// Example: with no command-line value, a key missing from the file and a factory default
		// of "8080" gives "8080", which is then stored and saved; a key already in the file keeps
		// its file value unless the command line overrides it.
		String value = args.getArg(key, config.getString(key, factoryProps.get(key)));
		// Only missing keys are stored, so a command-line value for a key already in the file
		// never overwrites the file.
		if (!config.containsKey(key)) {
			config.setProperty(key, value);
		}
		return value;
	}

}
