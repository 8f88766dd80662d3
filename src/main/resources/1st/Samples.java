/**
 * Book text read into the tree: a title line, part and chapter lines, a page comment before each
 * sample, sources split by a dash line and closed by an end marker.
 */
Title Java Samples
Part 1 Basics
Chapter 1 Output
/* page 12 */
public class HelloSample {
	public static void main(String[] args) {
		System.out.println("Hello, EvsaNo");
		System.out.println("1 + 2 = " + (1 + 2));
	}
}
//END_OF_CODE
Chapter 2 Classes
/* page 34 */
public class CalculatorSample {
	public static void main(String[] args) {
		Adder adder = new Adder();
		System.out.println("Sum : " + adder.add(3, 4));
	}
}
-----
public class Adder {
	public int add(int a, int b) {
		return a + b;
	}
}
//END_OF_CODE
Part 2 Exceptions
Chapter 3 Throwing
/* page 56 */
public class ThrowSample {
	public static void main(String[] args) {
		// The tests expect this message as the cause on the result page.
		throw new IllegalStateException("Sample failure");
	}
}
//END_OF_CODE
