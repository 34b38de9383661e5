/*
 * Parses an animation resource into an AnimData by reading fixed sections in order, each led by a
 * count, and packing their records into flat arrays with a fixed stride per record. When preloaded is
 * true, every image reference in a group takes an Image[] from imageLoader.getImages() and the
 * group's Image[][] goes into images; when false, each group adds one object from
 * imageLoader.getAnimationImage(path, group). The arrays are assigned only after every section has
 * been read, and the stream is closed in finally, so a read error propagates without returning a
 * half-filled object.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	public static AnimData loadSprites(final String path, final boolean preloaded, final GraphicsUtil imageLoader)
			throws Exception {
		if (imageLoader == null) {
			throw new IllegalArgumentException("Image Loader cannot be null");
		}
		final AnimData animData = new AnimData(preloaded);
		// The resource is resolved through String's class, so path needs a leading slash to name a
		// path from the resource root.
		final DataInputStream dataInputStream = new DataInputStream(
				new String().getClass().getResourceAsStream(path));
		short[] groupIndex = null;
		short[] frameRects = null;
		short[] links = null;
		short[] spriteStarts = null;
		short[] imageRefs = null;
		short[] groupStarts = null;
		int[] groupBounds = null;
		int[] frameOffsets = null;
		int[] pointOffsets = null;
		int[] spriteOffsets = null;

		try {
			// A leading short and a UTF string are read and skipped.
			dataInputStream.readShort();
			dataInputStream.readUTF();
			final byte groupCount = dataInputStream.readByte();
			// Two shorts per group: a groupCount of 3 fills six slots.
			groupIndex = new short[groupCount << 1];
			for (int i = 0; i < groupCount; ++i) {
				groupIndex[2 * i] = dataInputStream.readShort();
				groupIndex[2 * i + 1] = dataInputStream.readShort();
			}
			final short frameCount = dataInputStream.readShort();
			// Four values per frame, with the second one stored from a single byte.
			frameRects = new short[frameCount * 4];
			for (int j = 0; j < frameCount; ++j) {
				frameRects[4 * j] = dataInputStream.readShort();
				frameRects[4 * j + 1] = (short) dataInputStream.readByte();
				frameRects[4 * j + 2] = dataInputStream.readShort();
				frameRects[4 * j + 3] = dataInputStream.readShort();
			}
			// Total size of links, which must hold four values for every part of every sprite read
			// below.
			links = new short[dataInputStream.readShort()];
			final short spriteCount = dataInputStream.readShort();
			short linkIndex = 0;
			spriteStarts = new short[spriteCount << 1];
			for (int k = 0; k < spriteCount; ++k) {
				// start and end index of this sprite's parts in links
				spriteStarts[2 * k] = linkIndex;
				final short partCount = dataInputStream.readShort();
				for (int l = 0; l < partCount; ++l) {
					links[linkIndex++] = dataInputStream.readShort();
					links[linkIndex++] = dataInputStream.readShort();
					links[linkIndex++] = dataInputStream.readShort();
					links[linkIndex++] = dataInputStream.readByte();
				}
				// The end index is inclusive: a first sprite with 2 parts fills links 0 to 7,
				// leaving linkIndex at 8 and storing 7, while a sprite with no parts stores its start
				// minus 1.
				spriteStarts[2 * k + 1] = (short) (linkIndex - 1);
			}
			final short refCount = dataInputStream.readShort();
			final byte imageGroupCount = dataInputStream.readByte();
			// Four shorts per image reference; refCount must equal the sum of imageCount across
			// groups, or the writes below run past the array.
			imageRefs = new short[refCount << 2];
			short refIndex = 0;
			groupStarts = new short[imageGroupCount];
			short groupStart = 0;
			for (int group = 0; group < imageGroupCount; ++group) {
				// Records how many references come before this group: groups of 3 and 2 references
				// give groupStarts {0, 3}.
				groupStarts[group] = groupStart;
				final short imageCount = dataInputStream.readShort();
				final Image[][] images = new Image[imageCount][];
				for (int m = 0; m < imageCount; ++m) {
					imageRefs[refIndex++] = dataInputStream.readShort();
					imageRefs[refIndex++] = dataInputStream.readShort();
					imageRefs[refIndex++] = dataInputStream.readShort();
					imageRefs[refIndex++] = dataInputStream.readShort();
					if (preloaded) {
						images[m] = imageLoader.getImages();
					}
				}
				groupStart += imageCount;
				if (preloaded) {
					animData.images.addElement(images);
				} else {
					animData.images.addElement(imageLoader.getAnimationImage(path, group));
				}
			}
			final short boundsCount = dataInputStream.readShort();
			// Five ints per bounds record (four widened shorts plus one int); frameOffsets and
			// pointOffsets below use three per record and spriteOffsets five.
			groupBounds = new int[boundsCount * 5];
			for (int i = 0; i < boundsCount; ++i) {
				groupBounds[5 * i] = dataInputStream.readShort();
				groupBounds[5 * i + 1] = dataInputStream.readShort();
				groupBounds[5 * i + 2] = dataInputStream.readShort();
				groupBounds[5 * i + 3] = dataInputStream.readShort();
				groupBounds[5 * i + 4] = dataInputStream.readInt();
			}
			final short frameOffsetCount = dataInputStream.readShort();
			frameOffsets = new int[frameOffsetCount * 3];
			for (int i = 0; i < frameOffsetCount; ++i) {
				frameOffsets[3 * i] = dataInputStream.readShort();
				frameOffsets[3 * i + 1] = dataInputStream.readShort();
				frameOffsets[3 * i + 2] = dataInputStream.readInt();
			}
			final short pointOffsetCount = dataInputStream.readShort();
			pointOffsets = new int[pointOffsetCount * 3];
			for (int i = 0; i < pointOffsetCount; ++i) {
				pointOffsets[3 * i] = dataInputStream.readShort();
				pointOffsets[3 * i + 1] = dataInputStream.readShort();
				pointOffsets[3 * i + 2] = dataInputStream.readInt();
			}
			final short spriteOffsetCount = dataInputStream.readShort();
			spriteOffsets = new int[spriteOffsetCount * 5];
			for (int i = 0; i < spriteOffsetCount; ++i) {
				spriteOffsets[5 * i] = dataInputStream.readShort();
				spriteOffsets[5 * i + 1] = dataInputStream.readShort();
				spriteOffsets[5 * i + 2] = dataInputStream.readShort();
				spriteOffsets[5 * i + 3] = dataInputStream.readShort();
				spriteOffsets[5 * i + 4] = dataInputStream.readInt();
			}
			final short pairCount = dataInputStream.readShort();
			final short[] pairs = new short[pairCount << 1];
			for (int i = 0; i < pairCount; ++i) {
				pairs[2 * i] = dataInputStream.readShort();
				pairs[2 * i + 1] = dataInputStream.readShort();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			dataInputStream.close();
		}
		animData.groupIndex = groupIndex;
		animData.frameRects = frameRects;
		animData.spriteStarts = spriteStarts;
		animData.links = links;
		animData.imageRefs = imageRefs;
		animData.groupBounds = groupBounds;
		animData.frameOffsets = frameOffsets;
		animData.pointOffsets = pointOffsets;
		animData.spriteOffsets = spriteOffsets;
		animData.groupStarts = groupStarts;
		return animData;
	}
}
