/*
 * Drives the running game through the Phone helper by starting play, placing the player and
 * holding keys, then checks the outcome by reading game and player fields by name. The tests cover
 * a new game with and without a saved one, level select, walls and a pillar stopping the walk, the
 * camera's limit, and the ring-buffered map image. bufferTile maps a map tile to its place in that
 * buffer image and samples one pixel, which the scroll test compares with the WALL and FLOOR
 * colours.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class PlayTest {
    /**
     * Opaque ARGB colours as getRGB returns them, sampled at a wall tile and at a floor tile of
     * the buffer image.
     */
    private static final int WALL = 0xFF5A5A5A;
    private static final int FLOOR = 0xFF1E461E;

    @Test
    void newGameLeadsThroughTheIntroIntoPlay() throws Exception {
        Phone.play(0, 317, 274);
        assertEquals(0, Phone.gameInt("currentLevel"));
        assertEquals(0, Phone.gameInt("compatVersion"), "story mode");
        assertEquals(280, Phone.playerInt("x"), "the player stands where the cell's record puts it");
        assertEquals(600, Phone.playerInt("y"));
        assertTrue((Phone.gameInt("flags2") & 4) != 0, "the HUD is shown");
        int y = Phone.playerInt("y");
        Phone.hold(Phone.UP, 500);
        assertTrue(Phone.playerInt("y") < y, "the up arrow walks the player up");
    }

    @Test
    void newGameOverASavedGameAsksFirst() throws Exception {
        Phone.toMainMenu(false, 0, 0, 0);
        Phone.select(317);
        Phone.select(274);
        assertEquals(8, Phone.gameInt("screenState"), "overwrite the saved game?");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, Phone.waitForState(7, 1000), "no keeps it");
        Phone.select(274);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(10, Phone.waitForState(10, 3000), "yes starts the first level");
        assertEquals(0, Phone.gameInt("currentLevel"));
    }

    @Test
    void levelSelectPlaysTheChosenLevel() throws Exception {
        Phone.play(7, 317, 319, 323);
        assertEquals(2, Phone.gameInt("currentLevel"));
        assertEquals(1, Phone.gameInt("compatVersion"), "level-select mode");
    }

    @Test
    void wallsAndSolidActorsStopTheWalk() throws Exception {
        Phone.play(0, 317, 274);
        Phone.putPlayer(100, 200);
        Phone.hold(Phone.LEFT, 1500);
        assertEquals(44, Phone.playerInt("x"), "the wall's collision cells stop the player's 8 px box");
        // The pillar's picture covers x 105..135, y 270..300.
        Phone.putPlayer(120, 400);
        Phone.hold(Phone.UP, 1500);
        // Walking up from y 400, the player halts at 304, four pixels below the pillar's bottom
        // edge at 300.
        assertEquals(304, Phone.playerInt("y"), "the pillar stops the player");
    }

    @Test
    void theCameraKeepsOutOfTheExclusionRectangle() throws Exception {
        Phone.play(0, 317, 274);
        Phone.putPlayer(500, 600);
        Phone.hold(Phone.RIGHT, 1500);
        // The extra second lets the camera finish easing after the key is let go, so cameraX is
        // read at rest.
        Thread.sleep(1000);
        // The map allows origins up to 200, but a view right of 160 would show the wall's top.
        int cameraX = Phone.gameInt("cameraX");
        assertTrue(cameraX > 150 && cameraX <= 160, "the view eases up to 160 and stops: " + cameraX);
    }

    @Test
    void theMapBufferIsDrawnAsTheViewScrolls() throws Exception {
        Phone.play(0, 317, 274);
        assertEquals(100, Phone.gameInt("cameraX"), "the first view starts right of the left wall");
        Phone.putPlayer(60, 600);
        // The short hold from x 60 and the 1.5 s wait let the camera ease from 100 to 0, so the
        // strip for column 0 must by then be in the buffer.
        Phone.hold(Phone.LEFT, 300);
        Thread.sleep(1500);
        assertEquals(0, Phone.gameInt("cameraX"));
        assertEquals(WALL, bufferTile(0, 10), "the strip scrolled into view holds the wall");
        assertEquals(FLOOR, bufferTile(1, 10));
    }

    /** The colour at the middle of map tile (col, row) in the ring buffer that holds the view. */
    private static int bufferTile(int col, int row) throws Exception {
        int cols = Phone.gameInt("tileCols");
        int rows = Phone.gameInt("tileRows");
        // Tile positions wrap into the ring buffer: the offset is reduced mod cols, and cols is
        // added before the second % because Java's % keeps a negative dividend's sign; with cols 7
        // and an offset of -2, -2 % 7 is -2, then (-2 + 7) % 7 gives 5.
        int x = ((Phone.gameInt("mapWidthCache") + col - Phone.gameInt("mapLeftCache")) % cols + cols) % cols;
        int y = ((Phone.gameInt("mapHeightCache") + row - Phone.gameInt("mapTopCache")) % rows + rows) % rows;
        Object buffer = Phone.game("activeMenu");
        Object holder = buffer.getClass().getField("image").get(buffer);
        Image image = (Image) holder.getClass().getField("image").get(holder);
        int[] pixel = new int[1];
        // Tiles are 40 px square, so adding 20 reads each tile's middle pixel; buffer tile (1, 10)
        // is read at (60, 420).
        image.getRGB(pixel, 0, 1, x * 40 + 20, y * 40 + 20, 1, 1);
        return pixel[0];
    }
}
