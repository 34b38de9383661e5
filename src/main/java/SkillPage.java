/*
 * An NPC role that is filled from rows of the shared npc table and draws a two-page skill screen.
 * parseFields and copyFrom set the raw skills, then call onAnimate, which clamps them to their
 * caps and derives the effective stats and HP. The static npcData table is loaded once by
 * loadNpcData and dropped by releaseNpcData. render picks which skill list to draw from the shared
 * turnCount, and handleInput moves turnCount between 0 and 1.
 */
import javax.microedition.lcdui.Graphics;

// NPC role filled from rows of the npc table; also draws its skill page.
public final class SkillPage extends Role {
	public static DataTable npcData;

	public SkillPage(int kind) {
		this.roleId = kind;
		this.animIndex = -1;
		this.lightnessCap = 500;
		this.innerCap = 500;
		this.swordCap = 500;
		this.dartsCap = 500;
		this.staffCap = 500;
		this.palmCap = 500;
		this.moving = false;

		// Only roles 78, 80, 67 and 68 use a different head image, and role 99 has none; every
		// other role uses its own id as headId.
		switch (this.roleId) {
		case 99:
			this.headId = -1;
			break;
		case 78:
			this.headId = 73;
			break;
		case 80:
			this.headId = 79;
			break;
		case 67:
			this.headId = 77;
			break;
		case 68:
			this.headId = 74;
			break;

		default:
			this.headId = this.roleId;
		}
	}

	public final void onAnimate() {
		// The old effInner is kept so HP is reset only when inner power actually changes, so
		// damage taken survives any other recalculation.
		int oldInnerSkill = this.effInner;

		this.baseInner = Role.clampValue(this.innerSkill, this.innerCap);
		this.baseLightness = Role.clampValue(this.lightnessSkill, this.lightnessCap);
		this.basePalm = Role.clampValue(this.palmSkill, this.palmCap);
		this.baseSword = Role.clampValue(this.swordSkill, this.swordCap);
		this.baseStaff = Role.clampValue(this.staffSkill, this.staffCap);
		this.baseDarts = Role.clampValue(this.dartsSkill, this.dartsCap);
		recalcPower();
		recalcEffectiveStats();
		if (oldInnerSkill != this.effInner) {
			// For example, effInner 100 gives 40*100*70/250 + 70 = 1190, and the result is capped
			// at 9999.
			this.hp = this.maxHp = Math
					.min(9999, 40 * this.effInner * (50 + this.effInner / 5) / 250 + 70);
		}

	}

	public final void loadSprite() {
		if (this.ownScript == null) {
			// The script is loaded at most once, from a name built from the role id, so role 78
			// reads "78.s".
			this.ownScript = SaveFile.load(new StringBuffer().append(this.roleId).append(".s").toString());
		}

	}

	public final void copyFrom(SkillPage source, int levelBonus) {
		this.honor = source.honor;
		this.gestures = source.gestures;
		this.skillBits = source.skillBits;
		this.name = source.name;
		this.headId = source.headId;
		this.maxMp = source.maxMp;
		this.sprite = source.sprite;
		this.animIndex = source.animIndex;
		this.animSetIndex = source.animSetIndex;
		this.gender = source.gender;
		this.elementIndex = source.elementIndex;
		// Every raw skill gets the same value; for example, player effPower 20 with levelBonus 4
		// gives 120.
		int bonus = (MainCanvas.instance.player.effPower + levelBonus) * 5;
		this.palmSkill = bonus;
		this.dartsSkill = bonus;
		this.staffSkill = bonus;
		this.swordSkill = bonus;
		this.lightnessSkill = bonus;
		this.innerSkill = bonus;
		this.onAnimate();
		// HP is set here even when onAnimate did not change effInner, so the copy always starts at
		// full health.
		this.hp = this.maxHp = Math.min(9999, 40 * this.effInner * (50 + this.effInner / 5) / 250 + 70);
	}

	public SkillPage() {
		this.lightnessCap = 500;
		this.innerCap = 500;
		this.swordCap = 500;
		this.dartsCap = 500;
		this.staffCap = 500;
		this.palmCap = 500;
		this.moving = false;
		this.animIndex = -1;
		// Unlike the int constructor, this one has no case 99 and switches on whatever roleId
		// already holds.
		switch (this.roleId) {
		case 78:
			this.headId = 73;
			break;
		case 80:
			this.headId = 79;
			break;
		case 67:
			this.headId = 77;
			break;
		case 68:
			this.headId = 74;
			break;

		default:
			this.headId = this.roleId;
		}

	}

	public static void loadNpcData() {
		if (npcData == null) {
			npcData = new DataTable("/npc.tb");
		}

	}

	public static void releaseNpcData() {
		if (npcData != null) {
			npcData.clear();
			npcData = null;
		}

	}

	public final void parseFields(String[] fields) {
		// fields[0] is not read.
		this.name = fields[1];
		this.gender = Integer.parseInt(fields[2]);
		this.sect = Integer.parseInt(fields[3]);
		this.post = Integer.parseInt(fields[4]);
		this.reputation = Integer.parseInt(fields[5]);
		this.agility = Integer.parseInt(fields[6]);
		this.virtue = Integer.parseInt(fields[7]);
		this.righteousness = Integer.parseInt(fields[8]);
		this.innerSkill = Integer.parseInt(fields[9]);
		this.lightnessSkill = Integer.parseInt(fields[10]);
		this.palmSkill = Integer.parseInt(fields[11]);
		this.swordSkill = Integer.parseInt(fields[12]);
		this.staffSkill = Integer.parseInt(fields[13]);
		this.dartsSkill = Integer.parseInt(fields[14]);
		this.maxMp = Integer.parseInt(fields[15]);
		this.elementIndex = Integer.parseInt(fields[16]);
		this.stealthSkill = Integer.parseInt(fields[17]);
		this.huntingSkill = Integer.parseInt(fields[18]);
		this.miningSkill = Integer.parseInt(fields[19]);
		this.drinkingSkill = Integer.parseInt(fields[20]);
		this.forgingSkill = Integer.parseInt(fields[21]);
		this.medicineSkill = Integer.parseInt(fields[22]);
		String gestureList;
		// A list is built only when it contains an ASCII or full-width comma; a single id with no
		// comma leaves gestures unchanged.
		if ((gestureList = fields[23]).indexOf(",") >= 0 || gestureList.indexOf("\uff0c") >= 0) {
			String[] gestureIds = GraphicsUtil.splitString(gestureList.replace('\uff0c', ','), ',');
			this.gestures = new Gesture[gestureIds.length];
			int gestureId = 0;

			for (int i = 0; i < this.gestures.length; ++i) {
				try {
					// If an id fails to parse, the previous id (or 0 for the first entry) is used,
					// so the array never holds a null entry.
					gestureId = Integer.parseInt(gestureIds[i]);
				} catch (Exception e) {
					e.printStackTrace();
				}

				this.gestures[i] = new Gesture(gestureId);
				this.gestures[i].loadData();
			}
		}

		String location = fields[24];
		// Stats are derived before the position is read, so a row without a location still ends up
		// with valid stats.
		this.onAnimate();
		// A field starting with "0" carries no ';'-separated start values.
		if (!location.startsWith("0")) {
			String[] parts = GraphicsUtil.splitTextByWidth(location, ';', 100);
			this.homeCityId = this.cityId = Integer.parseInt(parts[0]);
			this.homeRoomId = this.roomId = Integer.parseInt(parts[1]);
			// Grid cells are scaled to pixels, 16 wide and 8 high; for example, "3;2;5;10" puts
			// the role at (80, 80) in city 3, room 2.
			this.homeX = this.posX = Integer.parseInt(parts[2]) * 16;
			this.homeY = this.posY = Integer.parseInt(parts[3]) * 8;
		}
	}

	public final void render(Graphics g) {
		drawBlockBackground(g, 0, 0, 240, 320);
		this.drawDetail(g);
		InventoryPanel.paintBottomBar(g, 131);
		// Only values 0 and 1 draw a list; any other turnCount leaves the panel empty.
		switch (turnCount) {
		case 0:
			this.drawSkillList2(g, 166);
			break;
		case 1:
			this.drawSkillList(g, 166);
		}

	}

	/**
	 * Draws the six martial skill values, each as a bar with a "value/cap" label,
	 * in a panel starting at `y`.
	 */
	private void drawSkillList2(Graphics g, int y) {
		drawPanel(g, 5, y, 230, 137, true);
		int rowY = y + 14;
		int valueX = 20 + skillIconImages[0].getWidth() + attImage.getWidth() + 15;
		String[] names = new String[] { "\u5185\u529f", "\u8f7b\u529f", "\u638c\u6cd5",
				"\u5251\u6cd5", "\u68cd\u6cd5", "\u6697\u5668" };
		int[] values = new int[] { this.effInner, this.effLightness, this.effPalm, this.effSword,
				this.effStaff, this.effDarts };
		int cap = 100;
		// Each row's height is one sixth of the skill-name image's height plus 8 pixels of
		// spacing.
		int rowHeight = Role.skillNameImage.getHeight() / names.length + 8;
		g.setColor(16777215);

		for (int i = 0; i < names.length; ++i) {
			drawSkillTag(g, names[i], 20, rowY - 1);
			// The bar cap rounds each value up to the next hundred: 250 gives 300, 300 stays 300,
			// and 0 shows as 0/100.
			if (cap >= 4) {
				if (values[i] % 100 == 0) {
					if (values[i] == 0) {
						cap = 100;
					} else {
						cap = values[i];
					}
				} else {
					cap = values[i] + (100 - values[i] % 100);
				}
			}

			drawSkillIcon(g, 20 + attImage.getWidth() + 7, rowY + 2, values[i], cap);
			GraphicsUtil.drawNumberImages(g, sumImage, 11, new StringBuffer().append("")
					.append(values[i]).append("/").append(cap).toString(), valueX, rowY + 2);
			rowY += rowHeight;
		}

	}

	public final void handleInput(int keyCode) {
		switch (keyCode) {
		case -7:
			resetBattle();
			break;
		case -4:
			// turnCount is kept within 0..1, matching the two list pages that render can draw.
			if (turnCount < 1) {
				++turnCount;
				menuIndex = 1;
				needRedraw = true;
			}
			break;
		case -3:
			if (turnCount > 0) {
				--turnCount;
				unusedCounter = 1;
				needRedraw = true;
			}
		}

	}
}
