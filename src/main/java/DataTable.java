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

	public DataTable(final String path) {
		byte[] data = null;
		final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
		try {
			// little-endian length prefix, then the table bytes
			int length = 0;
			for (int i = 0; i < 4; ++i) {
				// Example: bytes 16, 1, 0, 0 give 16 + 256 = 272 body bytes.
				length |= (dataInputStream.read() & 0xFF) << i * 8;
			}
			data = new byte[length];
			for (int j = 0; j < length; ++j) {
				data[j] = (byte) (dataInputStream.read() & 0xFF);
			}
			dataInputStream.close();
			this.parse(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void parse(final byte[] data) throws Exception {
		final DataStream dataStream = new DataStream(data);
		rowCount = dataStream.readInt();
		columnCount = dataStream.readInt();
		final byte[] columnTypes = new byte[columnCount];
		for (int i = 0; i < columnCount; ++i) {
			columnTypes[i] = dataStream.readByte();
		}
		cells = new String[rowCount][columnCount];
		for (int row = 0; row < rowCount; ++row) {
			for (int column = 0; column < columnCount; ++column) {
				this.readCell(row, column, columnTypes[column], dataStream);
			}
		}
		dataStream.close();
	}

	private void readCell(final int row, final int column, final int type, final DataStream dataStream) throws Exception {
		// column type 0 is an int, type 1 a string
		switch (type) {
			case 0: {
				// Example: 7 is stored as "7". A type other than 0 or 1 leaves the cell null.
				cells[row][column] = "" + dataStream.readInt();
				return;
			}
			case 1: {
				cells[row][column] = dataStream.readUTF();
				break;
			}
		}
	}

	public final String[] findRow(final String key) {
		for (int i = 0; i < rowCount; ++i) {
			// Returns the stored row array itself for the first matching key, or null when no row
			// matches.
			if (key.equals(cells[i][0])) {
				return cells[i];
			}
		}
		return null;
	}

	public final String[] getRow(final int row) {
		if (row >= 0 && row < rowCount) {
			return cells[row];
		}
		return null;
	}

	public final String[] getColumn(final int column) {
		if (column >= 0 && column < columnCount) {
			// Builds a new array, whereas getRow hands back the stored row.
			final String[] values = new String[rowCount];
			for (int i = 0; i < rowCount; ++i) {
				values[i] = cells[i][column];
			}
			return values;
		}
		return null;
	}

	public final void clear() {
		cells = null;
	}
}
