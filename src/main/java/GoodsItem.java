/*
 * Describes one shop good built from a static data table chosen by category: the constructor
 * lazily opens the shared table for its category (0 item.tb, 1 drug.tb, 2 gun.tb, 3 armor.tb, 4
 * drugEl.tb), copies the row keyed by index into fields, and wraps the row's text into display
 * lines. The copy constructor shares the source's strings, lines and image instead of reloading.
 * Prices come from value, usage and the current scene id, and applyEffect changes a Role's
 * friendship for a few drug indices. Tables stay loaded across instances until closeTable drops
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GoodsItem {
	public int index;

	/**
	 * Selects the table, image folder, price formula and copy branch; only 0 to 4 are handled, and
	 * any other value loads no row and prices at -1.
	 */
	public int kind;

	public int usage;
	public int value;
	public int extra;
	public int innerBonus;
	public int lightBonus;
	public int minRange;
	public int maxRange;
	public int power;
	public int speed;
	public String name;
	public String description;
	public String rawText;
	public String[] lines;
	public Image image;

	public static DataTable gunTable;
	public static DataTable armorTable;
	public static DataTable drugTable;
	public static DataTable itemTable;
	public static DataTable drugElTable;

	/**
	 * openTable must run before loadData, because the loaders read the static table for this
	 * category without a null check.
	 */
	public GoodsItem(final int itemIndex, final int itemKind) {
		index = itemIndex;
		kind = itemKind;
		beginLoad(itemKind);
		loadData();
	}

	/**
	 * The new object points at the same strings, lines array and Image as the source, and retain
	 * is called on that image. Only the fields of the source's category are copied, and category 4
	 * gets just the common fields.
	 */
	public GoodsItem(final GoodsItem goodsItem) {
		index = goodsItem.index;
		kind = goodsItem.kind;
		name = goodsItem.name;
		value = goodsItem.value;
		rawText = goodsItem.rawText;
		lines = goodsItem.lines;
		image = goodsItem.image;
		GraphicsUtil.retain(image);
		switch (kind) {
			case 0: {
				copyItemFields(goodsItem);
				break;
			}
			case 1: {
				copyDrugFields(goodsItem);
				return;
			}
			case 2: {
				copyGunFields(goodsItem);
				return;
			}
			case 3: {
				copyArmorFields(goodsItem);
				return;
			}
		}
	}

	private void copyGunFields(final GoodsItem goodsItem) {
		speed = goodsItem.speed;
		power = goodsItem.power;
		description = goodsItem.description;
		minRange = goodsItem.minRange;
		maxRange = goodsItem.maxRange;
	}

	private void copyArmorFields(final GoodsItem goodsItem) {
		name = goodsItem.name;
		innerBonus = goodsItem.innerBonus;
		lightBonus = goodsItem.lightBonus;
	}

	private void copyDrugFields(final GoodsItem goodsItem) {
		innerBonus = goodsItem.innerBonus;
		extra = goodsItem.extra;
	}

	private void copyItemFields(final GoodsItem goodsItem) {
		usage = goodsItem.usage;
		innerBonus = goodsItem.innerBonus;
	}

	/**
	 * Example: a gun or armor with value 5 costs (5 + 1) * 100 = 600, a drug with value 3 costs
	 * 60, and an item of usage 4 with value 3 costs 30.
	 */
	public final int getPrice() {
		switch (kind) {
			case 0: {
				switch (usage) {
					case 1: {
						return getRecipeCost();
					}
					case 0:
					case 3: {
						return value;
					}
					case 2: {
						return 2 * value;
					}
					default: {
						return 10 * value;
					}
				}
			}
			case 1: {
				return 20 * value;
			}
			case 2:
			case 3: {
				return (value + 1) * 100;
			}
			case 4: {
				return 10 * value;
			}
			default: {
				return -1;
			}
		}
	}

	/**
	 * Fixed per-scene prices for indices 6 to 10; any other index, or a scene id not listed for
	 * that index, gives -1.
	 */
	private int getRecipeCost() {
		switch (index) {
			case 6: {
				switch (MainCanvas.currentSceneId) {
					case 1: {
						return 10;
					}
					case 4: {
						return 10;
					}
					case 3: {
						return 6;
					}
					case 5: {
						return 20;
					}
					case 2: {
						return 4;
					}
					case 6: {
						return 14;
					}
					case 7: {
						return 12;
					}
				}
				break;
			}
			case 7: {
				switch (MainCanvas.currentSceneId) {
					case 1: {
						return 2;
					}
					case 2:
					case 3: {
						return 4;
					}
					case 4:
					case 5: {
						return 8;
					}
					case 6:
					case 7: {
						return 10;
					}
				}
				break;
			}
			case 8: {
				switch (MainCanvas.currentSceneId) {
					case 1: {
						return 14;
					}
					case 4: {
						return 10;
					}
					case 3: {
						return 6;
					}
					case 5: {
						return 10;
					}
					case 2: {
						return 4;
					}
					case 6: {
						return 14;
					}
					case 7: {
						return 12;
					}
				}
				break;
			}
			case 9: {
				switch (MainCanvas.currentSceneId) {
					case 1: {
						return 20;
					}
					case 4: {
						return 16;
					}
					case 3: {
						return 16;
					}
					case 5:
					case 6:
					case 7: {
						return 6;
					}
					case 2: {
						return 12;
					}
				}
				break;
			}
			case 10: {
				switch (MainCanvas.currentSceneId) {
					case 1: {
						return 20;
					}
					case 4: {
						return 14;
					}
					case 3: {
						return 6;
					}
					case 5: {
						return 14;
					}
					case 6: {
						return 14;
					}
					case 7: {
						return 14;
					}
					case 2: {
						return 14;
					}
				}
				break;
			}
		}
		return -1;
	}

	public final int sellPrice() {
		// Half again the base price with integer division: 600 gives 900, 7 gives 10, and the -1
		// fallback gives -1 because -3 / 2 truncates toward zero.
		return 3 * getPrice() / 2;
	}

	public final void loadImage() {
		String folder = null;
		switch (kind) {
			case 0: {
				folder = "/item/";
				break;
			}
			case 1: {
				folder = "/drug/";
				break;
			}
			case 2: {
				folder = "/gun/";
				break;
			}
			case 3: {
				folder = "/armor/";
				break;
			}
			case 4: {
				folder = "/smallGame/pharmacy/";
				break;
			}
		}
		// Example: category 4 with index 3 loads /smallGame/pharmacy/2.png, while category 2 with
		// index 3 loads /gun/3.png.
		if (kind == 4) {
			// pharmacy images are numbered from zero
			try {
				image = GraphicsUtil.loadImage(image, folder + (index - 1) + ".png");
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
		try {
			image = GraphicsUtil.loadImage(image, folder + index + ".png");
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
	}

	/**
	 * Each loader reads fixed columns of the row whose key is index. That key must exist, since
	 * findRow returns null otherwise and the first column read would throw. A non-numeric number
	 * column throws NumberFormatException.
	 */
	private void loadData() {
		switch (kind) {
			case 0: {
				loadItemData();
				break;
			}
			case 1: {
				loadDrugData();
				break;
			}
			case 2: {
				loadGunData();
				break;
			}
			case 3: {
				loadArmorData();
				break;
			}
			case 4: {
				loadDrugElementData();
				break;
			}
		}
		// Lines wrap to width 165 when the canvas state is 10 and to 215 otherwise. The width is
		// fixed at construction, so a later state change does not rewrap them.
		if (MainCanvas.instance.state == 10) {
			lines = GraphicsUtil.splitTextByWidth(rawText, '|', 165);
			return;
		}
		lines = GraphicsUtil.splitTextByWidth(rawText, '|', 215);
	}

	private void loadDrugElementData() {
		final String[] row = drugElTable.findRow("" + index);
		name = row[1];
		value = Integer.parseInt(row[2]);
		rawText = row[4];
	}

	private void loadItemData() {
		final String[] row = itemTable.findRow("" + index);
		name = row[1];
		usage = Integer.parseInt(row[2]);
		innerBonus = Integer.parseInt(row[3]);
		value = Integer.parseInt(row[4]);
		rawText = row[5];
	}

	private void loadArmorData() {
		final String[] row = armorTable.findRow("" + index);
		name = row[1];
		innerBonus = Integer.parseInt(row[2]);
		lightBonus = Integer.parseInt(row[3]);
		value = Integer.parseInt(row[4]);
		rawText = row[5];
	}

	private void loadGunData() {
		// Gun rows are the widest: 1 name, 2 speed, 3 power, 4 value, 5 description, 6 range, 7
		// text.
		final String[] row = gunTable.findRow("" + index);
		name = row[1];
		speed = Integer.parseInt(row[2]);
		power = Integer.parseInt(row[3]);
		value = Integer.parseInt(row[4]);
		description = row[5];
		final String range = row[6];
		rawText = row[7];
		// range is written as "min~max"
		final int index;
		// Example: "2~5" splits at position 1 into minRange 2 and maxRange 5. The local index
		// shadows the field, which stays untouched.
		if ((index = range.indexOf("~")) >= 0) {
			minRange = Integer.parseInt(range.substring(0, index));
			maxRange = Integer.parseInt(range.substring(index + 1, range.length()));
		} else {
			maxRange = 0;
			minRange = 0;
		}
	}

	private void loadDrugData() {
		final String[] row = drugTable.findRow("" + index);
		name = row[1];
		innerBonus = Integer.parseInt(row[2]);
		value = Integer.parseInt(row[3]);
		extra = Integer.parseInt(row[4]);
		rawText = row[5];
	}

	/**
	 * Parses a category's file only when its table is not already held, so later constructions
	 * reuse the same table.
	 */
	public static void beginLoad(final int category) {
		switch (category) {
			case 0: {
				if (GoodsItem.itemTable == null) {
					GoodsItem.itemTable = new DataTable("/item.tb");
					return;
				}
				break;
			}
			case 1: {
				if (GoodsItem.drugTable == null) {
					GoodsItem.drugTable = new DataTable("/drug.tb");
					return;
				}
				break;
			}
			case 2: {
				if (GoodsItem.gunTable == null) {
					GoodsItem.gunTable = new DataTable("/gun.tb");
					return;
				}
				break;
			}
			case 3: {
				if (GoodsItem.armorTable == null) {
					GoodsItem.armorTable = new DataTable("/armor.tb");
					return;
				}
				break;
			}
			case 4: {
				if (GoodsItem.drugElTable == null) {
					GoodsItem.drugElTable = new DataTable("/drugEl.tb");
				}
				break;
			}
		}
	}

	/**
	 * Clears the grid and drops the shared reference, so the next openTable for that category
	 * parses the file again. Items already built keep their own field values.
	 */
	public static void endLoad(final int category) {
		switch (category) {
			case 0: {
				if (GoodsItem.itemTable != null) {
					GoodsItem.itemTable.clear();
					GoodsItem.itemTable = null;
					return;
				}
				break;
			}
			case 1: {
				if (GoodsItem.drugTable != null) {
					GoodsItem.drugTable.clear();
					GoodsItem.drugTable = null;
					return;
				}
				break;
			}
			case 2: {
				if (GoodsItem.gunTable != null) {
					GoodsItem.gunTable.clear();
					GoodsItem.gunTable = null;
					return;
				}
				break;
			}
			case 3: {
				if (GoodsItem.armorTable != null) {
					GoodsItem.armorTable.clear();
					GoodsItem.armorTable = null;
					return;
				}
				break;
			}
			case 4: {
				if (GoodsItem.drugElTable != null) {
					GoodsItem.drugElTable.clear();
					GoodsItem.drugElTable = null;
				}
				break;
			}
		}
	}

	/**
	 * Draws the cached lines in white from y = lineY, with anchor 0 meaning top-left, and returns the
	 * y just below the last line so callers can stack more text. Example: three lines at y 40 with
	 * line height 12 return 76.
	 */
	public final int drawLines(final Graphics graphics, final int x, int lineY) {
		graphics.setColor(16777215);
		for (int i = 0; i < lines.length; ++i) {
			graphics.drawString(lines[i], x, lineY, 0);
			lineY += TextMetrics.metrics.getHeight();
		}
		return lineY;
	}

	public final int drawDescription(final Graphics graphics, final int x, int lineY, final int maxWidth) {
		final String[] wrappedLines = GraphicsUtil.splitTextByWidth(rawText, '|', maxWidth);
		graphics.setColor(16777215);
		for (int i = 0; i < wrappedLines.length; ++i) {
			graphics.drawString(wrappedLines[i], x, lineY, 0);
			lineY += TextMetrics.metrics.getHeight();
		}
		return lineY;
	}

	/**
	 * Only drug indices 4 and 7 change friendship, plus 6 while role.gender is 1; index 4 also adds
	 * an injury when the random value is even. The result is clamped to 0..100: 5 minus 20 ends at
	 * 0, and 95 plus 15 ends at 100.
	 */
	public final void applyEffect(final Role role) {
		if (kind == 1 && index == 4) {
			if (GraphicsUtil.randomInRange(0, 100) % 2 == 0) {
				role.setInjury(1);
			}
			final Role target = role;
			target.friendship -= 10;
		} else if (kind == 1 && index == 7) {
			role.setInjury(1);
			final Role target = role;
			target.friendship -= 20;
		} else if (kind == 1 && index == 6 && role.gender == 1) {
			final Role target = role;
			target.friendship += 15;
		} else {
			final Role target = role;
			target.friendship += 0;
		}
		if (role.friendship < 0) {
			role.friendship = 0;
		}
		if (role.friendship > 100) {
			role.friendship = 100;
		}
	}

	public final void releaseImage() {
		GraphicsUtil.release(image);
		image = null;
	}

	public final void release() {
		// Hands the image back to GraphicsUtil, matching the retain in the copy constructor.
		// Nulling these references does not touch other items that share them.
		GraphicsUtil.release(image);
		image = null;
		description = null;
		rawText = null;
		name = null;
		lines = null;
	}
}
