/*
 * Base for an application's property set: a subclass declares its properties as public KeyValue
 * fields and supplies the app name, version and config-path entries. getPropertyList collects
 * those fields by reflection into the key-to-default map that Configs writes and falls back on.
 */
package evvilix.eu.utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to create and hold all application properties.
 */
public abstract class Factory {

	public static class KeyValue {
		public String key;
		public String value;

		public KeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public abstract KeyValue getAppName();

	public abstract KeyValue getAppVersion();

	public abstract KeyValue getPropertyPath();

	public char getFileSeparator() {
		String prop = System.getProperty("file.separator");
		if (prop.length() == 1) {
			return prop.charAt(0);
		}
		return 0;
	}

	public char getPathSeparator() {
		String prop = System.getProperty("path.separator");
		if (prop.length() == 1) {
			return prop.charAt(0);
		}
		return 0;
	}

	public Map<String, String> getPropertyList() {
		Map<String, String> pairs = new HashMap<String, String>();

		// getFields returns public fields, including static and inherited ones; each must hold a
		// non-null KeyValue, since neither the cast nor pair.key is guarded against other values.
		// A later field with an equal key replaces an earlier one.
		Field[] fields = this.getClass().getFields();
		for (Field field : fields) {
			try {
				KeyValue pair = (KeyValue) field.get(this);
				pairs.put(pair.key, pair.value);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return pairs;
	}
}
