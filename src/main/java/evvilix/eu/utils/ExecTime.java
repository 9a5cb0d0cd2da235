package evvilix.eu.utils;

/**
 * Takes the start time when created and prints the program's run time when the program ends
 */

public class ExecTime {
	private final long start = System.currentTimeMillis();

	public ExecTime() {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out
				.println("*** Execution time: " + (System.currentTimeMillis() - start) / 1000.0 + " s ***")));
	}
}
