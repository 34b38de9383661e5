/*
 * Thin wrapper over DataInputStream or DataOutputStream. The byte-array and stream constructors
 * make a reader, and the no-argument one makes a writer backed by an in-memory buffer. Each
 * instance works in one direction only, because the other stream field stays null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class DataStream {

	public DataStream(byte[] data) {
		this.data = data;
		is = new DataInputStream(new ByteArrayInputStream(this.data));
	}

    public DataStream(InputStream is) {
        this.is = new DataInputStream(is);
    }

	public DataStream(DataInputStream is) {
		this.is = is;
	}

	/**
	 * Writer mode; toByteArray returns everything written so far and must be called before close,
	 * which drops the buffer.
	 */
	public DataStream() {
		bos = new ByteArrayOutputStream();
		os = new DataOutputStream(bos);
	}

	/**
	 * Returns the next byte as 0-255, or -1 at end of stream.
	 */
	public final int read() throws Exception {
		int i;
        i = is.read();

        return i;
	}

    public final void writeLong(long v) throws Exception {
        os.writeLong(v);
    }

    public final long readLong() throws Exception {
        long l;
        l = is.readLong();

        return l;
    }

    public final void writeByte(byte b) throws Exception {
        os.writeByte(b);
    }

	public final byte readByte() throws Exception {
		byte by;
        by = is.readByte();

        return by;
	}

	public final void writeInt(int i) throws Exception {
		os.writeInt(i);
	}

	public final int readInt() throws Exception {
		int i;
        i = is.readInt();

        return i;
	}

	public final short readShort() throws Exception {
		short s;
        s = is.readShort();

        return s;
	}

    public final void writeBoolean(boolean b) throws Exception {
        os.writeBoolean(b);
    }

    public final boolean readBoolean() throws Exception {
        boolean b;
        b = is.readBoolean();

        return b;
    }

    public final void writeUTF(String str) throws Exception {
        os.writeUTF(str);
    }

    public final String readUTF() throws Exception {
        String str;
        str = is.readUTF();

        return str;
    }

	/**
	 * Overloads that pick the typed write from the argument, so a writer can list its fields
	 * with one name; readString is readUTF.
	 */
	public final void write(int i) throws Exception {
		writeInt(i);
	}

	public final void write(byte b) throws Exception {
		writeByte(b);
	}

	public final void write(boolean b) throws Exception {
		writeBoolean(b);
	}

	public final void write(long v) throws Exception {
		writeLong(v);
	}

	public final void write(String str) throws Exception {
		writeUTF(str);
	}

	public final String readString() throws Exception {
		return readUTF();
	}

	public final byte[] toByteArray() {
        return bos.toByteArray();
	}

	/**
	 * Closes whichever stream exists and clears the references; errors are printed, not thrown.
	 */
	public final void close() {
		try {
            if (is != null) {
                is.close();
                is = null;
            }
            if (os != null) {
			    os.close();
                bos = null;
            }
		} catch (Exception e) {
            e.printStackTrace();
		}
		data = null;
	}

	private byte[] data;
	private ByteArrayOutputStream bos;
    private DataInputStream is;
	private DataOutputStream os;
}
