/*
 * Drives the running game through Phone and checks how actors behave in level 2's first cell,
 * reading and writing the game's fields by reflection. Every test starts the game with the same
 * Phone.play arguments, then places the player, presses keys and sleeps long enough for the effect
 * to play out before asserting. The helpers find actors by id and reach their private fields, and
 * castAt is the shared setup for each test that casts at a unit.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * Level 2's first cell: the player knows spells 0, 11, 18 and 19; unit 121 takes spell 0, units
 * 122 and 123 the aim (3 hits; 100 hits while it drifts away), unit 124 the carry, pickup 126 is
 * two of item 8, and follower 130 follows the player.
 */
class ActorTest {
    /**
     * Key code 42 is the '*' character, the code MIDP gives the star key.
     */
    private static final int STAR = 42;

    /**
     * Scans only the first spriteCount slots; the tests take a null result to mean the actor is
     * gone.
     */
    private static Object actor(int id) throws Exception {
        Object[] actors = (Object[]) Phone.game("actors");
        for (int i = 0; i < Phone.gameInt("spriteCount"); i++) {
            if (get(actors[i], "id") == id) {
                return actors[i];
            }
        }
        return null;
    }

    private static int get(Object actor, String name) throws Exception {
        // getDeclaredField looks only in the actor's own class, and getInt accepts int fields as
        // well as narrower integer fields, widening them.
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(actor);
    }

    private static Object field(Object actor, String name) throws Exception {
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(actor);
    }

    private static void set(Object actor, String name, Object value) throws Exception {
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(actor, value);
    }

    /** Stands just below a target, facing it, and casts at it. */
    private static void castAt(Object target) throws Exception {
        // Standing 55 px below the target puts it in front of the player once it faces up; the
        // assertion fails here, before FIRE, if the target was not picked.
        Phone.putPlayer(get(target, "x"), get(target, "y") + 55);
        Phone.hold(Phone.UP, 100);
        assertEquals(target, Phone.game("targetUnit"), "the target in front of the player");
        Phone.press(Phone.FIRE);
    }

    @Test
    void aCastSpellHitsItsTargetAndTheSummaryCountsIt() throws Exception {
        Phone.play(3, 317, 319, 322);
        Object unit = actor(121);
        castAt(unit);
        // 1500 ms lets the spell arrive and the unit's script run, so both counters reach 1 and
        // the unit reaches state 5.
        Thread.sleep(1500);
        assertEquals(1, Phone.gameInt("actionCounter"), "one shot");
        assertEquals(1, Phone.gameInt("buildMode"), "one hit");
        assertEquals(5, get(unit, "state"), "its script knocked the unit over");
    }

    @Test
    void aPickupIsPulledInAndRaisesItsItemCount() throws Exception {
        Phone.play(3, 317, 319, 322);
        castAt(actor(126));
        Thread.sleep(2500);
        // Pickup 126 holds two of item 8, so the count goes from 0 to 2 and the actor leaves the
        // table.
        assertEquals(2, ((byte[]) Phone.game("itemCounts"))[8]);
        assertNull(actor(126), "in the player's hand");
    }

    @Test
    void theAimSucceedsOnACloseUnitAndFailsOnOneThatDriftsAway() throws Exception {
        Phone.play(3, 317, 319, 322);
        castAt(actor(122));
        Thread.sleep(2500);
        // Unit 122 stays close, so its 3 hits complete; unit 123 drifts away and would need 100,
        // so after 6000 ms it is back in state 0.
        assertEquals(5, get(actor(122), "state"), "held for its 3 hits");
        assertNull(Phone.game("targetUnit"), "and gone");
        Object far = actor(123);
        castAt(far);
        Thread.sleep(6000);
        assertEquals(0, get(far, "state"), "the aim slipped off it");
        assertEquals(0, Phone.gameInt("flags2") & 1, "the aim is over");
        assertEquals(0, Phone.playerInt("state"));
    }

    @Test
    void aFollowerFollowsThePlayerIntoTheNextCellAndNeverBlocksIt() throws Exception {
        Phone.play(3, 317, 319, 322);
        Thread.sleep(1000);
        int y = Phone.playerInt("y");
        Phone.hold(Phone.DOWN, 300);
        // Holding DOWN carries the player onto the spot where follower 130 stands, showing that
        // the follower does not block.
        assertTrue(Phone.playerInt("y") > y, "walks on where its follower stands");
        Phone.putPlayer(280, 90);
        Phone.hold(Phone.UP, 400);
        // Holding UP from (280, 90) leads out of the cell; waitForState returns the state reached
        // within 5000 ms, expected to be 13, after which the cell index is 1.
        assertEquals(13, Phone.waitForState(13, 5000));
        assertEquals(1, Phone.gameInt("currentCellIndex"));
        Thread.sleep(500);
        Object follower = actor(130);
        assertNotNull(follower, "came along");
        int dx = get(follower, "x") - Phone.playerInt("x");
        int dy = get(follower, "y") - Phone.playerInt("y");
        // Comparing squared distance with 40 squared avoids a square root: dx 30 and dy 20 give
        // 1300, which is within 1600.
        assertTrue(dx * dx + dy * dy <= 40 * 40, "close to the player");
        y = Phone.playerInt("y");
        Phone.hold(Phone.DOWN, 300);
        assertTrue(Phone.playerInt("y") > y, "and walks on from where both came in");
    }

    @Test
    void theCarryEndsWhenLetGoAndAtItsLimit() throws Exception {
        Phone.play(3, 317, 319, 322);
        Object unit = actor(124);
        castAt(unit);
        Phone.hold(Phone.RIGHT, 150);
        Phone.press(Phone.FIRE);
        Thread.sleep(1000);
        assertEquals(0, Phone.playerInt("state"), "let go");
        assertEquals(0, get(unit, "state"), "it landed");
        int x = get(unit, "x");
        // Holding RIGHT for 150 ms and then pressing FIRE drops unit 124 strictly between 420 and
        // 436.
        assertTrue(x > 420 && x < 436, "a little to the right");
        castAt(unit);
        // Holding LEFT for 1500 ms outlasts the carry, which stops after exactly 16 px.
        Phone.hold(Phone.LEFT, 1500);
        Thread.sleep(1000);
        assertEquals(0, Phone.playerInt("state"), "the carry's limit ended it");
        assertEquals(0, get(unit, "state"));
        assertEquals(x - 16, get(unit, "x"), "16 px to the left");
    }

    @Test
    void anAimEndsWhenItsUnitIsRemovedAndAPickupThatGrantsNothingStays() throws Exception {
        Phone.play(3, 317, 319, 322);
        Object unit = actor(123);
        castAt(unit);
        Thread.sleep(500);
        assertEquals(1, Phone.gameInt("flags2") & 1, "aiming");
        // Removing the aimed unit in the middle of the aim must clear bit 0 of flags2 and return
        // the player to state 0.
        Phone.call("removeEntity", unit);
        Thread.sleep(500);
        assertEquals(0, Phone.gameInt("flags2") & 1, "the aim is over");
        assertEquals(0, Phone.playerInt("state"));
        // A pickup of no item: its attributes[0] is negative.
        ((int[]) field(actor(126), "attributes"))[0] = -1;
        // With attributes[0] at -1 the pickup is pulled in but grants nothing, so item 8 stays at
        // 0 and actor 126 remains.
        castAt(actor(126));
        Thread.sleep(2500);
        assertEquals(0, Phone.playerInt("state"), "pulled in");
        assertEquals(0, ((byte[]) Phone.game("itemCounts"))[8]);
        assertNotNull(actor(126), "and left where it is");
    }

    @Test
    void aRemovedActorIsLetGoByTheOneMovedIntoItsPlaceAndAFullTableTakesNoDecoy() throws Exception {
        Phone.play(3, 317, 319, 322);
        Object[] actors = (Object[]) Phone.game("actors");
        Object last = actors[Phone.gameInt("spriteCount") - 1];
        set(last, "parent", actor(121));
        // Removing 121 moves the last actor into its slot, and that actor's parent, which points
        // at the removed one, must be cleared.
        Phone.call("removeEntity", actor(121));
        assertNull(field(last, "parent"));
        // The table's 400 places filled with the hidden route light.
        for (int i = Phone.gameInt("spriteCount"); i < 400; i++) {
            // Every free slot up to 400 gets cursorSprite, filling the table, so spawnItem must
            // leave the count at 400.
            actors[i] = Phone.game("cursorSprite");
        }
        Phone.setGame("spriteCount", 400);
        Phone.call("spawnItem");
        assertEquals(400, Phone.gameInt("spriteCount"));
    }

    @Test
    void sixFollowersAllFollowThePlayerThroughTheDoor() throws Exception {
        Phone.play(3, 317, 319, 322);
        Object player = Phone.game("player");
        for (int i = 0; i < 5; i++) {
            // Five new type-9 actors with behavior 1 and the player as parent, together with
            // follower 130, make the six counted after the door.
            Object follower = Phone.call("createActor", 9);
            Phone.call("addEntity", follower);
            set(follower, "behavior", 1);
            set(follower, "parent", player);
        }
        Phone.putPlayer(280, 90);
        Phone.hold(Phone.UP, 400);
        assertEquals(13, Phone.waitForState(13, 5000));
        assertEquals(1, Phone.gameInt("currentCellIndex"));
        int followers = 0;
        Object[] actors = (Object[]) Phone.game("actors");
        for (int i = 0; i < Phone.gameInt("spriteCount"); i++) {
            followers += get(actors[i], "type") == 9 && field(actors[i], "parent") == player ? 1 : 0;
        }
        assertEquals(6, followers);
    }

    @Test
    void theContextButtonChangesThePlayMode() throws Exception {
        Phone.play(3, 317, 319, 322);
        // The first press sets gameMode to 4 while the change plays, then 3 with player flag 0x400
        // set; a second press brings it back to 0.
        Phone.press(STAR);
        assertEquals(4, Phone.gameInt("gameMode"), "the change begins");
        Thread.sleep(1000);
        assertEquals(3, Phone.gameInt("gameMode"), "flying");
        assertTrue((Phone.playerInt("flags") & 0x400) != 0);
        Phone.press(STAR);
        Thread.sleep(1000);
        assertEquals(0, Phone.gameInt("gameMode"), "and down again");
    }
}
