/*
 * Loads a binary table resource into a grid of strings. A 4-byte length prefix and the body are
 * read into memory; parse then reads row and column counts, one type byte per column, and every
 * cell row by row. Integer cells are stored as decimal text, so findRow compares strings against
 * the first column.
 */
import java.io.DataInputStream;

public final class DataTable {
	public int rowCount;
	public int columnCount;
	private String[][] cells;

	public DataTable(final String s) {
		byte[] array = null;
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
		try {
			// little-endian length prefix, then the table bytes
			int n = 0;
			for (int i = 0; i < 4; ++i) {
				// Example: bytes 16, 1, 0, 0 give 16 + 256 = 272 body bytes.
				n |= (dataInputStream.read() & 0xFF) << i * 8;
			}
			array = new byte[n];
			for (int j = 0; j < n; ++j) {
				array[j] = (byte) (dataInputStream.read() & 0xFF);
			}
			dataInputStream.close();
			this.parse(array);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void parse(final byte[] array) throws Exception {
		final DataStream dataStream = new DataStream(array);
		rowCount = dataStream.readInt();
		columnCount = dataStream.readInt();
		final byte[] array2 = new byte[columnCount];
		for (int i = 0; i < columnCount; ++i) {
			array2[i] = dataStream.readByte();
		}
		cells = new String[rowCount][columnCount];
		for (int j = 0; j < rowCount; ++j) {
			for (int k = 0; k < columnCount; ++k) {
				this.readCell(j, k, array2[k], dataStream);
			}
		}
		dataStream.close();
	}

	private void readCell(final int n, final int n2, final int n3, final DataStream dataStream) throws Exception {
		// column type 0 is an int, type 1 a string
		switch (n3) {
			case 0: {
				// Example: 7 is stored as "7". A type other than 0 or 1 leaves the cell null.
				cells[n][n2] = "" + dataStream.readInt();
				return;
			}
			case 1: {
				cells[n][n2] = dataStream.readUTF();
				break;
			}
		}
	}

	public final String[] findRow(final String s) {
		for (int i = 0; i < rowCount; ++i) {
			// Returns the stored row array itself for the first matching key, or null when no row
			// matches.
			if (s.equals(cells[i][0])) {
				return cells[i];
			}
		}
		return null;
	}

	public final String[] getRow(final int n) {
		if (n >= 0 && n < rowCount) {
			return cells[n];
		}
		return null;
	}

	public final String[] getColumn(final int n) {
		if (n >= 0 && n < columnCount) {
			// Builds a new array, whereas getRow hands back the stored row.
			final String[] array = new String[rowCount];
			for (int i = 0; i < rowCount; ++i) {
				array[i] = cells[i][n];
			}
			return array;
		}
		return null;
	}

	public final void clear() {
		cells = null;
	}
}
