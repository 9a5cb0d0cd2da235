/*
 * Wraps Apache Commons CLI: buildArgs parses the raw arguments against the given options and keeps
 * the result, and getArg reads one option's value with a fallback. buildArgs must run first, since
 * cmd is null until a parse succeeds.
 */
package evvilix.eu.utils;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class implements the command line options management
 */

public class Args {

	private CommandLine cmd;

	public void buildArgs(String[] args, Factory factory, List<Option> opts) {
		CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		Options options = new Options();
		for (Option opt : opts) {
			options.addOption(opt);
		}
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			// On a parse error it prints the app name and version, the error and the usage text,
			// then exits with status 1, so a normal return always leaves cmd set.
			System.out.println("*** " + factory.getAppName().value + " v" + factory.getAppVersion().value + " ***");
			System.out.println(e.getMessage());
			formatter.printHelp("java -jar app.jar [-opt arg]", options);
			System.exit(1);
		}
	}

	public String getArg(String key, String def) {
		return cmd.getOptionValue(key, def);
	}
}
