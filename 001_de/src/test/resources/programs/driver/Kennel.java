package driver;

/**
 * An object that references several others, and nested creation of one class.
 */
public class Kennel {

	static class Dog {
		int meals;

		void share(Dog other) {
			other.meals++;
		}
	}

	static class Node {
		private final int value;
		private final Node next;

		Node(int value, Node next) {
			this.value = value;
			this.next = next;
		}
	}

	private final Dog[] dogs = { new Dog(), new Dog() };
	private final int[] visits = new int[2];

	Dog get(int i) {
		visits[i]++;
		return dogs[i];
	}

	void feed(int i) {
		dogs[i].meals++;
	}

	/**
	 * The new dog is held only by the list, whose insides are not traced.
	 */
	static void adopt(java.util.List<Dog> pack) {
		pack.add(new Dog());
	}

	public static void main(String[] args) {
		Kennel kennel = new Kennel();
		kennel.get(0);
		kennel.get(1);
		kennel.get(0);
		kennel.feed(1);
		java.util.List<Dog> pack = new java.util.ArrayList<Dog>();
		adopt(pack);
		pack.get(0).share(kennel.dogs[0]);
		new Node(1, new Node(2, new Node(3, null)));
		new Node(10, null);
	}
}
