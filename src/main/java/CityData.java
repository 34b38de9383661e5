/*
 * Holds one room's tile map, its placed actors and objects, and draws them through a shared
 * off-screen ring buffer. loadRoom reads a room file, cuts the tileset into tiles and separates
 * marker entries. It then calls loadSprites to attach a Landmark to each placement, and last sizes
 * the buffer to the whole map. On each draw, the pixel camera is turned into tile coordinates and
 * only the rows and columns that scrolled into view are redrawn. The buffer is then copied out in
 * four wrapped pieces, with actors painted on top. A camX of -1 marks the buffer as stale and
 * forces a full redraw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityData {
    /**
     * Static, so it applies to every instance: when set, tiles whose transform maps to 1 are drawn
     * with transform 3 instead.
     */
    public static boolean mirrorEnabled;
    /**
     * Map column and row held at the ring origin (scrollX, scrollY); -1 until the first draw or
     * after resetBuffer, which forces a full repaint.
     */
    public int camX;
    public int camY;
    /**
     * When true, every drawTiles pass also paints the placed objects into the buffer.
     */
    public boolean overlayEnabled;
    
    //--- Tile Map State ---
    public int scrollX;
    /**
     * With scrollX, the ring-buffer cell (column 0-15, row 0-41) that currently holds map tile
     * camX/camY.
     */
    public int scrollY;
    public Image[] tileImages;
    public short tilesetId;
    public short cols;
    public short rows;
    /**
     * Indexed [row][col]; each cell packs a graphic index and transform bits, decoded in
     * drawTiles.
     */
    public short[][] tiles;

    //--- Entity Placement Data ---
    public short[][] actorData;
    /**
     * Like actorData, one row per placement: type, then x and y in 8-pixel units; the type is
     * matched against a Landmark frameId.
     */
    public short[][] objectData;

    //--- Offscreen Rendering Buffer ---
    public static Image offscreenImage;
    /**
     * Static, so all instances share one buffer; loadRoom always replaces it and resetBuffer may
     * resize it.
     */
    public static Graphics offscreenGraphics;

    //--- Sprite Bank (placed objects/actors) ---
    public Landmark objects[];
    /**
     * Slot i holds the Landmark for actorData[i] (objects likewise for objectData); it stays null
     * when no loaded sprite has that type.
     */
    public Landmark actors[];

    //--- Marker Positions ---
    public int markers[][];

    //--- Tile Flip Transform Table ---
    public static final short[] flipModes = new short[] {
        0, 2, 1, 3
    };

    /**
     * Starts stale so the first draw repaints every visible tile.
     */
    public CityData() {
        camX = -1;
        camY = -1;
        overlayEnabled = false;
    }

    /**
     * Marks the buffer stale. A new one is made only when a buffer already exists with a size
     * other than cols*16 by rows*8 pixels; with no buffer, offscreenImage stays null.
     */
    public final void resetBuffer() {
        camX = -1;
        camY = -1;
        if(offscreenImage != null && (offscreenImage.getWidth() != cols * 16 || offscreenImage.getHeight() != rows * 8)) {
            offscreenImage = null;
            offscreenImage = Image.createImage(cols * 16, rows * 8);
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }

    /**
     * gridX and gridY are camera pixels; dividing by the 16x8 tile size gives tile coordinates,
     * clamped to 0 for negative cameras.
     */
    private void scrollAndDraw(Graphics g, int gridX, int gridY) {
        int startX = -1, endX = -1;
        int startY = -1, endY = -1;
        int newGridX = Math.max(0, gridX / 16);
        int newGridY = Math.max(0, gridY / 8);

        // First call after a reset: rebase the ring at cell 0,0 and fill it.
        if(camX == -1) {
            camX = newGridX;
            camY = newGridY;
            scrollX = scrollY = 0;
            drawTiles(camY, camX, camY + 41, camX + 15);
        }

        // Saved so the redraws below run only for axes whose ring origin moved.
        int oldScrollX = scrollX, oldScrollY = scrollY;

        // Moving right: the origin advances by delta and only the delta columns at the right edge
        // are new. Example: camX 10, scrollX 3, new column 12 gives delta 2 and scrollX 5, and
        // redraws columns 26-27, the last two of the visible 12-27.
        if(newGridX > camX) {
            int delta = newGridX - camX;
            scrollX = (scrollX + delta) % 16;
            camX = newGridX;
            startX = Math.min(cols - 1, camX + 16 - delta);
            endX = Math.min(cols - 1, startX + delta - 1);
        } else if(newGridX < camX) {
            int delta = camX - newGridX;
            scrollX = (scrollX - delta) % 16;
            if(scrollX < 0)
                scrollX = 16 + scrollX;
            camX = newGridX;
            startX = Math.max(0, camX);
            endX = Math.max(0, startX + delta - 1);
        }

        // Same ring logic on rows with a 42-row window; indices are clamped to the map's last row.
        if(newGridY > camY) {
            int delta = newGridY - camY;
            scrollY = (scrollY + delta) % 42;
            camY = newGridY;
            startY = Math.min(rows - 1, camY + 42 - delta);
            endY = Math.min(rows - 1, startY + delta - 1);
        } else if(newGridY < camY) {
            int delta = camY - newGridY;
            scrollY = (scrollY - delta) % 42;
            if(scrollY < 0)
                scrollY = 42 + scrollY;
            camY = newGridY;
            startY = Math.max(0, camY);
            endY = Math.max(0, startY + delta - 1);
        }

        // New rows are drawn across all visible columns and new columns across all visible rows,
        // so a diagonal move covers its corner cells.
        if(oldScrollY != scrollY)
            drawTiles(startY, camX, endY, Math.min(cols - 1, camX + 16 - 1));
        if(oldScrollX != scrollX)
            drawTiles(camY, startX, Math.min(rows - 1, camY + 42 - 1), endX);

        // The sub-tile remainder shifts the image left, e.g. gridX 37 gives tile 2 and offsetX -5.
        // A negative camera shifts it right by the full amount instead, because the tile position
        // was clamped to 0.
        int offsetX = -(gridX % 16);
        int offsetY = -(gridY % 8);
        if(gridX < 0)
            offsetX = -gridX;
        if(gridY < 0)
            offsetY = -gridY;

        // Blit 4 quadrants of the offscreen buffer to the screen.
        // Source region starts at (scrollX*tile, scrollY*tile) and wraps around the four edges.
        int srcX = scrollX * 16;
        int srcY = scrollY * 8;
        // The window is 16 tiles of 16 px = 256 wide and 42 rows of 8 px = 336 tall; rightW and
        // bottomH are the parts before the wrap. Example: scrollX 5 gives srcX 80 and rightW 176,
        // so the second piece is the 80 px starting at x 0.
        int rightW = 256 - srcX;
        int bottomH = 336 - srcY;

        // Quadrant 1: top-left — from (srcX, srcY) spanning right and bottom
        GraphicsUtil.drawImageAt(g, offscreenImage, srcX, srcY, rightW, bottomH, offsetX, offsetY);
        // Quadrant 2: top-right — wraps x to 0
        GraphicsUtil.drawImageAt(g, offscreenImage, 0, srcY, 256 - rightW, bottomH, offsetX + rightW, offsetY);
        // Quadrant 3: bottom-left — wraps y to 0
        GraphicsUtil.drawImageAt(g, offscreenImage, srcX, 0, rightW, 336 - bottomH, offsetX, offsetY + bottomH);
        // Quadrant 4: bottom-right — wraps both
        GraphicsUtil.drawImageAt(g, offscreenImage, 0, 0, 256 - rightW, 336 - bottomH,
            offsetX + rightW, offsetY + bottomH);
    }

    /**
     * Arguments are map rows and columns. Each one is placed in the ring by its distance from
     * camX/camY plus scrollX/scrollY, wrapped into 0-15 and 0-41. Indices past the map end the
     * loop for that row or column early.
     */
    private void drawTiles(int startRow, int startCol, int endRow, int endCol) {
        int ringCol = 0, ringRow = 0, tileIndex = 0;
        short tile;
        for(int mapRow = startRow; mapRow <= endRow; mapRow++) {
            if((ringRow = (scrollY + (mapRow - camY)) % 42) < 0)
                ringRow = 42 + ringRow;
            if(mapRow >= tiles.length)
                break;

            for(int mapCol = startCol; mapCol <= endCol; mapCol++) {
                if((ringCol = (scrollX + (mapCol - camX)) % 16) < 0)
                    ringCol = 16 + ringCol;
                if(mapCol >= tiles[mapRow].length)
                    break;

                // Bits 0-8 of each 16-bit cell select the tile graphic (511 marks
                // an empty, black cell), while bits 12-13 pick a transform from flipModes.
                tile = tiles[mapRow][mapCol];
                tileIndex = tile & 0x1ff;
                // flip is bits 12-13 (0-3). Through flipModes, 1 becomes Sprite.TRANS_MIRROR (2),
                // 2 becomes TRANS_MIRROR_ROT180 (1) and 3 stays TRANS_ROT180; with mirrorEnabled
                // set, the value-2 case draws as TRANS_ROT180.
                int flip = tile >>> 12 & 3;
                if(tileIndex < 511) {
                    // Draw the chosen tile graphic into the world buffer cell at (ringCol, ringRow).
                    if(flip == 0)
                        offscreenGraphics.drawImage(tileImages[tileIndex], ringCol * 16, ringRow * 8,
                            Graphics.LEFT | Graphics.TOP);
                    else
                    if(mirrorEnabled && flipModes[flip] == 1)
                        offscreenGraphics.drawRegion(tileImages[tileIndex], 0, 0, 16, 8, 3, ringCol * 16,
                            ringRow * 8, Graphics.LEFT | Graphics.TOP);
                    else
                        offscreenGraphics.drawRegion(tileImages[tileIndex], 0, 0, 16, 8, flipModes[flip], ringCol * 16,
                            ringRow * 8, Graphics.LEFT | Graphics.TOP);
                } else {
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(ringCol * 16, ringRow * 8, 16, 8);
                }
            }

        }

        // Objects are drawn with a zero camera, that is at their map pixel positions.
        if(overlayEnabled)
            drawObjects(offscreenGraphics, 0, 0);
    }

    /**
     * Per-frame entry point with the camera in pixels; actors go straight onto g after the tiles,
     * so they always appear above them.
     */
    public final void drawBackground(Graphics g, int x, int y) {
        scrollAndDraw(g, x, y);
        drawActors(g, x, y);
    }

    /**
     * Only placements for which collides accepts the camera and position are drawn, at position*8
     * minus the camera.
     */
    private void drawObjects(Graphics g, int camGridX, int camGridY) {
        for(int i = 0; i < objects.length; i++)
            if(objects[i] != null && objects[i].collides(camGridX, camGridY, objectData[i][1], objectData[i][2]))
                objects[i].draw(g, objectData[i][1] * 8 - camGridX, objectData[i][2] * 8 - camGridY);

    }

    /**
     * Public copy of drawObjects for callers outside this class.
     */
    public final void drawForeground(Graphics g, int camGridX, int camGridY) {
        for(int i = 0; i < objects.length; i++)
            if(objects[i] != null && objects[i].collides(camGridX, camGridY, objectData[i][1], objectData[i][2]))
                objects[i].draw(g, objectData[i][1] * 8 - camGridX, objectData[i][2] * 8 - camGridY);

    }

    /**
     * x and y passed in are camera pixels; actors are culled and placed the same way as objects.
     */
    private void drawActors(Graphics g, int camGridX, int camGridY) {
        for(int i = 0; i < actors.length; i++)
            if(actors[i] != null && actors[i].collides(camGridX, camGridY, actorData[i][1], actorData[i][2]))
                actors[i].draw(g, actorData[i][1] * 8 - camGridX, actorData[i][2] * 8 - camGridY);

    }

    /**
     * Reads a sprite bank: a short image-bank variant, a short sprite count, then one Landmark
     * record per sprite. All sprites share one ImageCache loaded from path + variant + ".bs". Each
     * still-empty slot gets the sprite whose frameId equals the placement type. If several match,
     * the last one wins. Slots filled by an earlier bank are kept, so banks can be loaded in turn.
     * Exceptions are printed and swallowed, leaving unmatched slots null.
     */
    private void loadSprites(String path, String file) {
        try {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path + file));
            short variant = dis.readShort();
            short numSprites = dis.readShort();
            ImageCache imageCache = new ImageCache();
            imageCache.variant = variant;
            imageCache.load(path + imageCache.variant + ".bs");
            Landmark sprites[] = new Landmark[numSprites];
            for(int i = 0; i < numSprites; i++) {
                sprites[i] = new Landmark(imageCache);
                sprites[i].read(dis);
            }

            for(int i = 0; i < objectData.length; i++) {
                if(objects[i] != null)
                    continue;
                for(int j = 0; j < sprites.length; j++)
                    if(objectData[i][0] == sprites[j].frameId)
                        objects[i] = sprites[j];

            }

            for(int i = 0; i < actorData.length; i++) {
                if(actors[i] != null)
                    continue;
                for(int j = 0; j < sprites.length; j++)
                    if(actorData[i][0] == sprites[j].frameId)
                        actors[i] = sprites[j];

            }
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads /room/<id>.scn in order: a one-byte name length and that many chars, a skipped short,
     * the tileset id, cols and rows. Then come rows*cols tile words, actor and object triples, and
     * a one-byte count of sprite-bank ids. A failure is printed and leaves the fields partly
     * filled.
     */
    public final void loadRoom(int id) {
        try {
            String path = "/room/";
            String file = id + ".scn";
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(path + file));
            int nameLength = dis.read();
            StringBuffer name = new StringBuffer(nameLength);
            for(int i = 0; i < nameLength; i++)
                name.append(dis.readChar());

            // The name is read only to move past it.
            name.toString();
            dis.readShort();
            tilesetId = dis.readShort();
            Image tileset = Image.createImage(path + tilesetId + ".ts");
            // The tileset is one strip of 16x8 tiles, so a 320-pixel-wide image yields graphics
            // 0-19.
            tileImages = new Image[tileset.getWidth() / 16];
            for(int i = 0; i < tileImages.length; i++)
                tileImages[i] = Image.createImage(tileset, i * 16, 0, 16, 8, 0);

            cols = dis.readShort();
            rows = dis.readShort();
            tiles = new short[rows][cols];
            for(int y = 0; y < rows; y++) {
                for(int x = 0; x < cols; x++)
                    tiles[y][x] = (short) dis.readUnsignedShort();

            }

            short numActors = dis.readShort();
            actorData = new short[numActors][3];
            for(int i = 0; i < numActors; i++) {
                for(int j = 0; j < 3; j++)
                    actorData[i][j] = dis.readShort();

            }

            int numMarkers = 0;
            short numObjs = dis.readShort();
            objectData = new short[numObjs][3];
            for(int i = 0; i < numObjs; i++) {
                objectData[i][0] = dis.readShort();
                if(objectData[i][0] == 15)
                    numMarkers++;
                for(int j = 1; j < 3; j++)
                    objectData[i][j] = dis.readShort();

            }

            // Type-15 entries become markers and are then removed from objectData. Example: types
            // 3,15,7,15 leave two markers and objectData with types 3 and 7.
            if(numMarkers > 0) {
                markers = new int[numMarkers][2];
                for(int i = 0, markerIndex = 0; i < objectData.length; i++)
                    if(objectData[i][0] == 15) {
                        markers[markerIndex][0] = objectData[i][1];
                        markers[markerIndex][1] = objectData[i][2];
                        markerIndex++;
                    }

            }
            short allObjects[][] = objectData;
            // Rebuilt without markers, reusing the same row arrays.
            objectData = new short[allObjects.length - numMarkers][3];
            for(int i = 0, keptIndex = 0; i < allObjects.length; i++)
                if(allObjects[i][0] != 15) {
                    objectData[keptIndex] = allObjects[i];
                    keptIndex++;
                }
            objects = new Landmark[objectData.length];
            actors = new Landmark[actorData.length];

            short bankCount = (short) dis.read();
            for(int i = 0; i < bankCount; i++) {
                short bankId = dis.readShort();
                // Bank id 15 is skipped; every other id loads /room/<id>.bu.
                if(bankId != 15)
                    loadSprites(path, bankId + ".bu");
            }

            // Made last, sized to the whole map (cols*16 by rows*8 pixels), replacing any previous
            // shared buffer.
            offscreenImage = Image.createImage(cols * 16, rows * 8);
            offscreenGraphics = offscreenImage.getGraphics();
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
