/*
 * Parses an animation resource into an AnimData by reading fixed sections in order, each led by a
 * count, and packing their records into flat arrays with a fixed stride per record. When b is
 * true, every image reference in a group takes an Image[] from imageLoader.getImages() and the
 * group's Image[][] goes into images; when false, each group adds one object from
 * imageLoader.getAnimationImage(s, group). The arrays are assigned only after every section has
 * been read, and the stream is closed in finally, so a read error propagates without returning a
 * half-filled object.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	public static AnimData loadSprites(final String s, final boolean b, final GraphicsUtil imageLoader)
			throws Exception {
		if (imageLoader == null) {
			throw new IllegalArgumentException("Image Loader cannot be null");
		}
		final AnimData animData = new AnimData(b);
		// The resource is resolved through String's class, so s needs a leading slash to name a
		// path from the resource root.
		final DataInputStream dataInputStream = new DataInputStream(
				new String().getClass().getResourceAsStream(s));
		short[] array = null;
		short[] array2 = null;
		short[] array3 = null;
		short[] array4 = null;
		short[] array5 = null;
		short[] array6 = null;
		int[] array7 = null;
		int[] array8 = null;
		int[] array9 = null;
		int[] array10 = null;

		try {
			// A leading short and a UTF string are read and skipped.
			dataInputStream.readShort();
			dataInputStream.readUTF();
			final byte groupCount = dataInputStream.readByte();
			// Two shorts per group: a groupCount of 3 fills six slots.
			array = new short[groupCount << 1];
			for (int i = 0; i < groupCount; ++i) {
				array[2 * i] = dataInputStream.readShort();
				array[2 * i + 1] = dataInputStream.readShort();
			}
			final short frameCount = dataInputStream.readShort();
			// Four values per frame, with the second one stored from a single byte.
			array2 = new short[frameCount * 4];
			for (int j = 0; j < frameCount; ++j) {
				array2[4 * j] = dataInputStream.readShort();
				array2[4 * j + 1] = (short) dataInputStream.readByte();
				array2[4 * j + 2] = dataInputStream.readShort();
				array2[4 * j + 3] = dataInputStream.readShort();
			}
			// Total size of links, which must hold four values for every part of every sprite read
			// below.
			array3 = new short[dataInputStream.readShort()];
			final short spriteCount = dataInputStream.readShort();
			short n3 = 0;
			array4 = new short[spriteCount << 1];
			for (int k = 0; k < spriteCount; ++k) {
				// start and end index of this sprite's parts in array3
				array4[2 * k] = n3;
				final short partCount = dataInputStream.readShort();
				for (int l = 0; l < partCount; ++l) {
					final short n4 = (short) (n3 + 1);
					array3[n3] = dataInputStream.readShort();
					final short n5 = (short) (n4 + 1);
					array3[n4] = dataInputStream.readShort();
					final short n6 = (short) (n5 + 1);
					array3[n5] = dataInputStream.readShort();
					n3 = (short) (n6 + 1);
					array3[n6] = (short) dataInputStream.readByte();
				}
				// The end index is inclusive: a first sprite with 2 parts fills links 0 to 7,
				// leaving n3 at 8 and storing 7, while a sprite with no parts stores its start
				// minus 1.
				array4[2 * k + 1] = (short) (n3 - 1);
			}
			final short refCount = dataInputStream.readShort();
			final byte imageGroupCount = dataInputStream.readByte();
			// Four shorts per image reference; refCount must equal the sum of imageCount across
			// groups, or the writes below run past the array.
			array5 = new short[refCount << 2];
			short n7 = 0;
			array6 = new short[imageGroupCount];
			short groupStart = 0;
			for (int l = 0; l < imageGroupCount; ++l) {
				// Records how many references come before this group: groups of 3 and 2 references
				// give groupStarts {0, 3}.
				array6[l] = groupStart;
				final short imageCount = dataInputStream.readShort();
				final Image[][] images = new Image[imageCount][];
				for (int m = 0; m < imageCount; ++m) {
					final short n8 = (short) (n7 + 1);
					array5[n7] = dataInputStream.readShort();
					final short n9 = (short) (n8 + 1);
					array5[n8] = dataInputStream.readShort();
					final short n10 = (short) (n9 + 1);
					array5[n9] = dataInputStream.readShort();
					n7 = (short) (n10 + 1);
					array5[n10] = dataInputStream.readShort();
					if (b) {
						images[m] = imageLoader.getImages();
					}
				}
				groupStart += imageCount;
				if (b) {
					animData.images.addElement(images);
				} else {
					animData.images.addElement(imageLoader.getAnimationImage(s, l));
				}
			}
			final short boundsCount = dataInputStream.readShort();
			// Five ints per bounds record (four widened shorts plus one int); frameOffsets and
			// pointOffsets below use three per record and spriteOffsets five.
			array7 = new int[boundsCount * 5];
			for (int n11 = 0; n11 < boundsCount; ++n11) {
				array7[5 * n11] = dataInputStream.readShort();
				array7[5 * n11 + 1] = dataInputStream.readShort();
				array7[5 * n11 + 2] = dataInputStream.readShort();
				array7[5 * n11 + 3] = dataInputStream.readShort();
				array7[5 * n11 + 4] = dataInputStream.readInt();
			}
			final short frameOffsetCount = dataInputStream.readShort();
			array8 = new int[frameOffsetCount * 3];
			for (int n12 = 0; n12 < frameOffsetCount; ++n12) {
				array8[3 * n12] = dataInputStream.readShort();
				array8[3 * n12 + 1] = dataInputStream.readShort();
				array8[3 * n12 + 2] = dataInputStream.readInt();
			}
			final short pointOffsetCount = dataInputStream.readShort();
			array9 = new int[pointOffsetCount * 3];
			for (int n13 = 0; n13 < pointOffsetCount; ++n13) {
				array9[3 * n13] = dataInputStream.readShort();
				array9[3 * n13 + 1] = dataInputStream.readShort();
				array9[3 * n13 + 2] = dataInputStream.readInt();
			}
			final short spriteOffsetCount = dataInputStream.readShort();
			array10 = new int[spriteOffsetCount * 5];
			for (int n14 = 0; n14 < spriteOffsetCount; ++n14) {
				array10[5 * n14] = dataInputStream.readShort();
				array10[5 * n14 + 1] = dataInputStream.readShort();
				array10[5 * n14 + 2] = dataInputStream.readShort();
				array10[5 * n14 + 3] = dataInputStream.readShort();
				array10[5 * n14 + 4] = dataInputStream.readInt();
			}
			final short pairCount = dataInputStream.readShort();
			final short[] array11 = new short[pairCount << 1];
			for (int n15 = 0; n15 < pairCount; ++n15) {
				array11[2 * n15] = dataInputStream.readShort();
				array11[2 * n15 + 1] = dataInputStream.readShort();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			dataInputStream.close();
		}
		animData.groupIndex = array;
		animData.frameRects = array2;
		animData.spriteStarts = array4;
		animData.links = array3;
		animData.imageRefs = array5;
		animData.groupBounds = array7;
		animData.frameOffsets = array8;
		animData.pointOffsets = array9;
		animData.spriteOffsets = array10;
		animData.groupStarts = array6;
		return animData;
	}
}
