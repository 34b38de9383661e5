/**
 * Decrypts hex-encoded text with a block cipher that works on 8-byte blocks of four 16-bit words.
 * setKey must run first to fix the 16-byte key. decrypt then turns the hex into bytes, and
 * cryptData walks the padded data block by block. For each block, cryptBlock gets a newly built
 * 52-subkey schedule from selectKey and cryptRounds applies eight rounds plus an output step. The
 * rounds mix words with XOR, addition mod 0x10000 and mulMod.
 */
public final class BlockCipher {

	/**
	 * Null until setKey runs; decrypt then fails inside its try and returns "".
	 */
	private byte[] key;

	// Set the key: padded with '0' or cut to 16 characters
	public final byte[] setKey(String keyStr) {
		int len = keyStr.length();
		// With ASCII text the result is exactly 16 bytes, e.g. "abc" becomes "abc" followed by
		// thirteen '0' characters.
		if (len < 16) {
			for (int i = 0; i < 16 - len; i++) {
				keyStr = new StringBuffer(keyStr).append("0").toString();
			}
		} else {
			keyStr = keyStr.substring(0, 16);
		}
		key = keyStr.getBytes();
		return key;
	}

	// Decrypt a hex string; the last 6 characters of the plain text are dropped
	public final String decrypt(String input) {
		String result = "";
		String data;
		try {
			// An odd hex length, a non-hex digit or a missing key all end in the catch, leaving
			// result as "". 32 hex digits give 16 bytes, which cryptData pads and returns as 24
			// decrypted bytes.
			data = new String(cryptData(key, hexToBytes(input.getBytes()), false)).toString();
			// Fewer than 6 characters gives a negative index, so substring throws and "" is
			// returned.
			int endIndex = data.length() - 6;
			result = data.substring(0, endIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// Process one 8-byte block
	private byte[] cryptBlock(byte[] key, byte[] data, boolean encrypt) {
		byte[] result = new byte[8];
		int[] keyArray = selectKey(encrypt, key);
		cryptRounds(keyArray, data, result);
		return result;
	}

	// Helper to get int from two bytes (big-endian)
	private static int readWord(byte[] array, int offset) {
		// Masking stops sign extension: bytes 0x12 and 0xAB give 0x12AB, not a negative value.
		return ((array[offset + 0] << 8) & 0xFF00) + (array[offset + 1] & 0xFF);
	}

	// Helper to write int as two bytes (big-endian)
	private static void writeWord(int value, byte[] array, int offset) {
		// Only the low 16 bits survive the casts, so callers may pass unmasked sums up to 0x1FFFE.
		array[offset + 0] = (byte) (value >>> 8);
		array[offset + 1] = (byte) (value);
	}

	// Multiplication modulo 0x10001, where 0 stands for 0x10000
	private static int mulMod(int word1, int word2) {
		int result;
		// 0 means 65536, which is -1 mod 65537, so the product is 65537 - word2. With both zero
		// this gives 65537, masked to 1, and 65536*65536 is indeed 1 mod 65537.
		if (word1 == 0) {
			result = 0x10001 - word2;
		} else if (word2 == 0) {
			result = 0x10001 - word1;
		} else {
			// 0xFFFF*0xFFFF overflows int, but the unsigned shift and mask below still read the
			// right 32 bits.
			result = word1 * word2;
			int lower = result & 0xFFFF;
			int upper = result >>> 16;
			// Since 65536 is -1 mod 65537, the product reduces to lower - upper, plus 65537 when
			// negative; after masking that addition is the +1. Example: 0x100*0x100 gives lower 0
			// and upper 1, so the result is 0, standing for 65536.
			result = lower - upper + ((lower < upper) ? 1 : 0);
		}
		result &= 0xFFFF;
		return result;
	}

	// Main cipher rounds
	private void cryptRounds(int[] keys, byte[] in, byte[] out) {
		int keyIdx = 0;

		int x1 = readWord(in, 0);
		int x2 = readWord(in, 2);
		int x3 = readWord(in, 4);
		int x4 = readWord(in, 6);

		// Each round takes six subkeys, 48 in all, and the output step takes the last four,
		// indices 48 to 51.
		for (int round = 0; round < 8; round++) {
			int t1 = mulMod(x1, keys[keyIdx++]);
			int t2 = 0xFFFF & (x2 + keys[keyIdx++]);
			int t3 = 0xFFFF & (x3 + keys[keyIdx++]);
			int t4 = mulMod(x4, keys[keyIdx++]);
			// The sums are kept so the middle words can cross over: x2 ends up with the third-word
			// sum and x3 with the second.
			int z3 = t3;
			int z2 = t2;
			int u1 = t3 ^ t1;
			int u2 = t2 ^ t4;
			int m1 = mulMod(u1, keys[keyIdx++]);
			int m2 = mulMod(0xFFFF & (u2 + m1), keys[keyIdx++]);
			int m3 = 0xFFFF & (m1 + m2);
			x1 = t1 ^ m2;
			x4 = t4 ^ m3;
			x2 = m2 ^ z3;
			x3 = m3 ^ z2;
		}
		writeWord(mulMod(x1, keys[keyIdx++]), out, 0);
		// x3 is written before x2, which undoes the crossover of the last round.
		writeWord(x3 + keys[keyIdx++], out, 2);
		writeWord(x2 + keys[keyIdx++], out, 4);
		writeWord(mulMod(x4, keys[keyIdx]), out, 6);
	}

	// Expand user key bytes to 52 subkeys
	private int[] expandKey(byte[] userKey) {
		int[] subKeys = new int[52];
		// A shorter key is right-aligned behind zero bytes. cryptData always passes 16 bytes.
		if (userKey.length < 16) {
			byte[] paddedKey = new byte[16];
			System.arraycopy(userKey, 0, paddedKey,
					paddedKey.length - userKey.length,
					userKey.length);
			userKey = paddedKey;
		}
		for (int i = 0; i < 8; i++) {
			subKeys[i] = readWord(userKey, i * 2);
		}
		// Each group of eight subkeys is the previous 128-bit key rotated left by 25 bits: the low
		// 7 bits of one word joined to the top 9 bits of the next. Positions 6 and 7 of a group
		// wrap around to the start of the previous group.
		for (int i = 8; i < 52; i++) {
			if ((i & 0x7) < 6) {
				subKeys[i] = ((subKeys[i - 7] & 0x7F) << 9 | subKeys[i - 6] >> 7) & 0xFFFF;
			} else if ((i & 0x7) == 6) {
				subKeys[i] = ((subKeys[i - 7] & 0x7F) << 9 | subKeys[i - 14] >> 7) & 0xFFFF;
			} else {
				subKeys[i] = ((subKeys[i - 15] & 0x7F) << 9 | subKeys[i - 14] >> 7) & 0xFFFF;
			}
		}
		return subKeys;
	}

	// Multiplicative inverse modulo 0x10001
	private static int inverse(int operand) {
		// 0 (standing for 65536) and 1 are their own inverses.
		if (operand < 2) {
			return operand;
		}
		int result = 1;
		// Extended Euclid on 65537 and the operand, keeping coefficients mod 65536. Example:
		// inverse(3) starts with quotient 21845 and remainder 2. One pass makes operand 1 and
		// returns 21846, and 3*21846 = 65538, which is 1 mod 65537.
		int quotient = 0x10001 / operand;
		int remainder = 0x10001 % operand;
		while (remainder != 1) {
			int div = operand / remainder;
			operand = operand % remainder;
			result = result + (quotient * div);
			result = result & 0xFFFF;
			if (operand == 1) {
				return result;
			}
			div = remainder / operand;
			remainder = remainder % operand;
			quotient = quotient + (result * div);
			quotient = quotient & 0xFFFF;
		}
		// The inverse here is 65537 - quotient, which is 1 - quotient mod 65536. Example:
		// inverse(2) skips the loop and gives 1 - 32768, masked to 32769, and 2*32769 is 1 mod
		// 65537.
		quotient = 1 - quotient;
		quotient = quotient & 0xFFFF;
		return quotient;
	}

	// Additive inverse modulo 0x10000
	private static int negate(int operand) {
		return (0 - operand) & 0xFFFF;
	}

	// Build the decryption subkeys from the encryption subkeys
	private int[] invertKey(int[] encKey) {
		// Filled from the top down. The first encryption round's keys, inverted and negated, land
		// in slots 48 to 51, and the output-step keys end up in slots 0 to 3.
		int decTop = 52;
		int encKeyIdx = 0;
		int[] decKey = new int[52];

		int decKeyTmp = inverse(encKey[encKeyIdx++]);
		int swapTmp = negate(encKey[encKeyIdx++]);
		int negTmp = negate(encKey[encKeyIdx++]);
		int invTmp = inverse(encKey[encKeyIdx++]);
		decKey[--decTop] = invTmp;
		decKey[--decTop] = negTmp;
		decKey[--decTop] = swapTmp;
		decKey[--decTop] = decKeyTmp;

		for (int round = 1; round < 8; round++) {
			// The previous round's two mixing subkeys are reused unchanged.
			decKeyTmp = encKey[encKeyIdx++];
			swapTmp = encKey[encKeyIdx++];
			decKey[--decTop] = swapTmp;
			decKey[--decTop] = decKeyTmp;
			decKeyTmp = inverse(encKey[encKeyIdx++]);
			swapTmp = negate(encKey[encKeyIdx++]);
			negTmp = negate(encKey[encKeyIdx++]);
			invTmp = inverse(encKey[encKeyIdx++]);
			// the additive subkeys of the middle rounds are swapped
			decKey[--decTop] = invTmp;
			decKey[--decTop] = swapTmp;
			decKey[--decTop] = negTmp;
			decKey[--decTop] = decKeyTmp;
		}
		// 4 + 7*6 + 2 + 4 writes bring decTop to exactly 0.
		decKeyTmp = encKey[encKeyIdx++];
		swapTmp = encKey[encKeyIdx++];
		decKey[--decTop] = swapTmp;
		decKey[--decTop] = decKeyTmp;
		decKeyTmp = inverse(encKey[encKeyIdx++]);
		swapTmp = negate(encKey[encKeyIdx++]);
		negTmp = negate(encKey[encKeyIdx++]);
		invTmp = inverse(encKey[encKeyIdx]);
		decKey[--decTop] = invTmp;
		decKey[--decTop] = negTmp;
		decKey[--decTop] = swapTmp;
		decKey[--decTop] = decKeyTmp;

		return decKey;
	}

	/**
	 * Rebuilt on every call, so the whole schedule is recomputed once per 8-byte block.
	 */
	private int[] selectKey(boolean encrypt, byte[] orgKey) {
		if (encrypt) {
			return expandKey(orgKey);
		}
		return invertKey(expandKey(orgKey));
	}

	// Pad to a multiple of padSize; every pad byte holds the pad length
	private static byte[] padBytes(byte[] key, int padSize) {
		int keyLen = key.length;
		// Always adds 1 to padSize bytes: 5 bytes with padSize 16 get eleven bytes of 11, and 16
		// bytes get sixteen bytes of 16.
		int actualPadSize = padSize - (keyLen % padSize);
		int totalLen = keyLen + actualPadSize;
		byte[] paddedKey = new byte[totalLen];
		System.arraycopy(key, 0, paddedKey, 0, keyLen);
		for (int i = keyLen; i < totalLen; i++) {
			paddedKey[i] = (byte) actualPadSize;
		}
		return paddedKey;
	}

	private byte[] cryptData(byte[] key, byte[] orgData, boolean encrypt) {
		// Only the first 16 padded bytes are copied below, so a 16-byte key is used as it is.
		key = padBytes(key, 16);
		// The data grows by 1 to 8 bytes, so 16 input bytes are processed as three blocks; the
		// last block is eight 0x08 bytes.
		byte[] data = padBytes(orgData, 8);
		int keyClen = 16;
		int orgClen = 8;
		byte subKey[] = null;
		int iterations = data.length / orgClen;
		byte[] outData = new byte[data.length];
		for (int i = 0; i < iterations; i++) {
			subKey = new byte[keyClen];
			byte[] subData = new byte[orgClen];
			System.arraycopy(key, 0, subKey, 0, keyClen);
			System.arraycopy(data, i * orgClen, subData, 0, orgClen);
			byte[] enData = cryptBlock(subKey, subData, encrypt);
			// outData is a multiple of 8 long, so this always copies 8 bytes.
			System.arraycopy(enData, 0, outData, i * orgClen, outData.length - i * orgClen > orgClen ? orgClen
					: outData.length - i * orgClen);
		}
		return outData;
	}

	// Convert hex digit bytes to raw bytes
	private static byte[] hexToBytes(byte[] hexBytes) {
		if ((hexBytes.length % 2) != 0)
			throw new IllegalArgumentException("Length Not Double Num");

		byte[] result = new byte[hexBytes.length / 2];
		for (int i = 0; i < hexBytes.length; i += 2) {
			String subString = new String(hexBytes, i, 2);
			// "FF" parses to 255 and casts to -1; a non-hex pair makes parseInt throw
			// NumberFormatException.
			result[i / 2] = (byte) Integer.parseInt(subString, 16);
		}

		return result;
	}
}
