/*
 * Takes a snapshot of JVM system properties (separators, Java vendor and version, OS architecture,
 * name and version, working directory) when an instance is created and hands them out through
 * getters. Later System.setProperty changes are not seen by an existing instance, and a getter
 * returns null for any property the JVM did not define.
 */
package evvilix.eu.utils;

/**
 * Class imlementing the OS system info retrieval
 */

public class OSProperties {
	private String pathSeparator = System.getProperty("path.separator");
	private String fileSeparator = System.getProperty("file.separator");
	private String lineSeparator = System.getProperty("line.separator");

	private String javaVendor = System.getProperty("java.vendor");
	private String javaVersion = System.getProperty("java.version");
	private String OSArch = System.getProperty("os.arch");
	private String OSName = System.getProperty("os.name");
	private String OSVersion = System.getProperty("os.version");
	private String userDir = System.getProperty("user.dir");

	public String getPathSeparator() {
		return pathSeparator;
	}

	public String getFileSeparator() {
		return fileSeparator;
	}

	public String getLineSeparator() {
		return lineSeparator;
	}

	public String getJavaVendor() {
		return javaVendor;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getOSArch() {
		return OSArch;
	}

	public String getOSName() {
		return OSName;
	}

	public String getOSVersion() {
		return OSVersion;
	}

	public String getUserDir() {
		return userDir;
	}
}
