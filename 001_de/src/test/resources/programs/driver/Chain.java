/*
 * Builds a Box through Box() and Box(int) into Base, fills a two-level int array and a String
 * array, and prints the cell sum plus the weight: with n = 2, weight 3.0 and one cell 7, the line
 * reads "10 first ok".
 */
package driver;

/**
 * Constructor chains, arrays and wide values.
 */
public class Chain {

	static long total;

	static class Base {
		protected double weight;

		Base(double weight) {
			this.weight = weight;
		}
	}

	static class Box extends Base {
		private final int[][] cells;
		private final String[] labels = new String[2];

		Box(int n) {
			super(n * 1.5);
			cells = new int[n][n + 1];
			cells[1][2] = 7;
			labels[0] = "first";
		}

		Box() {
			this(2);
		}

		long sum() {
			long sum = 0;
			for (int[] row : cells) {
				for (int cell : row) {
					sum += cell;
				}
			}
			return sum + (long) weight;
		}
	}

	public static void main(String[] args) {
		Box box = new Box();
		total += box.sum();
		char[] chars = { 'o', 'k' };
		System.out.println(total + " " + box.labels[0] + " " + new String(chars));
	}
}
