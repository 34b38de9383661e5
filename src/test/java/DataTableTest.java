/*
 * Writes a two-row, two-column table with DataStream (counts, one type byte per column, then cells
 * row by row), saves it behind a four-byte length as a resource file, and checks DataTable's row,
 * column and lookup results; a second test reads mixed values back in write order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** A table resource written with DataStream, read back with DataTable (both are in the build). */
public class DataTableTest
{
	@Test
	public void readsTableWrittenWithDataStream() throws Exception
	{
		DataStream w = new DataStream();
		w.write(2); // rows
		w.write(2); // columns
		w.write((byte) 0); // int column
		w.write((byte) 1); // string column
		w.write(7);
		w.write("\u6B66\u5F53");
		w.write(12);
		w.write("\u5C11\u6797");
		byte[] body = w.toByteArray();
		w.close();

		File dir = new File(DataTableTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (FileOutputStream out = new FileOutputStream(new File(dir, "datatable-test.tb")))
		{
			for (int i = 0; i < 4; i++)
			{
				// Low byte first: out.write keeps only the low eight bits, so a 300-byte body
				// gives 44, 1, 0, 0.
				out.write(body.length >> i * 8); // little-endian length prefix
			}
			out.write(body);
		}

		DataTable t = new DataTable("/datatable-test.tb");
		assertEquals(2, t.rowCount);
		assertEquals(2, t.columnCount);
		// Int cells come back as strings, so the lookup key is "12".
		assertArrayEquals(new String[] { "12", "\u5C11\u6797" }, t.findRow("12"));
		assertArrayEquals(new String[] { "7", "\u6B66\u5F53" }, t.getRow(0));
		assertArrayEquals(new String[] { "\u6B66\u5F53", "\u5C11\u6797" }, t.getColumn(1));
		assertNull(t.findRow("8"));
		assertNull(t.getRow(2));
	}

	@Test
	public void dataStreamRoundTrip() throws Exception
	{
		DataStream w = new DataStream();
		w.write(-5);
		w.write(true);
		w.write(1234567890123L);
		w.write("\u662F\u5426\u5F00\u542F\u97F3\u4E50?");
		DataStream r = new DataStream(w.toByteArray());
		assertEquals(-5, r.readInt());
		assertEquals(true, r.readBoolean());
		assertEquals(1234567890123L, r.readLong());
		assertEquals("\u662F\u5426\u5F00\u542F\u97F3\u4E50?", r.readString());
		// Once every written value is consumed, read() signals the end with -1.
		assertEquals(-1, r.read());
	}
}
