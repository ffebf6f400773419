package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The tile map of a chapter: one world grid of tiles per theme, read from /res/m.bin, whose maps
// are rectangles of that grid. Tiles are frames of a SpriteSheet2 resource; tile value 1 blocks.
public class Stage {
    public int tileWidth;
    public int tileHeight;
    public int currentMapIndex;
    public int viewX, viewY;
    private int columns, rows;
    private byte[] tiles;
    // x, y, width and height of each map, in tiles.
    private short[][] maps;
    private SpriteSheet2 sheet;
    private Image buffer;
    private boolean redraw;
    private int drawnX, drawnY;

    public Stage(int width, int height) {
        buffer = Image.createImage(width, height);
    }

    // Entry layout: sheet id, tile width, tile height (bytes), columns, rows (shorts), the tiles
    // row by row (bytes), the map count (byte) and four shorts a map.
    public void setTheme(int theme) {
        try {
            DataInputStream in = GameMIDlet.openEntryStream("/res/m.bin", theme);
            sheet = SpriteSheet2.load(GameMIDlet.readByte(in), false);
            tileWidth = GameMIDlet.readByte(in);
            tileHeight = GameMIDlet.readByte(in);
            columns = GameMIDlet.readShort(in);
            rows = GameMIDlet.readShort(in);
            tiles = new byte[columns * rows];
            in.readFully(tiles);
            maps = new short[GameMIDlet.readByte(in)][4];
            for (int i = 0; i < maps.length; i++) {
                for (int j = 0; j < 4; j++) {
                    maps[i][j] = GameMIDlet.readShort(in);
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("stage " + theme + " error " + e);
        }
        setMap(0);
    }

    public void setMap(int index) {
        currentMapIndex = index;
    }

    public int tileWidth() {
        return tileWidth;
    }

    public int tileHeight() {
        return tileHeight;
    }

    // The number of maps; the last two are the battle backdrops.
    public int mapCount() {
        return maps.length;
    }

    public int worldWidth() {
        return columns * tileWidth;
    }

    public int worldHeight() {
        return rows * tileHeight;
    }

    public int viewMinX() {
        return maps[currentMapIndex][0] * tileWidth;
    }

    public int viewMinY() {
        return maps[currentMapIndex][1] * tileHeight;
    }

    public int viewMaxX() {
        return (maps[currentMapIndex][0] + maps[currentMapIndex][2]) * tileWidth;
    }

    public int viewMaxY() {
        return (maps[currentMapIndex][1] + maps[currentMapIndex][3]) * tileHeight;
    }

    // Outside the world counts as blocking.
    public int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= worldWidth() || y >= worldHeight()) {
            return 1;
        }
        return tiles[y / tileHeight * columns + x / tileWidth];
    }

    public void scrollTo(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public void resetTiles() {
        redraw = true;
    }

    // The tiles under the view are drawn into a buffer again only when the view has moved or
    // resetTiles was called.
    public void paint(Graphics g) {
        if (redraw || drawnX != viewX || drawnY != viewY) {
            Graphics bg = buffer.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            for (int y = viewY - viewY % tileHeight; y < viewY + buffer.getHeight(); y += tileHeight) {
                for (int x = viewX - viewX % tileWidth; x < viewX + buffer.getWidth(); x += tileWidth) {
                    if (x >= 0 && y >= 0 && x < worldWidth() && y < worldHeight()) {
                        sheet.draw(bg, x - viewX, y - viewY, tileAt(x, y), 0, 0);
                    }
                }
            }
            drawnX = viewX;
            drawnY = viewY;
            redraw = false;
        }
        g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        tiles = null;
        maps = null;
        sheet = null;
    }
}
