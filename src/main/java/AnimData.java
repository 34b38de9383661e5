/*
 * Holds the arrays that ResourceLoader.loadSprites parses from one animation file; images gains
 * one entry per image group, shaped by preloaded.
 */
import java.util.Vector;

public final class AnimData {
	public short[] groupIndex;
	public short[] links;
	public short[] spriteStarts;
	public short[] groupStarts;
	public short[] imageRefs;
	public int[] frameOffsets;
	public int[] pointOffsets;
	public int[] spriteOffsets;
	public int[] groupBounds;
	public short[] frameRects;
	public boolean preloaded;
	public Vector images = new Vector();

	public AnimData(final boolean preloaded) {
		this.preloaded = preloaded;
	}
}
