/**
 * Integer arithmetic for the walk: add and square throw ArithmeticException when the result
 * does not fit an int.
 */
public final class MathUtil {
	/** The integer square root, rounded down. */
	public static int sqrt(int value) {
		int root = 0;
		// The root is built bit by bit from 2^15 down, and the long product cannot overflow.
		// sqrt(10) is 3; any negative value gives 0.
		for(int bit = 1 << 15; bit > 0; bit >>= 1) {
			if((long)(root + bit) * (root + bit) <= value) {
				root += bit;
			}
		}

		return root;
	}

	public static int add(int a, int b) {
		int sum = a + b;
		// the sign of the sum differs from both operands only when it overflowed
		if(((a ^ sum) & (b ^ sum)) < 0) {
			throw new ArithmeticException("add");
		}

		return sum;
	}

	public static int square(int value) {
		long square = (long)value * value;
		// Only the upper bound needs a check, as a square is never negative.
		if(square > Integer.MAX_VALUE) {
			throw new ArithmeticException("square");
		}

		return (int)square;
	}
}
