/**
 * Fixed-point arithmetic on longs scaled by 10000: fromParts(3, 2500) is 32500, meaning 3.25.
 */
public final class FixedPoint {

	public static long fromParts(int integerPart, int fractionalPart) {
		return (long)integerPart * 10000 + fractionalPart;
	}

	public static long add(long a, long b) {
		return a + b;
	}

	public static long subtract(long a, long b) {
		return a - b;
	}

	public static long multiply(long a, long b) {
		return round(a * b);
	}

	public static long divide(long a, long b) {
		return (a * 10000L) / b;
	}

	/**
	 * Scales a 10^8 product back to 10^4. Fractions up to 4444 truncate; larger ones round digit
	 * by digit (4445 to 4450, 4500, 5000) and go away from zero.
	 */
	public static long round(long x) {
		long whole = x / 10000L;
		if(Math.abs(x % 10000L) > 4444L) {
            x = Math.abs(x % 10000L);
			int i = 5;
            int j = 10;
			for(; j < 10000L && x > 0L; j *= 10) {
				if(x % (long)j >= (long)i)
                    x += j;
                x -= x % (long)j;
				i *= 10;
			}

			if(x >= 5000L) {
				if(whole < 0L)
					whole--;
				else
					whole++;
			}
		}
		return whole;
	}
}
