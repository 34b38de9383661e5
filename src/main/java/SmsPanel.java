/*
 * Drives a message-sending screen for four kinds of request. setMessageKind loads the stored
 * per-kind progress from a record store and wraps a prompt into lines, which paint shows as a
 * scrollable page. Key -6 on the last page calls signalSend, which wakes the worker thread started
 * in the constructor. run then calls sendSms, which updates remaining, sentIndex and the stored
 * progress, and shows either the success view after finishSending or the result view for the next
 * message or a retry. advanceAfterSend must be called each tick so that the success view leaves
 * after 20 ticks. The UI thread and the worker share fields with no locking beyond the wait/notify
 * handshake.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPanel implements Runnable {

	/**
	 * 0 before any attempt, 1 after sendSms finishes its try block, 2 after it throws; drawResult
	 * and drawSuccess branch on it.
	 */
	private int sendState;
	public int screenWidth;
	public int screenHeight;
	/**
	 * 0 is the prompt page, 1 the sending animation, 2 success, 3 the result after an attempt;
	 * paint and onKey dispatch on it.
	 */
	private int displayMode;
	private String[] lines;
	private int scrollOffset;
	private int linesPerPage;
	/**
	 * Used twice over: in mode 1 it cycles 0..5 to pick the dot count, and in mode 2 it counts up
	 * to 20 before the screen leaves.
	 */
	private int animTick;
	private int messageKind;
	/**
	 * Indexed by kind 1..4, and each name is also the record store that holds that kind's
	 * progress; index 0 is unused.
	 */
	private String[] kindNames = { "", "tongguo", "miji", "jiangli", "fuhuo" };
	public Script sendTask;
	private DeviceInfo smsCodec;
	/**
	 * Read from DeviceInfo.readOperator; 0 and 1 choose how the address and body are built, and
	 * with kind 1 how many messages are needed.
	 */
	private int smsMode;
	/**
	 * Messages completed since setMessageKind last ran; backing out uses it to tell "nothing done
	 * yet" apart from partial progress.
	 */
	private int sentCount;
	/**
	 * Always total minus sentIndex after computeTotal; decremented once per completed message.
	 */
	private int remaining;
	private int total;
	/**
	 * Persisted count of completed messages for the current kind, restored in setMessageKind so an
	 * interrupted run resumes.
	 */
	private int sentIndex;
	/**
	 * Holds the same kind as messageKind, but only the body and port builders read it.
	 */
	private int selectedKind;

	/**
	 * Creates each record store with a 0 byte if it does not exist yet, so later reads find a
	 * value. The worker thread started here blocks in wait until signalSend.
	 */
	public SmsPanel() {
		this.smsCodec = new DeviceInfo(MainCanvas.instance.midlet);

		ensureRecord("zhengban", 0);
		for (int i = 1; i <= 4; ++i) {
			ensureRecord(this.kindNames[i], 0);
		}
		this.smsMode = DeviceInfo.readOperator();

		// Layout everywhere assumes this fixed 240x320 size.
		this.screenWidth = 240;
		this.screenHeight = 320;

		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Opens the Gesture table, loads each id that ConfirmDialog selected to get its name, then
	 * releases the table; loadData needs the table open.
	 */
	private static String[] loadSkillNames() {
		int count = ConfirmDialog.chosenCount;
		String[] names = new String[count];
		Gesture.initTable();
		for (int i = 0; i < count; ++i) {
			int id = ConfirmDialog.chosenSkills[i];

			Gesture gesture = new Gesture(id);
			gesture.loadData();
			names[i] = gesture.name;
		}
		Gesture.releaseTable();
		return names;
	}

	public final void setMessageKind(int kind) {
		this.lines = null;
		String text = null;
		this.selectedKind = kind;

		switch (kind) {
		case 1:
			if (this.smsMode == 0) {
				text = "\u82F1\u96C4\u5E74\u5C11\u6000\u58EE\u5FD7\uFF0C\u6C5F\u6E56\u9669\u6076\u672A\u53EF\u77E5\u3002\u5434\u8317\u7EC8\u4E8E\u8E0F\u51FA\u72EC\u95EF\u6C5F\u6E56\u7684\u7B2C\u4E00\u6B65\uFF0C\u800C\u7B49\u5F85\u4ED6\u7684\u4F1A\u662F\u4EC0\u4E48\u5462\uFF1F\u6B32\u77E5\u540E\u4E8B\u9700\u652F\u4ED8\u4FE1\u606F\u8D394\u5143,\u53EA\u9700\u53D1\u90012\u6761\u77ED\u4FE1\uFF0C2\u5143/\u6761\uFF08\u4E0D\u542B\u901A\u4FE1\u8D39\uFF09\u3002\u6B64\u6536\u8D39\u4E3A\u4E00\u6B21\u6027\u6536\u8D39\uFF0C\u91CD\u65B0\u5F00\u59CB\u6E38\u620F\u65F6\u65E0\u9700\u91CD\u65B0\u8D2D\u4E70\u3002\u611F\u8C22\u60A8\u652F\u6301\u6B63\u7248\u6E38\u620F\u3002";
			} else {
				text = "\u82F1\u96C4\u5E74\u5C11\u6000\u58EE\u5FD7\uFF0C\u6C5F\u6E56\u9669\u6076\u672A\u53EF\u77E5\u3002\u5434\u8317\u7EC8\u4E8E\u8E0F\u51FA\u72EC\u95EF\u6C5F\u6E56\u7684\u7B2C\u4E00\u6B65\uFF0C\u800C\u7B49\u5F85\u4ED6\u7684\u4F1A\u662F\u4EC0\u4E48\u5462\uFF1F\u6B32\u77E5\u540E\u4E8B\u9700\u652F\u4ED8\u4FE1\u606F\u8D394\u5143,\u53EA\u9700\u53D1\u90011\u6761\u77ED\u4FE1\uFF0C4\u5143/\u6761\uFF08\u4E0D\u542B\u901A\u4FE1\u8D39\uFF09\u3002\u6B64\u6536\u8D39\u4E3A\u4E00\u6B21\u6027\u6536\u8D39\uFF0C\u91CD\u65B0\u5F00\u59CB\u6E38\u620F\u65F6\u65E0\u9700\u91CD\u65B0\u8D2D\u4E70\u3002\u611F\u8C22\u60A8\u652F\u6301\u6B63\u7248\u6E38\u620F\u3002";
			}
			break;
		case 2:
			String[] names = loadSkillNames();
			// Indexed by the selection count, so that count must be 0..3.
			String[] numbers = { "\u96F6", "\u4E00", "\u4E8C", "\u4E09" };
			int count = names.length;
			text = "\u60A8\u5DF2\u9009\u5B9A" + numbers[count] + "\u5957\u76D6\u4E16\u795E\u529F\uFF0C\u8FD9\u4F1A\u8BA9\u60A8\u72EC\u6B65\u6B66\u6797\uFF0C\u5E76\u989D\u5916\u8D60\u9001\u73B0\u91D1\u4E07\u4E24\uFF0C\u836F\u54C1\u4E09\u5341\u4EF6\uFF0C\u4EE5\u53CA\u5BC2\u5BDE\u81F3\u5C0A\u5957\u88C5\uFF0C\u542B\u5251\u3001\u68CD\u3001\u62F3\u3001\u9556\u3001\u7532\uFF0C\u91CD\u65B0\u5F00\u59CB\u6E38\u620F\u65F6\u9700\u91CD\u65B0\u8D2D\u4E70,";
			text += "\u9700\u652F\u4ED8\u4FE1\u606F\u8D392\u5143,\u4E00\u6B21\u53EA\u9700\u53D11\u6761\u77ED\u4FE1\uFF0C2\u5143/\u6761\uFF08\u4E0D\u542B\u901A\u4FE1\u8D39\uFF09\u3002";
			break;
		case 3:
			text = "\u6B66\u529F\u7ECF\u9A8C\u591A\u500D\u6210\u957F\uFF0C\u8BA9\u4F60\u7EC3\u529F\u66F4\u8F7B\u677E\uFF0C\u9700\u652F\u4ED8\u4FE1\u606F\u8D392\u5143,\u4E00\u6B21\u53EA\u97001\u6761\u77ED\u4FE1\uFF0C2\u5143/\u6761(\u4E0D\u542B\u901A\u4FE1\u8D39)\u3002";
			break;
		case 4:
			text = "\u7537\u5B50\u6C49\u600E\u53EF\u5C31\u6B64\u8BA4\u8F93\uFF01\u4ECE\u54EA\u91CC\u8DCC\u5012\u5C31\u4ECE\u54EA\u91CC\u722C\u8D77\u6765\uFF01\u590D\u6D3B\u6218\u6597\u9700\u652F\u4ED8\u4FE1\u606F\u8D392\u5143,\u53EA\u9700\u53D1\u90011\u6761\u77ED\u4FE1\uFF0C2\u5143/\u6761\uFF08\u4E0D\u542B\u901A\u4FE1\u8D39\uFF09\u3002";
			break;
		}

		this.sentCount = 0;
		// Example: kind 1 with smsMode 0 gives total 2; a stored 1 makes remaining 1, which
		// differs from total, so the status text below replaces the prompt.
		this.sentIndex = readRecord(this.kindNames[kind]);
		computeTotal(kind);
		if (this.remaining != this.total) {
			text = "\u5DF2\u7ECF\u53D1\u9001\u7B2C" + this.sentIndex + "\u6761\u77ED\u4FE1\uFF0C\u8FD8\u9700\u53D1\u9001" + this.remaining
					+ "\u6761\u6263\u8D39\u77ED\u4FE1\u3002\u8BF7\u70B9\u51FB\u786E\u8BA4\u53D1\u9001\u7B2C" + (this.sentCount + 1) + "\u6761\u3002";
		}
		this.messageKind = kind;
		// The width is cut by 10 to leave 5-pixel margins; '|' is passed to the splitter as the
		// separator.
		this.lines = GraphicsUtil.splitTextByWidth(text, '|', this.screenWidth - 10);
		this.scrollOffset = 0;
		// 60 pixels are reserved for the toolbar and margins; with a 20-pixel font, (320-60)/20
		// gives 13 lines.
		this.linesPerPage = ((this.screenHeight - 60) / TextMetrics.metrics.getHeight());
		this.displayMode = 0;
		this.sendState = 0;
		this.animTick = 0;
		Role.needRedraw = true;
	}

	/**
	 * displayMode is set before waking the worker so the next paint already shows the sending
	 * view; notifyAll releases the first wait in run.
	 */
	private void signalSend() {
		this.displayMode = 1;
		Role.needRedraw = true;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * When every line fits, the block is centred vertically and raised 8 pixels; otherwise a
	 * window of linesPerPage lines starting at scrollOffset is drawn.
	 */
	private void drawLines(Graphics g) {
		g.setColor(0xFFFFFF);
		if (this.lines.length <= this.linesPerPage) {
			int lineHeight = TextMetrics.metrics.getHeight();
			int totalHeight = this.lines.length * lineHeight;
			// Example: 5 lines at 20 pixels give (320-100)/2-8 = 102.
			int startY = (this.screenHeight - totalHeight) / 2 - 8;
			for (int i = 0; i < this.lines.length; ++i) {
				g.drawString(this.lines[i], 5, startY, 0);
				startY += TextMetrics.metrics.getHeight();
			}
		} else {
			int lineHeight = TextMetrics.metrics.getHeight();
			int totalHeight = this.linesPerPage * lineHeight;
			int startY = (this.screenHeight - totalHeight) / 2 - 8;
			for (int i = this.scrollOffset; i < this.scrollOffset + this.linesPerPage; ++i) {
				if (i >= this.lines.length) {
					return;
				}
				g.drawString(this.lines[i], 5, startY, 0);
				startY += TextMetrics.metrics.getHeight();
			}
		}

		// While lines remain below the window, the toolbar omits the confirm button and a down
		// arrow is drawn at the bottom centre; handleSoftKey likewise accepts -6 only on the last
		// page.
		if (this.scrollOffset + this.linesPerPage < this.lines.length) {
			GraphicsUtil.drawToolbarButtons(g, -1, 23);
			g.setColor(0xFFFFFF);
			g.fillTriangle(117, 309, 123, 309, 120, 315);
		} else {
			GraphicsUtil.drawToolbarButtons(g, 22, 23);
		}
	}

	public final void paint(Graphics g) {
		Role.drawBlockBackground(g, 0, 0, this.screenWidth, this.screenHeight);
		switch (this.displayMode) {
		case 0:
			drawLines(g);
			break;
		case 1:
			drawSending(g);
			break;
		case 2:
			drawSuccess(g);
			break;
		case 3:
			drawResult(g);
			break;
		}
	}

	/**
	 * Sending state 1 redraws the lines that sendSms replaced with its status text; state 2 shows
	 * a fixed retry text centred without the 8-pixel lift. Both toolbar buttons are always drawn.
	 */
	private void drawResult(Graphics g) {
		g.setColor(0xFFFFFF);
		String retryLabel = null;
		switch (this.sendState) {
		case 1:
			if (this.lines.length <= this.linesPerPage) {
				int lineHeight = TextMetrics.metrics.getHeight();
				int totalHeight = this.lines.length * lineHeight;
				int startY = (this.screenHeight - totalHeight) / 2 - 8;
				for (int i = 0; i < this.lines.length; ++i) {
					g.drawString(this.lines[i], 5, startY, 0);
					startY += TextMetrics.metrics.getHeight();
				}
			} else {
				int lineHeight = TextMetrics.metrics.getHeight();
				int totalHeight = this.linesPerPage * lineHeight;
				int startY = (this.screenHeight - totalHeight) / 2 - 8;
				for (int i = this.scrollOffset; i < this.scrollOffset + this.linesPerPage && i < this.lines.length; ++i) {
					g.drawString(this.lines[i], 5, startY, 0);
					startY += TextMetrics.metrics.getHeight();
				}
			}
			break;
		case 2:
			retryLabel = "\u53D1\u9001\u5931\u8D25\uFF0C\u9009\u62E9\u201C\u662F\u201D\u7EE7\u7EED\u53D1\u9001\uFF0C\u9009\u62E9\u201C\u5426\u201D\u8FD4\u56DE\u6E38\u620F";
			String[] retryLines = GraphicsUtil.splitTextByWidth("\u53D1\u9001\u5931\u8D25\uFF0C\u9009\u62E9\u201C\u662F\u201D\u7EE7\u7EED\u53D1\u9001\uFF0C\u9009\u62E9\u201C\u5426\u201D\u8FD4\u56DE\u6E38\u620F",
					'|', this.screenWidth - 10);
			int lineHeight = TextMetrics.metrics.getHeight();
			int totalHeight = retryLines.length * lineHeight;
			int startY = (this.screenHeight - totalHeight) / 2;
			for (int i = 0; i < retryLines.length; ++i) {
				g.drawString(retryLines[i], 5, startY, 0);
				startY += TextMetrics.metrics.getHeight();
			}
			break;
		}
		GraphicsUtil.drawToolbarButtons(g, 22, 23);
	}

	/**
	 * Centres a one-line label, with a second line one line height below, or two for kind 3. Once
	 * animTick reaches 20 it keeps requesting redraws.
	 */
	private void drawSuccess(Graphics g) {
		g.setColor(0xFFFFFF);
		switch (this.sendState) {
		case 1:
			String label = "\u53D1\u9001\u6210\u529F";
			int hint = TextMetrics.metrics.stringWidth("\u53D1\u9001\u6210\u529F");
			int yPos = (this.screenHeight - TextMetrics.metrics.getHeight()) >> 1;
			g.drawString(label, (this.screenWidth - hint) >> 1, yPos, 0);
			if (this.messageKind == 3) {
				String hint2 = "\u8BF7\u53CA\u65F6\u5B58\u6863";
				hint = TextMetrics.metrics.stringWidth(hint2);
				yPos = ((this.screenHeight - TextMetrics.metrics.getHeight()) >> 1) + TextMetrics.metrics.getHeight() * 2;
				g.drawString(hint2, (this.screenWidth - hint) >> 1, yPos, 0);
			} else {
				String hint2 = "\u8BF7\u53CA\u65F6\u5B58\u6863";
				hint = TextMetrics.metrics.stringWidth(hint2);
				yPos = ((this.screenHeight - TextMetrics.metrics.getHeight()) >> 1) + TextMetrics.metrics.getHeight();
				g.drawString(hint2, (this.screenWidth - hint) >> 1, yPos, 0);
			}
			break;
		}
		if (this.animTick >= 20) {
			Role.needRedraw = true;
		}
	}

	/**
	 * -1 and -2 scroll within bounds, -6 confirms only when the last page is visible, and -7 backs
	 * out in a way that depends on the kind.
	 */
	private void handleSoftKey(int key) {
		switch (key) {
		case -1:
			if (this.scrollOffset <= 0) {
				return;
			}
			--this.scrollOffset;
			break;
		case -2:
			if (this.scrollOffset + this.linesPerPage >= this.lines.length) {
				return;
			}
			++this.scrollOffset;
			break;
		case -6:
			if (this.scrollOffset + this.linesPerPage < this.lines.length) {
				return;
			}
			signalSend();
			return;
		case -7:
			// Kind 1 releases any pending script and moves the canvas to state 2 instead of going
			// back.
			if (this.messageKind == 1) {
				if (MainCanvas.instance.pendingScript != null) {
					MainCanvas.instance.pendingScript.release();
					MainCanvas.instance.pendingScript = null;
				}
				MainCanvas.instance.blackRectVisible = false;
				MainCanvas.instance.changeState(2, 0, false);
				break;
			}
			// Kind 4 inside a battle sets both state fields to 5 rather than calling requestBack.
			if (this.messageKind == 4 && MainCanvas.instance.currentScreen instanceof BattleScene) {
				MainCanvas.instance.nextState = 5;
				MainCanvas.instance.state = 5;
				break;
			}
			// Kind 2 clears the ConfirmDialog selection so the choice starts over.
			if (this.messageKind == 2) {
				ConfirmDialog.chosenCount = 0;
				ConfirmDialog.treasuryPage = 1;
			}
			MainCanvas.instance.requestBack();
			if (this.sendTask != null) {
				this.sendTask.state = 0;
				this.sendTask = null;
			}
			break;
		default:
			return;
		}
		Role.needRedraw = true;
	}

	/**
	 * Its x comes from the width of the full six-dot label, so the text does not shift as the dot
	 * count changes.
	 */
	private void drawSending(Graphics g) {
		g.setColor(0xFFFFFF);
		String label = "\u77ED\u4FE1\u53D1\u9001\u4E2D......";
		int hint = TextMetrics.metrics.stringWidth(label);
		int x = (this.screenWidth - hint) >> 1;
		int y = (this.screenHeight - TextMetrics.metrics.getHeight()) >> 1;
		String loading = "\u77ED\u4FE1\u53D1\u9001\u4E2D";
		switch (this.animTick) {
		case 0:
			loading += ".";
			break;
		case 1:
			loading += "..";
			break;
		case 2:
			loading += "...";
			break;
		case 3:
			loading += "....";
			break;
		case 4:
			loading += ".....";
			break;
		case 5:
			loading += "......";
			break;
		}
		Role.needRedraw = true;
		// Cycles 0..5; together with the redraw request above, each frame advances the dots.
		this.animTick = (++this.animTick % 6);
		g.drawString(loading, x, y, 0);
	}

	/**
	 * Runs only in success mode. When animTick reaches 20, kind 4 revives the battle (the cast
	 * needs the current screen to be a BattleScene) and the other kinds go back. The music is then
	 * resumed and sendTask is released by setting its state to 0.
	 */
	public final void advanceAfterSend() {
		if (this.displayMode != 2)
			return;
		++this.animTick;
		if (this.animTick < 20)
			return;
		if (this.messageKind != 4) {
			MainCanvas.instance.requestBack();
		} else if (this.messageKind == 4) {
			((BattleScene) MainCanvas.instance.currentScreen).onRevive();
			BattleScene.resumeBattle();
		}
		MainCanvas.saveManager.resume();
		Role.needRedraw = true;
		if (this.sendTask != null) {
			this.sendTask.state = 0;
			this.sendTask = null;
		}
	}

	/**
	 * In mode 1 keys are ignored while sending. In mode 2 any key sets animTick to 20, so the next
	 * advanceAfterSend leaves at once.
	 */
	public final void onKey(int keyCode) {
		switch (this.displayMode) {
		case 0:
			handleSoftKey(keyCode);
			break;
		case 1:
			break;
		case 2:
			this.animTick = 20;
			break;
		case 3:
			if (keyCode == -1) {
				if (this.scrollOffset <= 0)
					break;
				--this.scrollOffset;
			} else if (keyCode == -2) {
				if (this.scrollOffset + this.linesPerPage >= this.lines.length)
					break;
				++this.scrollOffset;
			} else if (keyCode == -6) {
				// Unlike the prompt page, mode 3 starts another attempt on -6 with no last-page
				// check.
				signalSend();
				return;
			} else if (keyCode == -7) {
				if (this.messageKind == 1) {
					// With nothing completed this session, kind 1 goes to state 1. Otherwise
					// finishSending runs and the success view opens at tick 20, so it leaves on
					// the next advance.
					if (this.sentCount == 0) {
						MainCanvas.instance.changeState(1, 0, false);
						return;
					}
					finishSending();
					this.displayMode = 2;
					Role.needRedraw = true;
					this.animTick = 20;
					return;
				}
				if (this.messageKind == 4 && MainCanvas.instance.currentScreen instanceof BattleScene) {
					if (this.sentCount == 0) {
						MainCanvas.instance.nextState = 5;
						MainCanvas.instance.state = 5;
						return;
					}
					// Kind 4 resets its stored progress to 0 before finishing.
					saveRecord(this.kindNames[this.messageKind], 0);
					finishSending();
					this.displayMode = 2;
					Role.needRedraw = true;
					this.animTick = 20;
					return;
				}
				if (this.messageKind == 2) {
					ConfirmDialog.chosenCount = 0;
					ConfirmDialog.treasuryPage = 1;
				}
				MainCanvas.instance.requestBack();
				MainCanvas.saveManager.resume();
				if (this.sendTask != null) {
					this.sendTask.state = 0;
					this.sendTask = null;
				}
			} else {
				break;
			}
			Role.needRedraw = true;
			break;
		}
	}

	/**
	 * After the connection and message steps, remaining drops and sentIndex rises. Progress is
	 * stored as sentIndex, or reset to 0 once it reaches total. Example: total 2 and sentIndex 0
	 * stores 1 after the first pass; the second pass reaches 2 and stores 0. Any exception only
	 * sets sendState 2 and leaves the counters unchanged.
	 */
	private void sendSms() {
		try {
			String body = buildSmsBody(this.selectedKind);
			String port = getSmsPort(this.selectedKind);
			String address = "sms://" + port;
			MessageConnection conn = (MessageConnection) Connector.open(address);
			TextMessage msg = (TextMessage) conn.newMessage("text");
			msg.setAddress(address);
			msg.setPayloadText(body);
			conn.close();
			--this.remaining;
			++this.sentIndex;
			// Reaching total also marks "zhengban" as 1 for kind 1.
			if (this.sentIndex == this.total) {
				if (this.messageKind == 1) {
					saveRecord("zhengban", 1);
				}
				saveRecord(this.kindNames[this.messageKind], 0);
			} else {
				saveRecord(this.kindNames[this.messageKind], this.sentIndex);
			}
			++this.sentCount;
			this.sendState = 1;
			// sentCount + 1 is the number of the next message in this session.
			String status = "\u5DF2\u7ECF\u53D1\u9001\u7B2C" + this.sentIndex + "\u6761\u77ED\u4FE1\uFF0C\u8FD8\u9700\u53D1\u9001" + this.remaining
					+ "\u6761\u6263\u8D39\u77ED\u4FE1\u3002\u8BF7\u70B9\u51FB\u786E\u8BA4\u53D1\u9001\u7B2C" + (this.sentCount + 1) + "\u6761\u3002";
			this.lines = GraphicsUtil.splitTextByWidth(status, '|', this.screenWidth - 10);
			return;
		} catch (Exception e) {
			this.sendState = 2;
			return;
		}
	}

	/**
	 * Applies the kind's effect once all messages are done: kind 1 marks "zhengban", kind 4
	 * refills the player's hp, kind 3 doubles InventoryPanel.difficulty and stores "Exp" as 1, and
	 * kind 2 grants the items below.
	 */
	private void finishSending() {
		switch (this.messageKind) {
		case 1:
			saveRecord("zhengban", 1);
			break;
		case 4:
			MainCanvas.instance.player.hp = MainCanvas.instance.player.maxHp;
			break;
		case 2:
			InventoryPanel.addMoney(10000);

			Gesture.initTable();
			Gesture gesture = null;
			for (int i = 0; i < ConfirmDialog.chosenCount; ++i) {
				int id = ConfirmDialog.chosenSkills[i];

				gesture = new Gesture(id);
				gesture.loadData();
				gesture.loadImage();
				MainCanvas.instance.player.addLearnedSkill(gesture);
				// Each gesture sets bit gestureId in a long, so ids must stay below 64.
				MainCanvas.instance.player.skillBits |= 1L << gesture.gestureId;
				RecordSaver.saveCard(1, gesture.gestureId);
			}
			InventoryPanel.stage2 = 1;
			ConfirmDialog.chosenCount = 0;
			ConfirmDialog.treasuryPage = 0;
			Gesture.releaseTable();

			// Items are built while their table is open: four of type 2 from placeIds 0..3, then
			// one of type 3 from placeIds[4].
			GoodsItem.beginLoad(2);
			GoodsItem item = null;
			for (int i = 0; i < 4; ++i) {
				int id = ConfirmDialog.placeIds[i];
				int itemType = 2;

				item = new GoodsItem(id, itemType);
				item.loadImage();
				InventoryPanel.addItem(item);
			}
			GoodsItem.endLoad(2);

			GoodsItem.beginLoad(3);
			int itemId = ConfirmDialog.placeIds[4];
			int itemType = 3;
			item = new GoodsItem(itemId, itemType);
			item.loadImage();
			InventoryPanel.addItem(item);

			// Ids 6, 7 and 8 of type 1, each added ten times, while table 3 is still open.
			for (int i = 6; i <= 8; ++i) {
				int drugId = i;
				int drugType = 1;

				item = new GoodsItem(drugId, drugType);
				item.loadImage();
				for (int j = 0; j < 10; ++j) {
					InventoryPanel.addItem(item);
				}
			}

			GoodsItem.endLoad(3);
			break;
		case 3:
			InventoryPanel.difficulty *= 2;
			saveRecord("Exp", 1);
			break;
		}
	}

	/**
	 * The worker loop. The first wait blocks until signalSend's notifyAll, and the 500 ms wait
	 * then gives the sending view time to be painted before sendSms runs.
	 */
	@Override
	public final void run() {
		while (true) {
			synchronized (this) {
				try {
					wait();
					wait(500L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sendSms();
			// The effect applies only after a successful pass that leaves nothing remaining.
			switch (this.sendState) {
			case 1:
				if (this.remaining == 0) {
					finishSending();
				}
				break;
			}
			// With nothing remaining it shows success with animTick 0, so advanceAfterSend counts
			// a full 20 ticks. Otherwise it shows the result page scrolled to the top.
			if (this.remaining == 0) {
				this.displayMode = 2;
				Role.needRedraw = true;
				this.animTick = 0;
				continue;
			}
			this.displayMode = 3;
			Role.needRedraw = true;
			this.animTick = 0;
			this.scrollOffset = 0;
		}
	}

	/**
	 * Keeps a single one-byte record at id 1, adding it when the store is empty and overwriting it
	 * otherwise. The value is cast to byte, so only -128..127 survive. Failures are printed and
	 * ignored.
	 */
	private static void saveRecord(String name, int value) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			int count = store.getNumRecords();
			if (count == 0) {
				store.addRecord(new byte[] { (byte) value }, 0, 1);
			} else {
				store.setRecord(1, new byte[] { (byte) value }, 0, 1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the sign-extended byte at record 1. Any failure, including an empty store where
	 * getRecord(1) throws, yields 0.
	 */
	public static int readRecord(String name) {
		try {
			byte[] data = null;
			RecordStore store = RecordStore.openRecordStore(name, true);
			data = store.getRecord(1);
			store.closeRecordStore();
			return data[0];
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Opens without create, so only a missing store, signalled by RecordStoreNotFoundException, is
	 * created with the initial value.
	 */
	private static void ensureRecord(String name, int value) {
		try {
			RecordStore.openRecordStore(name, false);
		} catch (RecordStoreNotFoundException e) {
			saveRecord(name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs two messages only for kind 1 in smsMode 0, otherwise one; remaining is derived from
	 * the sentIndex already loaded.
	 */
	private void computeTotal(int kind) {
		if (kind == 1 && this.smsMode == 0) {
			this.total = 2;
		} else {
			this.total = 1;
		}
		this.remaining = (this.total - this.sentIndex);
	}

	/**
	 * In smsMode 1 the body is only the first encoded address part. In mode 0 it starts with
	 * address part 0 and appends space-separated fields. Any other mode omits the prefix. index is
	 * the kind and selects from operatorCodes and channelCodes.
	 */
	private String buildSmsBody(int index) {
		StringBuffer sb = new StringBuffer();
		String addr = null;
		if (this.smsMode == 0) {
			addr = DeviceInfo.getAddressParts(2)[0];
			sb.append(addr);
		} else if (this.smsMode == 1) {
			String[] parts = this.smsCodec.encodeSmsAddress(index, 145);
			addr = parts[0];
			sb.append(addr);
			return sb.toString();
		}
		sb.append(" " + Integer.toString(145));
		sb.append(" 001");
		sb.append(" Z600");
		sb.append(" " + DeviceInfo.getImsi());
		sb.append(" " + DeviceInfo.getImei());
		sb.append(" " + DeviceInfo.getModel());
		sb.append(" " + DeviceInfo.getManufacturer());
		sb.append(" " + DeviceInfo.getVersion());
		sb.append(" " + this.operatorCodes[index]);
		sb.append(" " + this.channelCodes[index]);
		sb.append(" Z600");
		return sb.toString();
	}

	/**
	 * Takes part 1 from the same source as the body prefix. For an smsMode other than 0 or 1,
	 * parts stays null and the exception surfaces in sendSms as sendState 2.
	 */
	private String getSmsPort(int kind) {
		String[] parts = null;
		if (this.smsMode == 0) {
			parts = DeviceInfo.getAddressParts(2);
		} else if (this.smsMode == 1) {
			parts = this.smsCodec.encodeSmsAddress(kind, 145);
		}
		return parts[1];
	}

	/**
	 * Indexed by kind 1..4; index 0 holds blanks.
	 */
	private final String[] operatorCodes = { "  ", "01", "03", "15", "10" };
	private final String[] channelCodes = { "  ", "01", "02", "03", "04" };
}
