package evvilix.eu.utils;

import java.io.InputStream;

/**
 * Loads the application resources packed with the program
 */

public class ResourceLoader {

	/**
	 * Returns the named resource's stream, or null when there is no such resource.
	 */
	public static InputStream load(String name) {
		return ResourceLoader.class.getClassLoader().getResourceAsStream(name);
	}
}
