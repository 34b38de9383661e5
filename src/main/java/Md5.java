/**
 * Computes an MD5 hex digest of a string, with each char filling one byte slot. toWordArray pads
 * the text into 16-word blocks, and md5 runs four rounds of 16 steps over each block through funcF
 * to funcI, which share md5Step. Every 32-bit sum goes through addUnsigned. toHex then prints each
 * of the four results low byte first, giving 32 hex characters.
 */
public final class Md5
{

	public String hexDigits = "0123456789abcdef";

	private String toHex(int num)
	{
		String buffer = "";

		for (int i = 0; i <= 3; i++)
		{
			// This emits the high nibble and then the low nibble of each byte, starting from the
			// least significant byte, so 0x12345678 becomes "78563412".
			buffer = new StringBuffer(String.valueOf(buffer)).append(hexDigits.charAt(num >> i * 8 + 4 & 0xf))
					.append(hexDigits.charAt(num >> i * 8 & 0xf)).toString();
		}

		return buffer;
	}

	private static int[] toWordArray(String str)
	{
		int numberOfWords = 0;
		int bytePosition = 0;
		int byteCount = 0;
		// This reserves enough 16-word blocks for the text, the 0x80 marker and the length: 55
		// chars fit in one block ((63>>6)+1), while 56 need two.
		int wordCount = (str.length() + 8 >> 6) + 1;
		int words[] = new int[wordCount * 16];

		while (numberOfWords < wordCount * 16)
		{
			words[numberOfWords] = 0;
			numberOfWords++;
		}
		while (bytePosition < str.length())
		{
			// Byte p goes into word p>>2 at bit 8*(p%4), so bytes fill each word from the low end;
			// byteCount always equals bytePosition.
			words[bytePosition >> 2] |= str.charAt(bytePosition) << byteCount % 4 * 8;

			byteCount++;
			bytePosition++;
		}
		// The 0x80 end marker takes the first byte slot after the text.
		words[bytePosition >> 2] |= 128 << byteCount % 4 * 8;
		// The bit length sits in the second-to-last word, and the last word stays zero.
		words[wordCount * 16 - 2] = str.length() * 8;

		return words;
	}

	/**
	 * The low 30 bits are added directly, and bits 30 and 31 are folded back in with XOR. The
	 * result equals the ordinary 32-bit wrapping sum, so 0x40000000 plus 0x40000000 gives
	 * 0x80000000.
	 */
	private static int addUnsigned(int lX, int lY)
	{
		int lX8 = lX & 0x80000000;
		int lY8 = lY & 0x80000000;
		int lX4 = lX & 0x40000000;
		int lY4 = lY & 0x40000000;
		int lResult = (lX & 0x3fffffff) + (lY & 0x3fffffff);

		if ((lX4 & lY4) != 0)
		{
			return lResult ^ 0x80000000 ^ lX8 ^ lY8;
		}
		if ((lX4 | lY4) != 0)
		{
			if ((lResult & 0x40000000) != 0)
			{
				return lResult ^ 0xc0000000 ^ lX8 ^ lY8;
			}
			return lResult ^ 0x40000000 ^ lX8 ^ lY8;
		}
		return lResult ^ lX8 ^ lY8;
	}

	private static int rotateLeft(int lValue, int iShiftBits)
	{
		// The shifts used here range from 4 to 23, so both shift amounts stay between 1 and 31.
		return lValue << iShiftBits | lValue >>> 32 - iShiftBits;
	}

	/**
	 * Returns b + rotateLeft(f + a + x + i, shift), where the parameter a carries the mixing
	 * function's value and f the register being replaced.
	 */
	private int md5Step(int a, int f, int b, int x, int shift, int i)
	{
		f += a;
		x += i;
		x = rotateLeft(f += x, shift);

		return addUnsigned(x, b);
	}

	private int funcF(int a, int b, int c, int d, int x, int shift, int i)
	{
		return md5Step(b & c | ~b & d, a, b, x, shift, i);
	}

	private int funcG(int a, int b, int c, int d, int x, int shift, int i)
	{
		return md5Step(b & d | c & ~d, a, b, x, shift, i);
	}

	private int funcH(int a, int b, int c, int d, int x, int shift, int i)
	{
		return md5Step(b ^ c ^ d, a, b, x, shift, i);
	}

	private int funcI(int a, int b, int c, int d, int x, int shift, int i)
	{
		return md5Step(c ^ (b | ~d), a, b, x, shift, i);
	}

	public final String md5(String str)
	{
		int[] x = toWordArray(str); // 将输入字符串转换为整数数组
		// These are the standard MD5 starting values for the four registers.
		int a = 0x67452301;
		int b = 0xefcdab89;
		int c = 0x98badcfe;
		int d = 0x10325476;

		// 处理输入数据，每次处理16个整数
		for (int i = 0; i < x.length; i += 16)
		{
			// The values from the start of the block are kept so the block's result can be added
			// onto them once all 64 steps are done.
			int oldA = a, oldB = b, oldC = c, oldD = d;

			// 以下为四个轮次的处理过程
			a = funcF(a, b, c, d, x[i + 0], 7, 0xd76aa478);
			d = funcF(d, a, b, c, x[i + 1], 12, 0xe8c7b756);
			c = funcF(c, d, a, b, x[i + 2], 17, 0x242070db);
			b = funcF(b, c, d, a, x[i + 3], 22, 0xc1bdceee);
			a = funcF(a, b, c, d, x[i + 4], 7, 0xf57c0faf);
			d = funcF(d, a, b, c, x[i + 5], 12, 0x4787c62a);
			c = funcF(c, d, a, b, x[i + 6], 17, 0xa8304613);
			b = funcF(b, c, d, a, x[i + 7], 22, 0xfd469501);
			a = funcF(a, b, c, d, x[i + 8], 7, 0x698098d8);
			d = funcF(d, a, b, c, x[i + 9], 12, 0x8b44f7af);
			c = funcF(c, d, a, b, x[i + 10], 17, 0xffff5bb1);
			b = funcF(b, c, d, a, x[i + 11], 22, 0x895cd7be);
			a = funcF(a, b, c, d, x[i + 12], 7, 0x6b901122);
			d = funcF(d, a, b, c, x[i + 13], 12, 0xfd987193);
			c = funcF(c, d, a, b, x[i + 14], 17, 0xa679438e);
			b = funcF(b, c, d, a, x[i + 15], 22, 0x49b40821);

			// In this round the word index starts at 1 and steps by 5 mod 16.
			a = funcG(a, b, c, d, x[i + 1], 5, 0xf61e2562);
			d = funcG(d, a, b, c, x[i + 6], 9, 0xc040b340);
			c = funcG(c, d, a, b, x[i + 11], 14, 0x265e5a51);
			b = funcG(b, c, d, a, x[i + 0], 20, 0xe9b6c7aa);
			a = funcG(a, b, c, d, x[i + 5], 5, 0xd62f105d);
			d = funcG(d, a, b, c, x[i + 10], 9, 0x02441453);
			c = funcG(c, d, a, b, x[i + 15], 14, 0xd8a1e681);
			b = funcG(b, c, d, a, x[i + 4], 20, 0xe7d3fbc8);
			a = funcG(a, b, c, d, x[i + 9], 5, 0x21e1cde6);
			d = funcG(d, a, b, c, x[i + 14], 9, 0xc33707d6);
			c = funcG(c, d, a, b, x[i + 3], 14, 0xf4d50d87);
			b = funcG(b, c, d, a, x[i + 8], 20, 0x455a14ed);
			a = funcG(a, b, c, d, x[i + 13], 5, 0xa9e3e905);
			d = funcG(d, a, b, c, x[i + 2], 9, 0xfcefa3f8);
			c = funcG(c, d, a, b, x[i + 7], 14, 0x676f02d9);
			b = funcG(b, c, d, a, x[i + 12], 20, 0x8d2a4c8a);

			// Here the index starts at 5 and steps by 3 mod 16.
			a = funcH(a, b, c, d, x[i + 5], 4, 0xfffa3942);
			d = funcH(d, a, b, c, x[i + 8], 11, 0x8771f681);
			c = funcH(c, d, a, b, x[i + 11], 16, 0x6d9d6122);
			b = funcH(b, c, d, a, x[i + 14], 23, 0xfde5380c);
			a = funcH(a, b, c, d, x[i + 1], 4, 0xa4beea44);
			d = funcH(d, a, b, c, x[i + 4], 11, 0x4bdecfa9);
			c = funcH(c, d, a, b, x[i + 7], 16, 0xf6bb4b60);
			b = funcH(b, c, d, a, x[i + 10], 23, 0xbebfbc70);
			a = funcH(a, b, c, d, x[i + 13], 4, 0x289b7ec6);
			d = funcH(d, a, b, c, x[i + 0], 11, 0xeaa127fa);
			c = funcH(c, d, a, b, x[i + 3], 16, 0xd4ef3085);
			b = funcH(b, c, d, a, x[i + 6], 23, 0x04881d05);
			a = funcH(a, b, c, d, x[i + 9], 4, 0xd9d4d039);
			d = funcH(d, a, b, c, x[i + 12], 11, 0xe6db99e5);
			c = funcH(c, d, a, b, x[i + 15], 16, 0x1fa27cf8);
			b = funcH(b, c, d, a, x[i + 2], 23, 0xc4ac5665);

			// Here the index starts at 0 and steps by 7 mod 16.
			a = funcI(a, b, c, d, x[i + 0], 6, 0xf4292244);
			d = funcI(d, a, b, c, x[i + 7], 10, 0x432aff97);
			c = funcI(c, d, a, b, x[i + 14], 15, 0xab9423a7);
			b = funcI(b, c, d, a, x[i + 5], 21, 0xfc93a039);
			a = funcI(a, b, c, d, x[i + 12], 6, 0x655b59c3);
			d = funcI(d, a, b, c, x[i + 3], 10, 0x8f0ccc92);
			c = funcI(c, d, a, b, x[i + 10], 15, 0xffeff47d);
			b = funcI(b, c, d, a, x[i + 1], 21, 0x85845dd1);
			a = funcI(a, b, c, d, x[i + 8], 6, 0x6fa87e4f);
			d = funcI(d, a, b, c, x[i + 15], 10, 0xfe2ce6e0);
			c = funcI(c, d, a, b, x[i + 6], 15, 0xa3014314);
			b = funcI(b, c, d, a, x[i + 13], 21, 0x4e0811a1);
			a = funcI(a, b, c, d, x[i + 4], 6, 0xf7537e82);
			d = funcI(d, a, b, c, x[i + 11], 10, 0xbd3af235);
			c = funcI(c, d, a, b, x[i + 2], 15, 0x2ad7d2bb);
			b = funcI(b, c, d, a, x[i + 9], 21, 0xeb86d391);

			// 将每个轮次的结果加到原值中
			a = addUnsigned(a, oldA);
			b = addUnsigned(b, oldB);
			c = addUnsigned(c, oldC);
			d = addUnsigned(d, oldD);
		}

		// 将四个整数拼接成字符串并返回
		return new StringBuffer(String.valueOf(toHex(a))).append(toHex(b)).append(toHex(c)).append(toHex(d)).toString();
	}

}
