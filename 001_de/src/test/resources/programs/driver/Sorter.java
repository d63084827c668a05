package driver;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Calls a static interface method, which a Java 5 class file cannot.
 */
public class Sorter {

	public static List<String> sorted(String... words) {
		List<String> result = Arrays.asList(words);
		result.sort(Comparator.reverseOrder());
		return result;
	}
}
