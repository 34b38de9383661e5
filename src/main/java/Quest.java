/**
 * Describes one quest built from a shared table row and tracks its progress. loadTable must run
 * before loadFromTable, which parses the title, target counts, reward and description. start then
 * records the day, sets status 1 and picks random NPC targets and a random target index.
 * formatText fills the description placeholders from those picks, and readState and writeState
 * save them in a fixed order.
 */
public final class Quest {

	public Quest(int id) {
        this.id = id;
	}

	/**
	 * Status 0 is set by abandon and 1 by start; 2 and 3 share one text; any other value returns
	 * null.
	 */
	public final String getStatusText() {
		String msg = null;
		switch(status) {
		case 0:
			msg = "\u653E\u5F03";
			break;
		case 1:
			msg = "\u672A\u5B8C\u6210";
			break;
		case 2:
		case 3:
			msg = "\u5931\u8D25";
			break;
		case 4:
			msg = "\u5B8C\u6210";
			break;
		}
		return msg;
	}

	public final void start() {
		startDay = MainCanvas.gameDay;
		status = 1;
        if(targetCount > 0) pickTargets();
        // Draws from 1 to 18 until the value differs from the current scene id; formatText uses it
        // minus 1 as a Chapter.cityNames index.
        if(randomTargetCount > 0) {
            int t;
            do {
                t = GraphicsUtil.randomInRange(1, 18);
            } while(MainCanvas.currentSceneId == t);
            randomTarget = t;
        }
	}

	public final void abandon() {
		status = 0;
	}

    /**
     * Fills targetIds from last to first, retrying random NPC indices 0-63 until one passes the
     * isTeamCandidate and roleId checks.
     */
    private void pickTargets() {
        int id = 0;
        for(int i = targetIds.length - 1; i >= 0; i--) {
            boolean search = true;
            while(search) {
                id = GraphicsUtil.randomInRange(0, 63);
                if(!ConfirmDialog.isTeamCandidate(MainCanvas.instance.npcs[id])
                        && MainCanvas.instance.npcs[id].roleId < 63
                        && MainCanvas.instance.npcs[id].roleId != 50)
                    search = false;
            }
            targetIds[i] = id;
        }

    }

	/**
	 * Each %n, with n a single digit, becomes the name of npcs[targetIds[n-1]]; for example, %2
	 * with targetIds {5, 9} inserts npcs[9].name. Then only the first # and the character after it
	 * are replaced by a city name. The text is finally wrapped at '|' to 190 pixels.
	 */
	public final String[] formatText() {
		String targetName = null;
		StringBuffer buf = new StringBuffer(description);
		String s = buf.toString();
		int index = s.indexOf("%");

        for(; index != -1; index = s.indexOf("%")) {
		int id;
        id = buf.charAt(index + 1) - 48;
            buf.delete(index, index + 2);
            targetName = ((Role) (MainCanvas.instance.npcs[targetIds[id - 1]])).name;
            buf.insert(index, targetName);
            s = buf.toString();
            index = s.indexOf("%");
        }

		index = s.indexOf("#");
		if(index != -1) {
			buf.delete(index, index + 2);
			buf.insert(index, Chapter.m_strCityName[randomTarget - 1]);
		}
		return GraphicsUtil.splitTextByWidth(buf.toString(), '|', 190);
	}

    /**
     * Row columns used: 1 title, 2 target count, 3 random-target count, 4 time limit, 5 reward, 6 description.
     */
    public final void parse(String s[]) {
        title = s[1];
        targetCount = Integer.parseInt(s[2]);
        randomTargetCount = Integer.parseInt(s[3]);
        timeLimit = Integer.parseInt(s[4]);
        reward = Integer.parseInt(s[5]);
        description = s[6];
        targetIds = new int[targetCount];
    }

	public final void loadFromTable() {
		parse(questTable.findRow("" + id));
	}

	public static void loadTable() {
		if(questTable == null)
            questTable = new DataTable("/quest.tb");
	}
    public static void unloadTable() {
        if(questTable != null) {
            questTable.clear();
            questTable = null;
        }
    }
	/**
	 * Must mirror writeState field for field; parse must run first so targetCount sizes the id
	 * list.
	 */
	public final void readState(DataStream ds) throws Exception {
        if(targetCount > 0) {
            targetIds = new int[targetCount];
            for(int i = 0; i < targetIds.length; i++)
                targetIds[i] = ds.readInt();
        }
		randomTarget = ds.readInt();
		status = ds.readInt();
		startDay = ds.readInt();
		extraValue = ds.readInt();
	}

	public final void writeState(DataStream ds) throws Exception {
        if(targetCount > 0) {
            for(int i = 0; i < targetIds.length; i++)
                ds.writeInt(targetIds[i]);
        }
		ds.writeInt(randomTarget);
		ds.writeInt(status);
		ds.writeInt(startDay);
		ds.writeInt(extraValue);
	}

	public int id;
	public String title;
	public int targetCount;
	public int randomTargetCount;
	public int reward;
	public String description;
	public int randomTarget;
	public int startDay;
	public int timeLimit;
	public int status;
	public int targetIds[];
	public int extraValue;
	public static DataTable questTable;
	public String descLines[];
}
