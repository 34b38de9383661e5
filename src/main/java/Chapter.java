/*
 * Runs the world-map screen. It draws the scrolled map with city labels, lock icons, a bobbing or
 * walking role and drifting clouds, and it turns direction keys into a jump of focus to the
 * nearest unlocked city. City index i is tied to bit i+1 of ConfirmDialog.unlockedCities and to
 * city number i+1 passed to changeState, so the name and coordinate arrays must stay parallel. In
 * state 0 the screen is idle and handles keys. Confirming a new city calls startMove, which sets
 * state 1, and onUpdate then calls stepMove each tick until arrival returns the state to 0. onLoad
 * must run before onDraw or onUpdate, because both read the images and m_nYunPos it creates;
 * onExit releases them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Chapter extends GameState
{

    /**
     * Eleven entries; this length bounds the drawing and focus-search loops and sets how many rows
     * the label strip is divided into.
     */
    public static final String[] m_strCityName = { "京城", "洛阳", "扬州", "成都", "大理", "华山", "少林", "武当", "昆仑", "蜀山", "爱迪峰" };
    public Image m_pMapLand;
    public Image[] m_pMapFog;
    public Image[] m_pRole;
    public Image[] m_pNameBack;
    public Image m_pSuo;
    public Image m_pYun;
    public SaveFile m_pScriptFile;
    /**
     * Screen offset of the map. clampMap keeps it at or below 0 and never lets the map's right or
     * bottom edge come inside the 240 by 320 area.
     */
    private int m_x;
    private int m_y;
    /**
     * Largest number of pixels clampMap scrolls per update; the constructor sets it to 10.
     */
    private int m_nStep;
    /**
     * 0 means idle, where keys are handled; 1 means walking between cities.
     */
    private int m_nState;
    /**
     * Map-space anchor of each city, indexed like m_strCityName; every draw position adds the
     * m_x/m_y offset to it.
     */
    private int[] m_nCityRealX = { 150, 186, 198, 44, 132, 96, 157, 113, 30, 22, 16 };
    private int[] m_nCityRealY = { 43, 164, 238, 192, 293, 107, 93, 202, 55, 258, 124 };
    /**
     * One row per cloud: [0] is non-zero while active, and [1] and [2] hold its map x and y.
     * onLoad recreates it with three rows, all inactive.
     */
    public int[][] m_nYunPos;
    private Image m_pNameFrame;
    /**
     * 0 when the stepped coordinate grows toward the end point, 1 when it shrinks.
     */
    private int m_nDir;
    /**
     * Major axis of the current walk: 0 steps x and derives y from it, 1 steps y and derives x.
     */
    private int m_nLVOrLH;
    private int m_nSX;
    private int m_nSY;
    private int m_nEX;
    private int m_nEY;
    private int m_nCurX;
    private int m_nCurY;
    /**
     * Fixed-point y delta (m_F_K) and x delta (m_F_K1) of the walk, used as the slope terms of the
     * line.
     */
    private long m_F_K;
    private long m_F_K1;
    /**
     * City the role stands on. m_nWorking is the focused city, which can differ from it until a
     * walk to the focus ends.
     */
    private int m_nLastWorking;
    private int m_nWorking;
    /**
     * m_nTick counts updates toward the next m_nFrame toggle; both are shared by the idle bob and
     * the walking trail.
     */
    private int m_nTick;
    private int m_nFrame;
    /**
     * Walk direction and role image index: 0 right, 1 left, 2 down, 3 up.
     */
    private int m_nTile;
    /**
     * Steps taken in the current walk, turned into game time on arrival.
     */
    private int m_nStopCounter;

    public Chapter()
    {
        m_nState = 0;
        m_nWorking = 0;
        m_nStep = 10;
    }

    public final void onEnter()
    {
        // Fills the path fields only. The next line resets the state to idle, so the screen opens
        // with the role standing still.
        startMove(35, 15, 20, 76);
        m_nState = 0;
        // Focus starts on the player's current city, whose number is one higher than its index
        // here, so currentCity 1 maps to index 0.
        m_nWorking = MainCanvas.instance.player.cityId - 2 + 1;
        m_nLastWorking = m_nWorking;
        // While idle, m_nCurX/Y track the focus so that clampMap scrolls it into view.
        m_nCurX = m_nCityRealX[m_nWorking];
        m_nCurY = m_nCityRealY[m_nWorking];
        System.out.println("m_nFocus=" + m_nWorking);
    }

    public final void onDraw(Graphics g)
    {
        // While dialog text scrolls, only the NPC portrait is drawn, replacing the whole map for
        // that frame.
        if(MainCanvas.instance.textScrolling)
        {
            MainCanvas.instance.drawSpeech(g);
        } else
        {
            g.drawImage(m_pMapLand, m_x, m_y, 0);
            // Label images stack one row per city, so each row is the image height divided by 11.
            int height = m_pNameBack[0].getHeight() / m_strCityName.length;
            for(int i = 0; i < m_strCityName.length; i++)
            {
                // Bit i+1 set means city i is open. Closed cities get only the lock icon, drawn 5
                // px right of the anchor with its bottom on the anchor's y.
                if((ConfirmDialog.lockBits & 1 << i + 1) != 0)
                {
                    if(m_nWorking == i)
                    {
                        // Centres the frame on the label; a frame 20 px wider than the label
                        // starts 10 px to its left.
                        int x = (m_nCityRealX[i] + m_x) - (m_pNameFrame.getWidth() - m_pNameBack[0].getWidth()) / 2;
                        int y = (m_nCityRealY[i] + m_y) - (m_pNameFrame.getHeight() - m_pNameBack[0].getHeight() / m_strCityName.length) / 2;
                        // Two-character names get a narrower frame: the left two thirds of the
                        // image, then its right end drawn 5 px further right. For a 60 px frame
                        // the pieces take 0..40 and 25..60 of the source and cover x..x+40 on
                        // screen, keeping both ends of the frame.
                        if(m_strCityName[i].length() == 2)
                        {
                            int imgW = m_pNameFrame.getWidth();
                            int imgH = m_pNameFrame.getHeight();
                            int drawW = (2 * imgW) / 3;
                            GraphicsUtil.drawImageAt(g, m_pNameFrame, 0, 0, drawW, imgH, x, y);
                            GraphicsUtil.drawImageAt(g, m_pNameFrame, (imgW - drawW) + 5, 0, drawW - 5, imgH, x + 5, y);
                        } else
                        {
                            g.drawImage(m_pNameFrame, x, y, 0);
                        }
                        // The focused label is cut from m_pNameBack[1], which uses the same row
                        // layout as m_pNameBack[0].
                        GraphicsUtil.drawImageAt(g, m_pNameBack[1], 0, height * i, m_pNameBack[0].getWidth(), height, m_nCityRealX[i] + m_x, m_nCityRealY[i] + m_y);
                    } else
                    {
                        GraphicsUtil.drawImageAt(g, m_pNameBack[0], 0, height * i, m_pNameBack[0].getWidth(), height, m_nCityRealX[i] + m_x, m_nCityRealY[i] + m_y);
                    }
                } else
                {
                    g.drawImage(m_pSuo, (m_nCityRealX[i] + m_x) + 5, (m_nCityRealY[i] + m_y) - m_pSuo.getHeight(), 0);
                }
            }

            switch(m_nState)
            {
            case 0:
                // Toggles the bob frame every fourth update; frame 0 draws the idle role 3 px
                // lower.
                if(m_nTick < 3)
                    m_nTick++;
                else
                {
                    m_nFrame = m_nFrame != 0 ? 0 : 1;
                    m_nTick = 0;
                }
                if(m_nFrame == 0)
                    g.drawImage(m_pRole[0], m_nCityRealX[m_nLastWorking] + m_x, (m_nCityRealY[m_nLastWorking] + m_y + 3) - 10, 0);
                else
                    g.drawImage(m_pRole[0], m_nCityRealX[m_nLastWorking] + m_x, (m_nCityRealY[m_nLastWorking] + m_y) - 10, 0);
                break;

            case 1:
                // offsets of the trail effect frames relative to the walking role
                int effectX[] = { -18, -17, 35, 34, 4, 4 };
                int effectY[] = { 32, 32, 32, 32, 43, 44 };
                // Downward walks (tile 2) have no trail. The other directions alternate between a
                // pair of m_pMapFog images every second update.
                if(m_nTile != 2)
                {
                    if(m_nTick < 1)
                        m_nTick++;
                    else
                    {
                        m_nFrame = m_nFrame != 0 ? 0 : 1;
                        m_nTick = 0;
                    }
                    // Start of the image pair: right 0, left 2, up 4. Tile 3 would give 6, past
                    // the six loaded images, so it is pinned to 4.
                    int effect = m_nTile * 2;
                    if(m_nTile == 3)
                        effect = 4;
                    if(m_nFrame == 0)
                        g.drawImage(m_pMapFog[effect], m_nCurX + m_x + effectX[effect], m_nCurY + m_y + effectY[effect], 0);
                    else
                        g.drawImage(m_pMapFog[effect + 1], m_nCurX + m_x + effectX[effect + 1], m_nCurY + m_y + effectY[effect + 1], 0);
                }
                g.drawImage(m_pRole[m_nTile], m_nCurX + m_x, m_nCurY + m_y, 0);
                break;
            }
            // Clouds are drawn last so they cover the labels and the role.
            for(int i = 0; i < m_nYunPos.length; i++)
                if(m_nYunPos[i][0] > 0)
                    g.drawImage(m_pYun, m_nYunPos[i][1] + m_x, m_nYunPos[i][2] + m_y, 0);

        }
    }

    public final void onLoad()
    {
        try
        {
            // Each load passes the current field in and stores the result. Arrays are only
            // allocated when null, which onExit arranges.
            m_pMapLand = GraphicsUtil.loadImage(m_pMapLand, "/map/map.png");
            if(m_pMapFog == null)
                m_pMapFog = new Image[6];
            // A fresh cloud table on every load, so any clouds in flight are cleared.
            m_nYunPos = new int[3][3];
            for(int i = 0; i < m_pMapFog.length; i++)
                m_pMapFog[i] = GraphicsUtil.loadImage(m_pMapFog[i], "/map/effect_" + i + ".png");

            m_pSuo = GraphicsUtil.loadImage(m_pSuo, "/map/suo.png");
            m_pYun = GraphicsUtil.loadImage(m_pYun, "/map/yun.png");
            m_pNameFrame = GraphicsUtil.loadImage(m_pNameFrame, "/map/name_2.png");
            if(m_pRole == null)
                m_pRole = new Image[4];
            for(int i = 0; i < m_pRole.length; i++)
                m_pRole[i] = GraphicsUtil.loadImage(m_pRole[i], "/map/role_" + i + ".png");

            if(m_pNameBack == null)
                m_pNameBack = new Image[2];
            for(int i = 0; i < m_pNameBack.length; i++)
                m_pNameBack[i] = GraphicsUtil.loadImage(m_pNameBack[i], "/map/name_" + i + ".png");

            m_pScriptFile = SaveFile.load("uncome.s");
            // Reached only after every image has loaded. An exception skips this line, the
            // transition and the music, and is only printed.
            state = 1;
            MainCanvas.instance.transition.setMode(0);
            MainCanvas.saveManager.play("/menu.mid");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // scrolls the map so that the role stays near the screen centre
    private void clampMap()
    {
        // When the target sits left of x 120 and the map is scrolled, the map moves right by up to
        // m_nStep, capped at 0. When the target sits right of 120 and the map still extends past
        // 240, the map moves left, capped so its right edge stays at 240. Example: m_nCurX 200,
        // m_x 0 and a 400 px map give max(-10, -80) = -10, then -20, stopping at -80, which puts
        // the target at x 120.
        if(m_x + m_nCurX < 120 && m_x < 0)
        {
            m_x = Math.min(m_x + m_nStep, 120 - m_nCurX);
            if(m_x > 0)
                m_x = 0;
        } else
        if(m_x + m_nCurX > 120 && m_x + m_pMapLand.getWidth() > 240)
        {
            m_x = Math.max(m_x - m_nStep, 120 - m_nCurX);
            if(m_x + m_pMapLand.getWidth() < 240)
                m_x = 240 - m_pMapLand.getWidth();
        }
        // The vertical pass works the same way, using centre 160 and height 320.
        if(m_y + m_nCurY < 160 && m_y < 0)
        {
            m_y = Math.min(m_y + m_nStep, 160 - m_nCurY);
            if(m_y > 0)
                m_y = 0;
        } else
        if(m_y + m_nCurY > 160 && m_y + m_pMapLand.getHeight() > 320)
        {
            m_y = Math.max(m_y - m_nStep, 160 - m_nCurY);
            if(m_y + m_pMapLand.getHeight() < 320)
                m_y = 320 - m_pMapLand.getHeight();
        }
    }

    /**
     * Sets up a straight walk from (sx,sy) to (ex,ey) and enters state 1. The axis with the larger
     * distance is stepped, with ties going to y, so its delta is non-zero unless the two points
     * match; this keeps the divisor in xOnPath or yOnPath away from zero. Example: from (44,192)
     * to (113,202), dx 69 beats dy 10, so x is stepped with direction 0 and tile 0.
     */
    private void startMove(int sx, int sy, int ex, int ey)
    {
        m_nState = 1;
        m_nStopCounter = 0;
        m_nSX = sx;
        m_nSY = sy;
        m_nEX = ex;
        m_nEY = ey;
        // Deltas are kept in fixed point so that the line can be evaluated without floats.
        m_F_K1 = FixedPoint.subtract(FixedPoint.fromParts(m_nEX, 0), FixedPoint.fromParts(m_nSX, 0));
        m_F_K = FixedPoint.subtract(FixedPoint.fromParts(m_nEY, 0), FixedPoint.fromParts(m_nSY, 0));
        m_nCurX = sx;
        m_nCurY = sy;
        if(Math.abs(ex - sx) <= Math.abs(ey - sy))
            m_nLVOrLH = 1;
        else
            m_nLVOrLH = 0;
        switch(m_nLVOrLH)
        {
        case 0:
            if(sx < ex)
            {
                m_nDir = 0;
                m_nTile = 0;
            } else
            {
                m_nDir = 1;
                m_nTile = 1;
            }
            break;

        case 1:
            if(sy < ey)
            {
                m_nDir = 0;
                m_nTile = 2;
            } else
            {
                m_nDir = 1;
                m_nTile = 3;
            }
            break;
        }
    }

    // y on the line from the start to the end point for the given x
    private int xOnPath(int x)
    {
        // Computes (x*dy + y1*dx - x1*dy) / dx, which is y1 + (x - x1)*dy/dx, then rounds. On the
        // walk from (44,192) to (113,202), x 49 gives 192 + 5*10/69, about 192.72 before rounding.
        long F_X = FixedPoint.fromParts(x, 0);
        long F_X1 = FixedPoint.fromParts(m_nSX, 0);
        long F_Y1 = FixedPoint.fromParts(m_nSY, 0);
        return (int)FixedPoint.round(FixedPoint.divide(FixedPoint.subtract(FixedPoint.add(FixedPoint.multiply(F_X, m_F_K), FixedPoint.multiply(F_Y1, m_F_K1)), FixedPoint.multiply(F_X1, m_F_K)), m_F_K1));
    }

    // x on the line from the start to the end point for the given y
    private int yOnPath(int y)
    {
        // Same formula with x and y swapped, dividing by the y delta instead.
        long F_Y = FixedPoint.fromParts(y, 0);
        long F_X1 = FixedPoint.fromParts(m_nSX, 0);
        long F_Y1 = FixedPoint.fromParts(m_nSY, 0);
        return (int)FixedPoint.round(FixedPoint.divide(FixedPoint.subtract(FixedPoint.add(FixedPoint.multiply(F_Y, m_F_K1), FixedPoint.multiply(F_X1, m_F_K)), FixedPoint.multiply(F_Y1, m_F_K1)), m_F_K));
    }

    /**
     * Moves the walk 5 px along the major axis, clamped so it lands exactly on the end value, and
     * derives the other coordinate from the line. On reaching the end it returns to idle, records
     * the focused city as the one stood on, and passes steps/4 (integer division) to advanceTime.
     * The 69 px walk above takes 14 steps, the last of only 4 px, which gives 3.
     */
    private void stepMove()
    {
        switch(m_nLVOrLH)
        {
        case 0:
            if(m_nDir == 0)
            {
                if(m_nCurX < m_nEX)
                    m_nCurX = Math.min(m_nEX, m_nCurX + 5);
            } else
            if(m_nCurX > m_nEX)
                m_nCurX = Math.max(m_nCurX - 5, m_nEX);
            m_nCurY = xOnPath(m_nCurX);
            break;

        case 1:
            if(m_nDir == 0)
            {
                if(m_nCurY < m_nEY)
                    m_nCurY = Math.min(m_nEY, m_nCurY + 5);
            } else
            if(m_nCurY > m_nEY)
                m_nCurY = Math.max(m_nCurY - 5, m_nEY);
            m_nCurX = yOnPath(m_nCurY);
            break;
        }
        m_nStopCounter++;
        if(m_nCurX == m_nEX && m_nCurY == m_nEY)
        {
            m_nState = 0;
            m_nLastWorking = m_nWorking;
            MainCanvas.instance.advanceTime(m_nStopCounter / 4);
        }
    }

    public final void handleKeyDown(int key)
    {
        // Keys are ignored during a walk; only the idle state reacts to them.
        switch(m_nState)
        {
        case 0:
            moveFocus(key);
            break;
        }
    }

    // moves the focus to the nearest unlocked city in the pressed direction
    private void moveFocus(int key)
    {
        // Keys -1 to -4 choose a direction and -5 confirms. A candidate must lie on that side, be
        // closer along that axis than across it (dx < dy for up and down, dx > dy for left and
        // right, so exact diagonals never qualify), be unlocked, and have the smallest dx+dy; ties
        // keep the lower index. With no candidate, the focus stays where it is. The starting value
        // of 1000 exceeds every distance between these coordinates.
        int min = 1000;
        int focusCopy = m_nWorking;
        switch(key)
        {
        case -1:
            for(int city = 0; city < m_strCityName.length; city++)
                if(city != m_nWorking)
                {
                    int dx = Math.abs(m_nCityRealX[city] - m_nCityRealX[m_nWorking]);
                    int dy = Math.abs(m_nCityRealY[city] - m_nCityRealY[m_nWorking]);
                    int dist = dy + dx;
                    // Example, going up from city 4 (132,293): city 7 (dx 19, dy 91, sum 110)
                    // beats city 1 (183) and city 3 (189), while cities 2 and 9 fail dx < dy.
                    if(m_nCityRealY[city] < m_nCityRealY[m_nWorking] && dx < dy && min > dist && (ConfirmDialog.lockBits & 1 << city + 1) != 0)
                    {
                        min = dist;
                        focusCopy = city;
                    }
                }

            // The focus moves without a walk. m_nCurX/Y follow it so that clampMap scrolls there,
            // while the role stays drawn at m_nLastWorking.
            m_nWorking = focusCopy;
            m_nCurX = m_nCityRealX[m_nWorking];
            m_nCurY = m_nCityRealY[m_nWorking];
            break;

        case -2:
            for(int city = 0; city < m_strCityName.length; city++)
            {
                int dx = Math.abs(m_nCityRealX[city] - m_nCityRealX[m_nWorking]);
                int dy = Math.abs(m_nCityRealY[city] - m_nCityRealY[m_nWorking]);
                int dist = dy + dx;
                if(city != m_nWorking && m_nCityRealY[city] > m_nCityRealY[m_nWorking] && dx < dy && min > dist && (ConfirmDialog.lockBits & 1 << city + 1) != 0)
                {
                    min = dist;
                    focusCopy = city;
                }
            }

            m_nWorking = focusCopy;
            m_nCurX = m_nCityRealX[m_nWorking];
            m_nCurY = m_nCityRealY[m_nWorking];
            break;

        case -3:
            for(int city = 0; city < m_strCityName.length; city++)
                if(city != m_nWorking)
                {
                    int dx = Math.abs(m_nCityRealX[city] - m_nCityRealX[m_nWorking]);
                    int dy = Math.abs(m_nCityRealY[city] - m_nCityRealY[m_nWorking]);
                    int dist = dx + dy;
                    if(m_nCityRealX[city] < m_nCityRealX[m_nWorking] && dx > dy && min > dist && (ConfirmDialog.lockBits & 1 << city + 1) != 0)
                    {
                        min = dist;
                        focusCopy = city;
                    }
                }

            m_nWorking = focusCopy;
            m_nCurX = m_nCityRealX[m_nWorking];
            m_nCurY = m_nCityRealY[m_nWorking];
            break;

        case -4:
            for(int city = 0; city < m_strCityName.length; city++)
            {
                int dx = Math.abs(m_nCityRealX[city] - m_nCityRealX[m_nWorking]);
                int dy = Math.abs(m_nCityRealY[city] - m_nCityRealY[m_nWorking]);
                int dist = dx + dy;
                if(city != m_nWorking && m_nCityRealX[city] > m_nCityRealX[m_nWorking] && dx > dy && min > dist && (ConfirmDialog.lockBits & 1 << city + 1) != 0)
                {
                    min = dist;
                    focusCopy = city;
                }
            }

            m_nWorking = focusCopy;
            m_nCurX = m_nCityRealX[m_nWorking];
            m_nCurY = m_nCityRealY[m_nWorking];
            break;

        case -5:
            // The first confirm on a different city starts the walk there. Confirm acts on the
            // focus only once the role already stands on it.
            if(m_nLastWorking != m_nWorking)
            {
                startMove(m_nCityRealX[m_nLastWorking], m_nCityRealY[m_nLastWorking], m_nCityRealX[m_nWorking], m_nCityRealY[m_nWorking]);
                break;
            }
            if((ConfirmDialog.lockBits & 1 << m_nWorking + 1) != 0)
            {
                // Opens city number m_nWorking + 1 through state 3. A locked focus runs the script
                // from m_pScriptFile instead.
                MainCanvas.instance.changeState(3, m_nWorking + 1, false);
                break;
            }
            MainCanvas.instance.runScript(m_pScriptFile);
            break;
        }
    }

    public final void handleKeyUp(int key)
    {
    }

    public final void onUpdate()
    {
        // Scrolling runs on every update in both states, chasing m_nCurX/Y.
        clampMap();
        switch(m_nState)
        {
        case 0:
            break;

        case 1:
            stepMove();
            break;
        }
        for(int i = 0; i < m_nYunPos.length; i++)
            if(m_nYunPos[i][0] > 0)
            {
                // Active clouds drift 1 px left per update and are freed once their right edge
                // passes x -40.
                if(m_nYunPos[i][1] + m_pYun.getWidth() > -40)
                    m_nYunPos[i][1]--;
                else
                    m_nYunPos[i][0] = 0;
            } else
            {
                // For each free slot a random slot is tested. If that slot is free too, a roll of
                // roughly 2 in 100 activates it at x 240 plus randomInRange(0, 100), at a height
                // that keeps the whole cloud above y 320.
                int rand = GraphicsUtil.randomInRange(0, m_nYunPos.length);
                if(m_nYunPos[rand][0] == 0)
                {
                    int chance = GraphicsUtil.randomInRange(0, 100);
                    if(chance < 2)
                    {
                        m_nYunPos[rand][0] = 1;
                        m_nYunPos[rand][1] = 240 + GraphicsUtil.randomInRange(0, 100);
                        m_nYunPos[rand][2] = GraphicsUtil.randomInRange(10, 320 - m_pYun.getHeight());
                    }
                }
            }

    }

    /**
     * Releases every image and nulls the fields and arrays, so the next onLoad allocates fresh
     * ones. m_pScriptFile and m_nYunPos are left as they are.
     */
    public final void onExit()
    {
        GraphicsUtil.release(m_pSuo);
        GraphicsUtil.release(m_pYun);
        GraphicsUtil.release(m_pNameFrame);
        m_pSuo = null;
        m_pYun = null;
        m_pNameFrame = null;
        if(m_pMapFog != null)
        {
            for(int i = 0; i < m_pMapFog.length; i++)
            {
                GraphicsUtil.release(m_pMapFog[i]);
                m_pMapFog[i] = null;
            }

            m_pMapFog = null;
        }
        if(m_pNameBack != null)
        {
            for(int i = 0; i < m_pNameBack.length; i++)
            {
                GraphicsUtil.release(m_pNameBack[i]);
                m_pNameBack[i] = null;
            }

            m_pNameBack = null;
        }
        GraphicsUtil.release(m_pMapLand);
        m_pMapLand = null;
        if(m_pRole != null)
        {
            for(int i = 0; i < m_pRole.length; i++)
            {
                GraphicsUtil.release(m_pRole[i]);
                m_pRole[i] = null;
            }

            m_pRole = null;
        }
    }
}
