/*
 * Exercises the game through a Phone test helper that starts the canvas, reads and writes its
 * fields by name, calls its methods and steps frames. The cases cover menu navigation, the
 * high-score table and its record-store copy, the defaults set by each DisplayObject constructor,
 * the GameData vector helpers, grid recentring, collisions and scoring, leaving the level area,
 * the trial countdown and the pause keys. Several cases write static state in GameData or
 * LevelMap, such as scoreTable, nextDroneModel and playerVehicle, before the code that reads it
 * runs, so the order of those lines matters.
 */
package zallanor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules and branches the jobs rest on, related cases grouped, and the faults mended in them.
 */
public class RulesTest {

    /**
     * One map row of five equal tile bytes; GROUND is a map of just that row.
     */
    private static final byte[] G = {23, 23, 23, 23, 23};
    private static final byte[][] GROUND = {G};
    /** Plain ground with one house left to destroy, four rows beyond the first grid. */
    private static final byte[][] WORK = {{6, 23, 23, 23, 23}, G, G, G, G};

    /**
     * Counts the elements whose objectType equals type, giving 0 for an empty list; every element
     * is cast to DisplayObject, so any other element type throws ClassCastException.
     */
    private static int count(Vector list, int type) {
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            if (((DisplayObject) list.elementAt(i)).objectType == type) {
                n++;
            }
        }
        return n;
    }

    /** An object of the given type placed exactly at a point, into one of the canvas's lists. */
    private static DisplayObject put(Phone p, String list, int type, Vector3 at) {
        // The constructor may move the object, for example raising an H.Q. built at y 200 to y
        // 800, so position.set puts it back exactly on the requested point.
        DisplayObject o = new DisplayObject(at, (byte) type);
        o.position.set(at);
        p.list(list).addElement(o);
        return o;
    }

    /**
     * insertHighScore takes its input from these two canvas fields, so both are set before the
     * call.
     */
    private static void insert(Phone p, int score, int checkpoints) {
        p.set("score", Integer.valueOf(score));
        p.set("checkpointsTaken", Integer.valueOf(checkpoints));
        p.call("insertHighScore");
    }

    @Test
    public void textMenuSkipsEmptySlotsAndWrapsAtBothEnds() {
        TextMenu menu = new TextMenu();
        // Slot 0 is the title; "!Empty!" and "" both count as empty. From 1, selectNext passes
        // slots 2 and 3 to reach 4, then finds only empty slots after 4 and wraps to 1, never to
        // the title.
        menu.items = new String[] {"T", "A", "!Empty!", "!Empty!", "B", "!Empty!", "", "", "", ""};
        menu.selectNext();
        assertEquals("skips a run of empty slots", 4, menu.selectedIndex);
        menu.selectNext();
        assertEquals("wraps past the last used entry", 1, menu.selectedIndex);
        menu.selectPrevious();
        assertEquals("wraps up to the last used entry, past a trailing empty slot", 4, menu.selectedIndex);
        menu.selectPrevious();
        assertEquals(1, menu.selectedIndex);
        // With every slot used, slot 9 wraps forward to 1 and 1 wraps back to 9.
        menu.items = new String[] {"T", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        menu.selectedIndex = 9;
        menu.selectNext();
        assertEquals("a full list wraps on its last slot", 1, menu.selectedIndex);
        menu.selectPrevious();
        assertEquals(9, menu.selectedIndex);
        // With no entry but the title, both directions leave the index at 1 instead of searching
        // forever.
        menu.items = new String[] {"T", "", "", "", "", "", "", "", "", ""};
        menu.selectedIndex = 1;
        menu.selectPrevious();
        assertEquals("nothing but the title", 1, menu.selectedIndex);
        menu.selectNext();
        assertEquals(1, menu.selectedIndex);
    }

    @Test
    public void insertHighScoreKeepsOrderAndSkipsTheSameResult() {
        Phone p = Phone.start();
        // Trace: 50/1 is stored as {50, 25}, so the checkpoint count is kept times 25. The
        // repeated 30/2 and 30/0 are skipped, while the later 30/2 sits above the earlier 30/0.
        // After 80 and 40 the five rows are full, so 10 is the lowest and is dropped.
        insert(p, 50, 1);
        insert(p, 30, 0);
        insert(p, 30, 2);
        insert(p, 30, 2);
        insert(p, 30, 0);
        insert(p, 80, 0);
        insert(p, 40, 0);
        insert(p, 10, 4);
        assertArrayEquals(new int[][] {{80, 0}, {50, 25}, {40, 0}, {30, 50}, {30, 0}}, GameData.scoreTable);
    }

    @Test
    public void highScoresRoundTripThroughTheRecordStore() throws Exception {
        Phone p = Phone.start();
        // A fresh Phone starts with no record stores at all, so the load below has to create one.
        assertNull("no store yet", RecordStore.listRecordStores());
        p.call("loadHighScores");
        RecordStore store = RecordStore.openRecordStore(Phone.STORE, false);
        assertEquals("an empty store gets the table", 1, store.getNumRecords());
        // Five rows of two ints at four bytes each make 40 bytes.
        assertEquals(40, store.getRecordSize(1));
        store.closeRecordStore();
        assertEquals(Boolean.FALSE, p.get("hintVisible"));
        // Saving then clearing the table and loading again must bring back the same five rows.
        GameData.scoreTable = new int[][] {{90, 75}, {60, 50}, {30, 25}, {20, 0}, {10, 0}};
        p.call("saveHighScores");
        GameData.scoreTable = new int[5][2];
        p.call("loadHighScores");
        assertArrayEquals(new int[][] {{90, 75}, {60, 50}, {30, 25}, {20, 0}, {10, 0}}, GameData.scoreTable);
        store = RecordStore.openRecordStore(Phone.STORE, false);
        // A second save overwrites record 1 rather than adding another record.
        assertEquals("saved over record 1", 1, store.getNumRecords());
        // A 4-byte record holding the int 7: loading reads that first value, shows the no-scores
        // hint, then rewrites the record at full size.
        store.setRecord(1, new byte[] {0, 0, 0, 7}, 0, 4);
        store.closeRecordStore();
        p.call("loadHighScores");
        assertEquals("No Saved High Scores...", p.get("hintText"));
        assertEquals(7, GameData.scoreTable[0][0]);
        store = RecordStore.openRecordStore(Phone.STORE, false);
        assertEquals("a short record is replaced", 40, store.getRecordSize(1));
        store.closeRecordStore();
    }

    @Test
    public void configureSetsTheDefaultsTheGameReads() {
        Vector3 at = new Vector3(100, 200, 300);
        // Object type 0 gets the player defaults; position is a copy of the given vector, not the
        // same object.
        DisplayObject player = new DisplayObject(at, (byte) 0);
        assertEquals(0, player.modelId);
        assertEquals(1, player.vehicle);
        assertEquals(2, player.flightState);
        assertTrue(player.castsShadow && player.shadowTurns);
        assertEquals(100, player.shadowSize.x);
        assertEquals(0, player.shadowSize.y);
        assertEquals(100, player.maxDamage);
        assertNotSame(at, player.position);
        assertEquals(300, player.startPosition.z, 0);
        // The drone's modelId is taken from nextDroneModel at construction time, so it must be set
        // before the drone is built.
        GameData.nextDroneModel = 9;
        DisplayObject drone = new DisplayObject(at, (byte) 1);
        assertEquals(9, drone.modelId);
        assertEquals(1, drone.flightState);
        assertEquals(1.0f, drone.speed, 0);
        assertEquals(100.0f, drone.topSpeed, 0);
        // Only the size of spinSpeed is checked, from 5 to 9, since its sign and value vary.
        assertTrue(Math.abs(drone.spinSpeed) >= 5 && Math.abs(drone.spinSpeed) <= 9);
        assertEquals(80, drone.shadowSize.x);
        assertEquals(100, drone.hitPoints);
        DisplayObject hq = new DisplayObject(at, (byte) 7);
        assertEquals(39, hq.modelId);
        assertEquals(8192, hq.modelScale.x);
        assertEquals(200, hq.radius);
        assertEquals(3000, hq.hitPoints);
        // The H.Q. lifts its current position by 600 but leaves startPosition at the given height.
        assertEquals("raised", 800.0f, hq.position.y, 0);
        assertEquals("start keeps the given height", 200.0f, hq.startPosition.y, 0);
        assertEquals(1.0f, hq.direction.y, 0);
        assertTrue(hq.castsShadow && !hq.shadowTurns);
        DisplayObject checkpoint = new DisplayObject(at, (byte) 30);
        assertEquals(18, checkpoint.textureId);
        assertEquals(300, checkpoint.radius);
        assertEquals(300.0f, checkpoint.scale.x, 0);
        assertFalse(checkpoint.castsShadow);
        assertNull(checkpoint.parent);
        // The three-argument constructor sets the child's parent and also writes the child into
        // the parent's parent field.
        DisplayObject wing = new DisplayObject(at, (byte) 0, hq);
        assertSame("with a parent, linked both ways", hq, wing.parent);
        assertSame(wing, hq.parent);
        assertEquals(2, wing.flightState);
        // Trail segments read playerVehicle when built, which sets their lifetime and scale.
        GameData.playerVehicle = 1;
        DisplayObject segment = new DisplayObject(at, (byte) 55, player, (byte) 0);
        assertSame(player, segment.parent);
        // The four-argument constructor links only the segment to its owner.
        assertNull("no back link", player.parent);
        assertEquals("10 / 35 * 50", 14, segment.lifetime);
        assertEquals(5.0f, segment.scale.x, 0);
        GameData.playerVehicle = 4;
        // The owner here is the drone from above, with vehicle 4 selected.
        assertEquals("doubled for vehicle 4", 1000, new DisplayObject(at, (byte) 55, drone, (byte) 0).lifetime);
        // a trail segment reads its owner's speed, so it is never built without one
        assertThrows(NullPointerException.class, () -> new DisplayObject(at, (byte) 55));
    }

    @Test
    public void vectorFunctions() {
        Vector3 a = new Vector3(1, -2, 0.5f);
        Vector3 b = new Vector3(3, 4, -1);
        // add returns a new vector; the check after add(a, a) shows a left unchanged.
        assertVector(4, 2, -0.5f, GameData.add(a, b));
        assertVector(2, -4, 1, GameData.add(a, a));
        assertVector(1, -2, 0.5f, a);
        assertVector(4, -8, 2, GameData.scale(a, 4));
        assertVector(2, 6, -1.5f, GameData.subtract(b, a));
        assertEquals(5.0f, GameData.length(new Vector3(3, 4, 0)), 1e-6f);
        assertEquals(GameData.distance(a, b), GameData.distance(b, a), 0);
        assertEquals(GameData.length(GameData.subtract(a, b)), GameData.distance(a, b), 0);
        // Trace at t 0.25: x is 1 + 0.25 * 2 = 1.5, y is -2 + 0.25 * 6 = -0.5, z is 0.5 + 0.25 *
        // -1.5 = 0.125.
        assertVector(1.5f, -0.5f, 0.125f, GameData.lerp(a, b, 0.25f));
        assertVector(3, 4, -1, GameData.lerp(a, b, 1));
        // 1 * 3 + -2 * 4 + 0.5 * -1 = -5.5.
        assertEquals(-5.5f, GameData.dot(a, b), 1e-6f);
        Vector3 v = new Vector3(3, 0, 4);
        // normalize scales v in place and also returns a separate vector with the same values.
        Vector3 unit = GameData.normalize(v);
        assertVector(0.6f, 0, 0.8f, unit);
        assertVector(0.6f, 0, 0.8f, v);
        assertNotSame(v, unit);
        Vector3 zero = new Vector3();
        // A zero vector stays zero rather than turning into NaN, and still comes back as a new
        // object.
        Vector3 none = GameData.normalize(zero);
        assertVector(0, 0, 0, none);
        assertVector(0, 0, 0, zero);
        assertNotSame(zero, none);
    }

    /**
     * Compares each component to within 1e-5, enough for float rounding in the helpers.
     */
    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, 1e-5f);
        assertEquals(y, v.y, 1e-5f);
        assertEquals(z, v.z, 1e-5f);
    }

    @Test
    public void crossingACellShiftsTheTileGridByOneColumnOrRow() {
        Phone p = Phone.start(GROUND).newGame();
        DisplayObject me = p.player();
        // Each move of 600 is more than half of a 1000-unit cell, so it crosses exactly one
        // boundary. Moves start from the current centre, so the second and fourth moves return the
        // grid to 0.
        int[][] moves = {{600, 0}, {-600, 0}, {0, 600}, {0, -600}};
        int[][] after = {{1000, 0, 3, 241}, {0, 0, 2, 241}, {0, 1000, 2, 242}, {0, 0, 2, 241}};
        for (int m = 0; m < moves.length; m++) {
            me.position.x = p.num("gridCenterX") + moves[m][0];
            me.position.z = p.num("gridCenterZ") + moves[m][1];
            p.frame();
            assertEquals(after[m][0], p.num("gridCenterX"));
            assertEquals(after[m][1], p.num("gridCenterZ"));
            assertEquals(after[m][2], p.num("playerColumn"));
            assertEquals(after[m][3], p.num("playerRow"));
            Vector grid = p.list("gridObjects");
            // The grid stays at 7 by 7 tiles while it is recentred.
            assertEquals(49, grid.size());
            for (int i = 0; i < 49; i++) {
                DisplayObject tile = (DisplayObject) grid.elementAt(i);
                if (!tile.emptyTile) {
                    // Tile i lies at the centre plus (i % 7 - 3) * 1000 in x and (i / 7 - 3) *
                    // 1000 in z; the 200.5 tolerance allows an offset inside the cell, and empty
                    // tiles are not checked.
                    assertEquals("tile " + i + " x", after[m][0] + (i % 7 - 3) * 1000, tile.position.x, 200.5f);
                    assertEquals("tile " + i + " z", after[m][1] + (i / 7 - 3) * 1000, tile.position.z, 200.5f);
                }
            }
        }
    }

    @Test
    public void collisionsDamageThePlayerAndACheckpointRepairs() {
        Phone p = Phone.start(WORK).newGame();
        DisplayObject me = p.player();
        // Damage runs 65, then 75 after the barrel, 85 after the type 3 actor and 86 after an
        // enemy shot, then the checkpoint resets it to 0.
        me.damage = 65;
        DisplayObject barrel = put(p, "actors", 2, me.position);
        DisplayObject smoke = new DisplayObject(me.position, (byte) 60, barrel);
        // The barrel's map cell is where its tile change is written, as the tiles check below
        // shows.
        barrel.mapRow = 100;
        barrel.mapColumn = 1;
        // goalObject holds an effect whose parent is an unrelated object, so the check shows that
        // only effects belonging to the removed barrel are hidden.
        p.set("goalObject", new DisplayObject(me.position, (byte) 60, new DisplayObject()));
        DisplayObject stale = ((DisplayObject) p.get("goalObject")).parent;
        p.call("updateCollisions");
        assertEquals(75, me.damage);
        assertEquals("Damage: 75%", p.get("message"));
        assertFalse(p.list("actors").contains(barrel));
        assertTrue("its own effect hidden", smoke.hidden);
        assertFalse("no other object hidden", stale.hidden);
        assertEquals(73, LevelMap.tiles[100][1]);
        assertEquals(1, count(p.list("effectObjects"), 66));
        assertEquals(1, count(p.list("decals"), 73));
        // One live target remains, so hitting the type 3 actor brings the count to 0 and asks for
        // a checkpoint.
        p.set("liveTargets", Integer.valueOf(1));
        put(p, "actors", 3, me.position);
        p.call("updateCollisions");
        assertEquals(85, me.damage);
        assertEquals(0, p.num("liveTargets"));
        assertEquals("Find Checkpoint!", p.get("infoText"));
        // infoText is reset so the next check can show that an enemy shot does not repeat the
        // warning.
        p.set("infoText", "-");
        DisplayObject shot = put(p, "enemyShots", 53, me.position);
        p.call("updateCollisions");
        assertEquals("an enemy shot", 86, me.damage);
        assertFalse(p.list("enemyShots").contains(shot));
        assertEquals("warned once", "-", p.get("infoText"));
        put(p, "actors", 30, me.position);
        p.call("updateCollisions");
        assertEquals(0, me.damage);
        assertEquals(50, p.num("bonusPower"));
        assertEquals(1, p.num("checkpointsTaken"));
        assertEquals("Repair + Bonus Power!", p.get("message"));
        assertEquals("CHECKPOINT!", p.get("infoText"));
        assertEquals(Boolean.FALSE, p.get("findCheckpointShown"));
        // Hitting the H.Q. sets damage straight to maxDamage.
        put(p, "actors", 7, me.position);
        p.call("updateCollisions");
        assertEquals("ramming the H.Q.", me.maxDamage, me.damage);
    }

    @Test
    public void shotsScoreTenForADroneOnceAndAThousandForTheHQ() {
        Phone p = Phone.start(WORK).newGame();
        Vector3 camera = (Vector3) p.get("cameraPosF");
        // Targets are placed along -z from the camera: 2500 units counts as in range and 6000 as
        // too far.
        Vector3 ahead = GameData.add(camera, new Vector3(0, 0, -2500));
        DisplayObject drone = put(p, "actors", 1, ahead);
        drone.hitPoints = 20;
        put(p, "playerShots", 50, ahead);
        p.call("updateCollisions");
        // One hit takes the 20 hit points; flightState 6 is the same state a crashed player gets.
        assertEquals(6, drone.flightState);
        assertEquals(10, p.num("score"));
        assertEquals("Score: 10", p.get("message"));
        assertEquals(0, p.list("playerShots").size());
        assertTrue("burns on", p.list("actors").contains(drone));
        int explosions = count(p.list("effectObjects"), 78);
        // A second shot at the burning drone is still used up but adds no score and no new type 78
        // effect.
        put(p, "playerShots", 50, ahead);
        p.call("updateCollisions");
        assertEquals("a burning drone scores no more", 10, p.num("score"));
        assertEquals("nor explodes again", explosions, count(p.list("effectObjects"), 78));
        assertEquals(0, p.list("playerShots").size());
        p.list("actors").removeAllElements();
        Vector3 far = GameData.add(camera, new Vector3(0, 0, -6000));
        DisplayObject hq = put(p, "actors", 7, far);
        hq.hitPoints = 20;
        put(p, "playerShots", 50, far);
        p.call("updateCollisions");
        assertEquals("H.Q. is too far away!", p.get("infoText"));
        assertTrue(hq.hitPoints > 0);
        // Moved into range with 3000 hit points, one hit leaves the status at 99%.
        hq.position.set(ahead);
        hq.hitPoints = 3000;
        put(p, "playerShots", 50, ahead);
        p.call("updateCollisions");
        assertEquals("H.Q. Status: 99%", p.get("infoText"));
        // With 20 hit points the next hit destroys the H.Q., adding 1000 to the 10 already scored.
        hq.hitPoints = 20;
        put(p, "playerShots", 50, ahead);
        p.call("updateCollisions");
        assertEquals(1010, p.num("score"));
        assertEquals("H.Q. Destroyed!", p.get("infoText"));
        assertFalse(p.list("actors").contains(hq));
    }

    @Test
    public void leavingTheLevelAreaCrashes() {
        Phone p = Phone.start(GROUND).newGame();
        DisplayObject me = p.player();
        // 50 units inside maxX still counts as inside, while one unit past it crashes.
        me.position.x = LevelMap.maxX - 50;
        p.frame();
        assertEquals("still inside", 2, me.flightState);
        me.position.x = LevelMap.maxX + 1;
        p.frame();
        assertEquals(6, me.flightState);
        assertEquals(me.maxDamage, me.damage);
        assertEquals("GAME OVER!", p.get("infoText"));
        assertEquals(Boolean.TRUE, p.get("gameOver"));
        // Game over also clears menu slot 3.
        assertEquals("!Empty!", ((TextMenu) p.get("mainMenu")).items[3]);
    }

    @Test
    public void trialCountsDownByEachFramesElapsedTime() {
        Phone p = Phone.play();
        long left = ((Long) p.get("trialTimeLeft")).longValue();
        // The trial starts just under 60000 ms, as a little time has already passed.
        assertTrue(left > 58000 && left < 60000);
        // lastTime is read before the pause, so the wall-clock time since then is an upper bound
        // on the drop and the 1000 ms pause is a lower bound.
        long previous = ((Long) p.get("lastTime")).longValue();
        Phone.pause(1000);
        p.frame();
        long spent = System.currentTimeMillis() - previous;
        long now = ((Long) p.get("trialTimeLeft")).longValue();
        assertTrue("dropped " + (left - now) + " in " + spent + " ms", left - now >= 1000 && left - now <= spent);
        p.frame();
        // The message shows whole seconds by integer division, so 57800 ms would show 57. It
        // appears one frame after the drop, and p.shows confirms it is drawn a frame later.
        assertEquals("Trial time: " + now / 1000, p.get("message"));
        p.frame();
        assertTrue(p.shows("Trial time: " + now / 1000));
    }

    @Test
    public void resumeByTheLeftSoftKeyStaysInPlay() {
        Phone p = Phone.play();
        // Key code -6 during play sets gamePhase to 2; after -2 and a second -6, phase 6 must last
        // through two more frames.
        p.key(-6);
        assertEquals(2, p.num("gamePhase"));
        p.key(-2);
        p.key(-6);
        assertEquals(6, p.num("gamePhase"));
        p.frames(2);
        assertEquals(6, p.num("gamePhase"));
    }
}
