/*
 * Loads a tile layer from a /level_0N.lyr resource and draws a window of it from a tile sheet
 * image. A TileMap built with sharedMap reuses that map's sheet and tile arrays, so only the first
 * map for a level reads the file. paintViewport splits scrollX into a whole-tile column and a
 * pixel remainder and passes them to drawLayer, which draws viewCols+1 by viewRows tiles through
 * drawTile. After loading, tileFlags receive per-column values chosen by levelId.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    byte[] tileData;
    byte[] tileFlags;
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    int rowStride;
    private int scrollX;
    private int stripScroll;
    int tileSize;
    int tileSheetCols;
    int tileSheetRows;
    Image tileSheet;
    int pixelOffsetX;
    int pixelOffsetY;
    Image[] sheets;
    int levelId;
    int viewCols;
    int viewRows;
    int startRow;

    public TileMap(int cols, int rows, int startRow, int mapId, int tileW, int tileH, int reserved, TileMap sharedMap, Image[] sheets) {
        pixelOffsetX = 0;
        pixelOffsetY = 0;
        levelId = mapId;
        this.sheets = sheets;
        // viewCols ends up one more than the cols passed in, and drawLayer draws one further
        // column on top.
        cols++;
        tileSheet = null;
        System.gc();
        viewCols = cols;
        viewRows = rows;
        this.startRow = startRow;
        tileWidth = tileW;
        tileHeight = tileH;
        if (sharedMap == null) {
            try {
                int tileSet = mapId;
                // mapId 9 reuses tile set 6; sheet image ids start at 16.
                if (mapId == 9) tileSet = 6;
                tileSheet = MainCanvas.instance.getImage((byte) (16 + tileSet));
            } catch (Exception e) {
                System.out.println(new StringBuffer("Scroll Exception: File not found /gfx/tile_0").append(mapId).append(".png"));
            }
        } else {
            tileSheet = sharedMap.tileSheet;
        }
        // Sheet size in tiles, derived from the tileW and tileH given by the caller.
        tileSheetCols = tileSheet.getWidth() / tileW;
        tileSheetRows = tileSheet.getHeight() / tileH;
        if (sharedMap == null) {
            loadLevel(new StringBuffer("/level_0").append(mapId).append(".lyr").toString());
        } else {
            tileData = sharedMap.tileData;
            mapWidth = sharedMap.mapWidth;
            mapHeight = sharedMap.mapHeight;
            rowStride = sharedMap.rowStride;
            tileFlags = sharedMap.tileFlags;
        }
    }

    /**
     * Tiles are fixed at 24 px: the clip covers the destination cell and the sheet is offset so
     * the wanted source cell falls inside it.
     */
    void drawTile(Graphics g, int col, int row, int tileId, int scrollOffset) {
        int dx = col * 24;
        int dy = row * 24;
        g.setClip(dx + scrollOffset, dy, 24, 24);
        int srcX = 0;
        int srcY = 0;
        switch (GameCanvas.stage) {
            // Stages 1, 3 and 4 read a sheet 5 tiles wide, stage 2 one 4 tiles wide; tile 7 in
            // stage 1 is column 2, row 1, so srcX = dx - 48 and srcY = dy - 24. Other stages leave
            // both at 0.
            case 1:
                srcX = dx - 24 * (tileId % 5);
                srcY = dy - 24 * (tileId / 5);
                break;
            case 2:
                srcX = dx - 24 * (tileId % 4);
                srcY = dy - 24 * (tileId / 4);
                break;
            case 3:
                srcX = dx - 24 * (tileId % 5);
                srcY = dy - 24 * (tileId / 5);
                break;
            case 4:
                srcX = dx - 24 * (tileId % 5);
                srcY = dy - 24 * (tileId / 5);
                break;
        }
        g.drawImage(tileSheet, srcX + scrollOffset, srcY, 0);
    }

    void drawLayer(Graphics g, int scrollOffset, int tileCol) {
        for (int col = 0; col < viewCols + 1; ++col) {
            for (int row = 0; row < viewRows; ++row) {
                // Row-major index: tileCol selects the scrolled column and startRow the first map
                // row shown.
                int index = tileCol + col + (row + startRow) * rowStride;
                drawTile(g, col, row, tileData[index], scrollOffset);
            }
        }
    }

    public void scrollByX(int dx) {
        scrollX += dx;
    }


    public void scrollStrip(int dx) {
        stripScroll += dx;
    }

    /**
     * scrollX 50 gives tile column 2 and a 2 px remainder, so every tile is drawn 2 px further
     * left; for negative scrollX the remainder stays 0.
     */
    public void paintViewport(Graphics g, int offsetX, int offsetY) {
        g.setClip(offsetX, offsetY, 128, 128);
        int pixelOffset = 0;
        if (scrollX != 0) {
            if (scrollX > (scrollX / 24) * 24) pixelOffset = scrollX - (scrollX / 24) * 24;
        }
        drawLayer(g, -pixelOffset, scrollX / 24);
    }
    /**
     * Maps a signed byte to 0..255, so -1 becomes 255.
     */
    int toUnsigned(byte b) {
        int n = b;
        if (b < 0) {
            n += 256;
        }
        return n;
    }

    void loadLevel(String filename) {
        visibleCols = viewCols;
        scrollX = 0;
        stripScroll = 0;
        tileData = null;
        tileFlags = null;
        System.gc();
        byte[] header = new byte[8];
        // readFully, because one read may return fewer bytes than asked for.
        DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(filename));
        try {
            // header: big-endian 16-bit width and height
            resourceAsStream.readFully(header, 0, 4);
            // Bytes 0x00 0x40 give a width of 64.
            mapWidth = toUnsigned(header[1]) + (toUnsigned(header[0]) << 8);
            mapHeight = toUnsigned(header[3]) + (toUnsigned(header[2]) << 8);
            rowStride = mapWidth;
            tileData = new byte[mapWidth * mapHeight];
            tileFlags = new byte[mapWidth];
            // Tile bytes follow row by row, mapWidth per row, which is why rowStride equals
            // mapWidth.
            resourceAsStream.readFully(tileData, 0, mapWidth * mapHeight);
            // Two more bytes are read into header and not used.
            resourceAsStream.read(header, 0, 2);
            // tileFlags holds one value per map column; levels 2 to 4 set the same columns, other
            // level ids leave all zero.
            for (int i = 0; i < mapWidth; ++i) tileFlags[i] = 0;
            switch (levelId) {
                case 1:
                    tileFlags[16] = 3;
                    tileFlags[21] = 51;
                    tileFlags[24] = 3;
                    tileFlags[34] = 3;
                    tileFlags[38] = 51;
                    tileFlags[39] = 51;
                    tileFlags[40] = 3;
                    break;
                case 2:
                    tileFlags[12] = 3;
                    tileFlags[14] = 3;
                    tileFlags[17] = 68;
                    tileFlags[27] = 51;
                    tileFlags[38] = 68;
                    tileFlags[43] = 4;
                    tileFlags[46] = 100;
                    break;
                case 3:
                    tileFlags[12] = 3;
                    tileFlags[14] = 3;
                    tileFlags[17] = 68;
                    tileFlags[27] = 51;
                    tileFlags[38] = 68;
                    tileFlags[43] = 4;
                    tileFlags[46] = 100;
                    break;
                case 4:
                    tileFlags[12] = 3;
                    tileFlags[14] = 3;
                    tileFlags[17] = 68;
                    tileFlags[27] = 51;
                    tileFlags[38] = 68;
                    tileFlags[43] = 4;
                    tileFlags[46] = 100;
                    break;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("ERROR: chargement Level Exception: ").append(ex).toString());
        }
        try { resourceAsStream.close(); } catch (Exception ex) { }
        header = null;
        System.gc();
    }

    /**
     * Walks viewCols tiles along one row starting at column stripScroll/tileWidth, advancing offsetX
     * by tileWidth per tile.
     */
    public void drawStrip(Graphics g, int offsetX, int offsetY, int columnStart) {
        int tileX = stripScroll / tileWidth;
        int pixelOffset = stripScroll % tileWidth;
        // columnStart acts as a row number here; indexes past the end of tileData step back one
        // whole row.
        int index = tileX + columnStart * rowStride;
        while (index >= mapHeight * mapWidth) {
            index -= mapWidth;
        }
        for (int i = 0; i < viewCols; ++i) {
            if (++index == mapHeight * mapWidth) {
                index -= mapWidth;
            }
            offsetX += tileWidth;
        }
    }

    /**
     * Set to viewCols each time a level is loaded.
     */
    int visibleCols;

}
