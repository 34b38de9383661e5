/**
 * Shared static table of three shorts, read through its public field.
 */
public final class IndexTable {

    public static final short[] indices = {0, 2, 1};
}
