/*
 * Holds one gesture's attributes, read from a table shared by all gestures and keyed by the
 * gesture id. initTable must run before loadData, which fills the fields from columns 1 to 7 and
 * wraps the '|'-separated description into lines. drawLines needs those lines. loadImage picks the
 * picture by id, and release and releaseTable drop what was loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gesture {

	public int gestureId;
	public String name;
	public int power;
	public int[] position;
	public int duration;
	public int columnIndex;       // 列索引
	public int rowIndex;          // 行索引
	public int count;             // 计数(次数/数量)
	public String rawData;        // 字段[7] 原始描述文本(未分割)
	public boolean enabled;       // 启用标志
	public Image image;           // 手势图片
	public String[] lines;        // 描述文本行
	public static DataTable gestTable;

	public Gesture(int gestureId) {
		this.gestureId = gestureId;
	} 

	// 加载表格数据并初始化字段
	public final void loadData() {
		String[] row = gestTable.findRow(String.valueOf(gestureId));
		this.name = row[1];
		this.power = Integer.parseInt(row[2]);
		this.count = Integer.parseInt(row[3]);
		this.position = new int[2];
		this.position[0] = Integer.parseInt(row[4]);
		this.position[1] = Integer.parseInt(row[5]);
		this.duration = Integer.parseInt(row[6]);
		this.rawData = row[7];
		// MainCanvas state 10 wraps the text at width 165; any other state wraps at 190.
		if (MainCanvas.instance.state == 10) {
			this.lines = GraphicsUtil.splitTextByWidth(this.rawData, '|', 165);
		} else {
			this.lines = GraphicsUtil.splitTextByWidth(this.rawData, '|', 190);
		}
	}

	// 初始化手势表
	public static void initTable() {
		// Loads only once; later calls reuse the table until releaseTable sets it back to null.
		if (gestTable == null) {
			gestTable = new DataTable("/gest.tb");
		}
	}

	// 释放手势表
	public static void releaseTable() {
		if (gestTable != null) {
			gestTable.clear();
			gestTable = null;
		}
	}

	// 绘制描述文本行
	public final void drawLines(Graphics g, int x, int y) {
		g.setColor(0xffffff);
		// Needs loadData first. Each line moves down by the font height, and anchor 0 means
		// top-left in MIDP.
		for (int i = 0; i < this.lines.length; i++) {
			g.drawString(this.lines[i], x, y, 0);
			y += TextMetrics.metrics.getHeight();
		}
	}

	// 加载手势图片
	public final void loadImage() {
		try {
			// Ids 0x25 to 0x3C share six pictures in groups of four. Any other id uses its own
			// file, e.g. id 12 loads "/gest/12.png". If loading throws, image keeps its previous
			// value.
			switch (gestureId) {
				case 0x25:
				case 0x26:
				case 0x27:
				case 0x28:
					this.image = GraphicsUtil.loadImage(this.image, "/battle/blade.png");
					break;
				case 0x29:
				case 0x2a:
				case 0x2b:
				case 0x2c:
					this.image = GraphicsUtil.loadImage(this.image, "/battle/waddy.png");
					break;
				case 0x2d:
				case 0x2e:
				case 0x2f:
				case 0x30:
					this.image = GraphicsUtil.loadImage(this.image, "/battle/hand.png");
					break;
				case 0x31:
				case 0x32:
				case 0x33:
				case 0x34:
					this.image = GraphicsUtil.loadImage(this.image, "/battle/dart.png");
					break;
				case 0x35:
				case 0x36:
				case 0x37:
				case 0x38:
					this.image = GraphicsUtil.loadImage(this.image, "/gest/301.png");
					break;
				case 0x39:
				case 0x3a:
				case 0x3b:
				case 0x3c:
					this.image = GraphicsUtil.loadImage(this.image, "/gest/291.png");
					break;
				default:
					this.image = GraphicsUtil.loadImage(this.image, new StringBuffer().append("/gest/").append(gestureId).append(".png").toString());
					break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// 释放手势资源
	public final void release() {
		// After this, loadData and loadImage must run again before the object is drawn.
		GraphicsUtil.release(this.image);
		this.image = null;
		this.position = null;
		this.name = null;
		this.rawData = null;
		this.lines = null;
	}
}
