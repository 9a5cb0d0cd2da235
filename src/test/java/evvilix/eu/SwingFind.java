package evvilix.eu;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the components of a type in a tab's panel, in the order they were laid out.
 */
public class SwingFind {

	public static <T> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	public static <T> T first(Component root, Class<T> type) {
		return all(root, type).get(0);
	}
}
