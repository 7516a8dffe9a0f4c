/*
 * Drives the game end to end on MicroEmulator's headless device through the Phone helper. Each
 * test first builds a fresh MIDlet and level map with a Phone factory (newMidlet, start, play or
 * restart), then presses keys, paints frames by hand and checks reflected canvas fields, drawn
 * strings and pixels. Phone cancels io's repaint timer, so the world advances only when a test
 * calls frame, and counts per frame are exact. LevelMap.tiles, GameData's key flags, random and
 * scoreTable are static, so each test resets them through Phone before touching the game. The
 * record store is deleted each time, except by restart.
 */
package zallanor.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;

/**
 * One test per job of jobs.md, each driving the MIDlet io or the GameCanvas that io.startGame makes
 * on MicroEmulator's device, with keys and painted frames as the phone sends them.
 */
public class JobsTest {

    /**
     * A row of five 23 tiles, the same row Phone.boot writes into every map row the tail does not
     * cover, so a tail of GROUND rows leaves the whole level made of that one tile.
     */
    private static final byte[] GROUND = {23, 23, 23, 23, 23};

    /** Pixels of one colour in the whole image. */
    private static int pixels(Image image, int color) {
        // Reads the image as packed ARGB ints, row by row with the scan length equal to the width,
        // then counts entries whose low 24 bits equal color; the mask drops alpha, so opaque black
        // 0xff000000 matches 0x000000.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                n++;
            }
        }
        return n;
    }

    /** The five (score, %) rows of the game's record store. */
    private static int[] storedScores() throws Exception {
        // Opening with createIfNecessary false throws RecordStoreNotFoundException if the game
        // never saved, and the game is expected to keep everything in a single record with id 1.
        RecordStore store = RecordStore.openRecordStore(Phone.STORE, false);
        assertEquals(1, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record holds ten ints, a (score, percent) pair for each of the five rows, so rows[0]
        // and rows[1] are the top entry; a shorter record makes readInt throw EOFException.
        int[] rows = new int[10];
        for (int i = 0; i < 10; i++) {
            rows[i] = in.readInt();
        }
        return rows;
    }

    /** The sound clips of the current canvas. */
    private static Object[] clips() {
        // Cloned so the caller keeps this canvas's clips after a resume or exit replaces
        // io.canvas; the clip objects themselves stay shared.
        return (Object[]) ((Object[]) Phone.get(io.canvas, "soundClips")).clone();
    }

    /** Threads waiting in one of the clips, polled for up to 2 s until none is. */
    private static int waitingIn(Object[] clips) {
        // Each sweep counts live threads whose getLockInfo, the monitor they wait on or are
        // blocked on, has a clip's identity hash; dumpAllThreads(true, false) includes locked
        // monitors but not synchronizers.
        long end = System.currentTimeMillis() + 2000;
        while (true) {
            int n = 0;
            for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(true, false)) {
                for (int i = 0; i < clips.length; i++) {
                    if (thread.getLockInfo() != null
                            && thread.getLockInfo().getIdentityHashCode() == System.identityHashCode(clips[i])) {
                        n++;
                    }
                }
            }
            // Returns on the first sweep that finds none; after 2000 ms it returns the last
            // nonzero count, so the caller's assertEquals(0, ...) fails and shows that number.
            if (n == 0 || System.currentTimeMillis() > end) {
                return n;
            }
            // Sweeps are 20 ms apart, so a thread that takes a moment to leave its clip is not
            // counted.
            Phone.pause(20);
        }
    }

    /**
     * Runs the real lifecycle with io's own timer, so splash time and repaint rate are measured in
     * wall-clock time; only after that timer is stopped does the test paint frames itself.
     */
    @Test
    public void job01StartShowsSplashThenMenuRepaintedEvery50ms() throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must still increment the count.
        final int[] repaints = new int[1];
        DisplayRepaintListener counter = image -> repaints[0]++;
        // newMidlet rather than start, so that startApp, not the helper, builds the splash and the
        // game canvas.
        io midlet = Phone.newMidlet(null);
        // io.canvas is static and may still hold an earlier test's canvas; clearing it lets the
        // wait below see the moment the splash hands over to a new GameCanvas.
        io.canvas = null;
        Phone.SCREEN.addDisplayRepaintListener(counter);
        try {
            long start = System.currentTimeMillis();
            MIDletBridge.getMIDletAccess(midlet).startApp();
            Phone.pause(300);
            Display display = Display.getDisplay(midlet);
            assertTrue(display.getCurrent() instanceof SplashCanvas);
            Image shown = Phone.SCREEN.getDisplayImage();
            // At 300 ms every pixel of the splash must be black.
            assertEquals(shown.getWidth() * shown.getHeight(), pixels(shown, 0x000000));
            // The 6 s cap lets a splash that never ends fail with its measured time instead of
            // hanging the run.
            while (io.canvas == null && System.currentTimeMillis() - start < 6000) {
                Phone.pause(10);
            }
            long splash = System.currentTimeMillis() - start;
            // The menu canvas must take over between 1.9 s and 4 s after startApp.
            assertTrue("splash for " + splash + " ms", splash >= 1900 && splash < 4000);
            Phone.pause(100);
            assertSame(io.canvas, display.getCurrent());
            int before = repaints[0];
            Phone.pause(1000);
            int frames = repaints[0] - before;
            // About one repaint each 50 ms would be 20 a second; the test accepts 10 to 25 repaint
            // events in one second.
            assertTrue(frames + " repaints in 1 s", frames >= 10 && frames <= 25);
            shown = Phone.SCREEN.getDisplayImage();
            // More than half the screen in the sky colour and over 20 yellow pixels (the highlight
            // colour that job02 tracks) show the menu scene.
            assertTrue(pixels(shown, Phone.SKY) > shown.getWidth() * shown.getHeight() / 2);
            assertTrue(pixels(shown, 0xffff00) > 20);
            assertEquals(Boolean.FALSE, Phone.get(midlet, "destroyed"));
            // Paused and resumed, the MIDlet starts again; the old timer and sound threads end.
            Timer timer = (Timer) Phone.get(midlet, "timer");
            GameCanvas canvas = io.canvas;
            Object[] clips = clips();
            // Pausing and starting again takes the resume path; the wait allows up to 12 s from
            // the test's start for startApp to replace the canvas.
            MIDletBridge.getMIDletAccess(midlet).pauseApp();
            MIDletBridge.getMIDletAccess(midlet).startApp();
            while (io.canvas == canvas && System.currentTimeMillis() - start < 12000) {
                Phone.pause(10);
            }
            assertTrue(io.canvas != canvas);
            try {
                // Timer.schedule throws IllegalStateException once the timer is cancelled, so
                // reaching fail means the first timer survived the resume.
                timer.schedule(new TimerTask() {
                    public void run() {
                    }
                }, 0);
                fail("the first timer still runs");
            } catch (IllegalStateException cancelled) {
                // cancelled on resume
            }
            assertEquals(0, waitingIn(clips));
        } finally {
            Phone.SCREEN.removeDisplayRepaintListener(counter);
            // In finally, so a failed assertion never leaves io's timer repainting while later
            // tests run.
            Phone.stopTimer(midlet);
        }
        // From here only the test paints, so each frame is exactly one step: the model moves left
        // by 15 and the clouds right by 1, 5 and 9, e.g. flybyX 300 becomes 285.
        Phone p = new Phone(midlet);
        p.frame();
        int[] was = {p.num("flybyX"), p.num("cloud1X"), p.num("cloud2X"), p.num("cloud3X")};
        p.frame();
        // Phase 2 is the main menu, the phase job03 and job11 also return to on back.
        assertEquals(2, p.num("gamePhase"));
        assertTrue(p.shows("Main Menu") && p.shows("< New Game >"));
        assertEquals("model flies left", was[0] - 15, p.num("flybyX"));
        assertEquals("cloud 1", was[1] + 1, p.num("cloud1X"));
        assertEquals("cloud 2", was[2] + 5, p.num("cloud2X"));
        assertEquals("cloud 3", was[3] + 9, p.num("cloud3X"));
    }

    @Test
    public void job02MenuMovesOverShownItemsAndWraps() {
        Phone p = Phone.start();
        TextMenu menu = (TextMenu) p.get("currentMenu");
        assertSame(p.get("mainMenu"), menu);
        assertTrue(p.shows("< New Game >") && p.shows("High Scores") && p.shows("Help") && p.shows("Exit"));
        assertFalse(p.shows("!Empty!") || p.shows("Resume Game"));
        int row = p.lowestRow(0xffff00);
        // selectedIndex counts positions in the menu's item list, not rows on screen: from New
        // Game the test expects 5, 6, 8 and then a wrap to 1, with the indexes in between passed
        // over.
        int[] down = {5, 6, 8, 1};
        String[] label = {"< High Scores >", "< Help >", "< Exit >", "< New Game >"};
        for (int i = 0; i < down.length; i++) {
            // Alternates key codes -2 and 56, so both are checked to move down.
            p.key(i % 2 == 0 ? -2 : 56);
            p.frame();
            assertEquals(down[i], menu.selectedIndex);
            assertTrue(label[i], p.shows(label[i]));
            int now = p.lowestRow(0xffff00);
            // For the first three moves the highlight's lowest yellow row must go down the screen;
            // the wrap to New Game must move it up.
            assertTrue("highlight moves", i < 3 ? now > row : now < row);
            row = now;
        }
        // From New Game, -1 wraps backward to Exit at 8, and 50 then moves up to Help at 6.
        p.key(-1);
        assertEquals(8, menu.selectedIndex);
        p.key(50);
        assertEquals(6, menu.selectedIndex);
    }

    @Test
    public void job03VehicleChoiceCyclesBacksOutAndStartsPlay() {
        Phone p = Phone.start();
        // Select on New Game opens vehicle choice, phase 3, starting at Delta.
        p.key(-5);
        p.frame();
        assertEquals(3, p.num("gamePhase"));
        assertTrue(p.shows("Select Vehicle") && p.shows("Delta"));
        // Each rating is drawn as bullets padded with spaces, and shows matches whole strings, so
        // the trailing spaces are part of the check.
        assertTrue(p.shows("Speed: \u2022\u2022\u2022\u2022 ") && p.shows("Power: \u2022\u2022\u2022\u2022\u2022")
                && p.shows("Handling: \u2022\u2022\u2022\u2022 "));
        p.key(-4);
        p.frame();
        assertTrue(p.shows("Arrow") && p.shows("Speed: \u2022\u2022\u2022\u2022\u2022")
                && p.shows("Handling: \u2022\u2022\u2022  "));
        assertEquals(3, p.player().modelId);
        p.key(-3);
        p.key(-1);
        p.frame();
        assertTrue(p.shows("Helicopter") && p.shows("Handling: \u2022\u2022\u2022\u2022\u2022"));
        assertEquals(5, p.player().vehicle);
        // Backing out returns to the menu and resets the choice to vehicle 1.
        p.key(-7);
        assertEquals(2, p.num("gamePhase"));
        assertEquals(1, p.player().vehicle);
        p.key(-5);
        // Re-entered, 56, 56 and 54 must reach Spitfire, vehicle 4, and 53 then starts play in
        // phase 6.
        p.key(56);
        p.key(56);
        p.key(54);
        p.frame();
        assertTrue(p.shows("Spitfire"));
        p.key(53);
        assertEquals(6, p.num("gamePhase"));
        assertEquals(4, p.player().vehicle);
        // Starting builds 49 grid objects, puts the player on the map's last row in column 2 and
        // sets a 60000 ms trial.
        assertEquals(49, p.list("gridObjects").size());
        assertEquals(LevelMap.tiles.length - 1, p.num("playerRow"));
        assertEquals(2, p.num("playerColumn"));
        assertEquals(60000L, ((Long) p.get("trialTimeLeft")).longValue());
        p.frame();
        assertEquals(6, p.num("gamePhase"));
        assertEquals(500.0f, p.player().position.y, 0.01f);
    }

    @Test
    public void job04FlightKeysSpeedLimitsCameraGridAndToggles() {
        // A one-row GROUND tail leaves the level made of one tile, and newGame waits past the
        // input block after the start.
        Phone p = Phone.start(new byte[][] {GROUND}).newGame();
        DisplayObject me = p.player();
        float z = me.position.z;
        p.frame();
        // Flight runs toward negative z: one frame lowers position.z by the current speed, within
        // 0.5.
        assertEquals("flies ahead at its speed", z - me.speed, me.position.z, 0.5f);
        // keyPressed without keyReleased holds the key across the frames that follow.
        p.canvas.keyPressed(49);
        p.frames(10);
        p.canvas.keyReleased(49);
        // Held keys move targetSpeed and speed only follows it over frames, so after ten frames
        // speed is only expected above 38.
        assertEquals(55.0f, me.targetSpeed, 0.01f);
        assertTrue(me.speed > 38.0f);
        p.canvas.keyPressed(55);
        p.frames(5);
        p.canvas.keyReleased(55);
        assertEquals(45.0f, me.targetSpeed, 0.01f);
        p.canvas.keyPressed(-2);
        p.frames(100);
        p.canvas.keyReleased(-2);
        // A hundred frames of -2 pitch the nose up and climb until the height is held at
        // maxAltitude.
        assertTrue(me.offsetX > 0);
        assertEquals("held under the ceiling", me.maxAltitude, me.position.y, 0.01f);
        p.canvas.keyPressed(-1);
        p.frames(150);
        p.canvas.keyReleased(-1);
        // A hundred and fifty frames down must stop at minAltitude or above, still under
        // lowFlightHeight.
        assertTrue("held over the floor", me.position.y >= me.minAltitude && me.position.y < me.lowFlightHeight);
        p.canvas.keyPressed(-3);
        p.frames(10);
        p.canvas.keyReleased(-3);
        assertTrue("yaw left", me.offsetY > 0);
        assertTrue("roll", me.angle < 0);
        float camera = GameData.distance((Vector3) p.get("cameraPosF"), me.position);
        assertTrue("camera follows at " + camera, camera > 700 && camera < 1000);
        p.frames(40);
        // The grid recentres in whole steps; playerRow is the last row plus gridCenterZ / 1000,
        // e.g. gridCenterZ -3000 gives three rows above the last.
        assertTrue("grid follows", Math.abs(me.position.z - p.num("gridCenterZ")) <= 500 && p.num("gridCenterZ") < 0);
        assertEquals(LevelMap.tiles.length - 1 + p.num("gridCenterZ") / 1000, p.num("playerRow"));
        assertEquals(49, p.list("gridObjects").size());
        p.key(51);
        // The message is set as soon as the key is handled and drawn on the next frame.
        assertEquals("Automatic Horizon: [ON]", p.get("message"));
        p.frame();
        assertTrue(p.shows("Automatic Horizon: [ON]"));
        p.key(51);
        assertEquals("Automatic Horizon: [OFF]", p.get("message"));
        // Pen records every drawRegion as "region X Y", so gauge images are checked by their
        // source coordinates; 57 must hide them.
        assertTrue(p.shows("region 6 0"));
        p.key(57);
        p.frame();
        assertFalse("gauges hidden", p.shows("region 6 0") || p.shows("region 0 0"));
        p.key(35);
        p.frame();
        // shown returns the first whole string with that prefix, so each status line is compared
        // exactly.
        assertEquals("Score: " + p.num("score"), p.shown("Score: "));
        assertEquals("Checkpoints: 0%", p.shown("Checkpoints: "));
        assertEquals("Bonus Power: 0%", p.shown("Bonus Power: "));
        assertEquals("Damage: " + me.damage + "%", p.shown("Damage: "));
        assertEquals("Position: E:2 S:" + p.num("playerRow"), p.shown("Position: "));
        p.key(48);
        p.frames(25);
        assertEquals("anchored view", 1, p.num("cameraView"));
        Vector3 anchored = new Vector3();
        anchored.set((Vector3) p.get("cameraPosF"));
        p.frame();
        // In the anchored view the camera stays put, moving less than 0.01 over one frame.
        assertEquals(0.0f, GameData.distance(anchored, (Vector3) p.get("cameraPosF")), 0.01f);
        p.key(48);
        p.frames(15);
        assertEquals("chase view again", 0, p.num("cameraView"));
    }

    @Test
    public void job05GunBurstFromAlternatingWingsAndMissileWithTrail() {
        Phone p = Phone.start(new byte[][] {GROUND}).newGame();
        DisplayObject me = p.player();
        Vector shots = p.list("playerShots");
        List seen = new ArrayList();
        List sides = new ArrayList();
        // Fire is held for one frame only; the burst must go on by itself over the frames that
        // follow.
        p.canvas.keyPressed(-5);
        p.frame();
        p.canvas.keyReleased(-5);
        // Each new shot is recorded once, with the side of the player it starts on, so the burst
        // can be counted and checked for alternation.
        for (int i = 0; i < 80; i++) {
            for (int k = 0; k < shots.size(); k++) {
                DisplayObject shot = (DisplayObject) shots.elementAt(k);
                if (!seen.contains(shot)) {
                    seen.add(shot);
                    sides.add(Boolean.valueOf(shot.position.x > me.position.x));
                    assertEquals(50, shot.objectType);
                    assertTrue(shot.enabled);
                }
            }
            // On the fourth pass the first shot must move by its own speed in one frame; continue
            // skips the usual frame so only one is painted.
            if (i == 3) {
                DisplayObject first = (DisplayObject) seen.get(0);
                float z = first.position.z;
                p.frame();
                assertEquals("a shot flies at its speed", z - first.speed, first.position.z, 1.0f);
                continue;
            }
            p.frame();
        }
        assertEquals("five-shot burst", 5, seen.size());
        for (int i = 1; i < 5; i++) {
            assertFalse("alternating wings", sides.get(i).equals(sides.get(i - 1)));
        }
        // After 80 frames every shot must have left the list.
        assertEquals("shots leave beyond 5000", 0, shots.size());
        // 42 switches to the missile, and "region 19 40" is the lit indicator drawn for it.
        p.key(42);
        p.frame();
        assertTrue("[MSL] lit", p.shows("region 19 40"));
        p.canvas.keyPressed(-5);
        p.frame();
        p.canvas.keyReleased(-5);
        assertEquals(1, shots.size());
        DisplayObject missile = (DisplayObject) shots.elementAt(0);
        // The missile and its trail, type 54, point at each other through parent, and only the
        // trail sits in effectObjects.
        assertNotNull(missile.parent);
        assertEquals(54, missile.parent.objectType);
        assertSame(missile, missile.parent.parent);
        assertTrue(p.list("effectObjects").contains(missile.parent));
        assertEquals(120, p.num("shotDamage"));
        p.frames(10);
        assertEquals("one missile per press", 1, shots.size());
        assertTrue("trail grows behind it", missile.parent.scale.z > 1000);
        // 42 switches back to the gun, eight frames of -1 dive toward the ground, and fire is then
        // held until an effect of type 80 appears or 40 frames pass.
        p.key(42);
        p.canvas.keyPressed(-1);
        p.frames(8);
        p.canvas.keyReleased(-1);
        p.canvas.keyPressed(-5);
        boolean impact = false;
        for (int i = 0; i < 40 && !impact; i++) {
            p.frame();
            Vector effects = p.list("effectObjects");
            for (int k = 0; k < effects.size(); k++) {
                impact |= ((DisplayObject) effects.elementAt(k)).objectType == 80;
            }
        }
        p.canvas.keyReleased(-5);
        assertTrue("shots flying into the ground leave an impact", impact);
    }

    @Test
    public void job06MapSpawnsEnemiesShotsScoreAndEnemyFireDamages() {
        // Four tail rows put tile values 2 to 9 and 105 near the start; type 9 in the second tail
        // row lands in column 2 of the third-from-last map row.
        Phone p = Phone.start(new byte[][] {{2, 3, 7, 8, 105}, {4, 6, 9, 5, 23}, GROUND, GROUND}).newGame();
        Vector actors = p.list("actors");
        boolean[] types = new boolean[10];
        for (int i = 0; i < actors.size(); i++) {
            // Indexed by objectType, so an actor type of 10 or more would throw
            // ArrayIndexOutOfBoundsException here.
            types[((DisplayObject) actors.elementAt(i)).objectType] = true;
        }
        for (int t = 1; t < 10; t++) {
            assertTrue("type " + t + " spawned", types[t]);
        }
        assertEquals("live targets 3-5", 3, p.num("liveTargets"));
        assertEquals("live drones", 1, p.num("liveDrones"));
        assertEquals(Boolean.TRUE, p.get("hqPlaced"));
        p.canvas.keyPressed(-5);
        boolean scored = false;
        // Fire stays held until the score changes, and scored keeps whether that last frame drew
        // "Score: 10".
        for (int i = 0; i < 40 && p.num("score") == 0; i++) {
            p.frame();
            scored = p.shows("Score: 10");
        }
        p.canvas.keyReleased(-5);
        assertEquals(10, p.num("score"));
        assertTrue(scored);
        // The hit tile was 9 from the tail, and after the target is destroyed it is expected to
        // read 73.
        assertEquals(73, LevelMap.tiles[LevelMap.tiles.length - 3][2]);
        // Up to 120 frames for enemy fire to raise the player's damage above zero.
        for (int i = 0; i < 120 && p.player().damage == 0; i++) {
            p.frame();
        }
        assertTrue("enemy fire damages", p.player().damage > 0);
    }

    @Test
    public void job07CheckpointRepairsAddsBonusPowerAndCounts() {
        // The checkpoint tile 30 sits in column 2 of the third-from-last row, ahead of the start,
        // and damage 40 is set so the repair can be seen.
        Phone p = Phone.start(new byte[][] {{6, 23, 23, 23, 23}, {23, 23, 30, 23, 23}, GROUND, GROUND}).newGame();
        p.player().damage = 40;
        p.canvas.keyPressed(-1);
        p.frames(8);
        p.canvas.keyReleased(-1);
        boolean shown = false;
        for (int i = 0; i < 80 && p.num("checkpointsTaken") == 0; i++) {
            p.frame();
            shown = p.shows("Repair + Bonus Power!") && p.shows("CHECKPOINT!");
        }
        assertEquals(1, p.num("checkpointsTaken"));
        assertTrue(shown);
        assertEquals(0, p.player().damage);
        assertEquals(50, p.num("bonusPower"));
        // A taken checkpoint tile changes from 30 to 25.
        assertEquals("taken", 25, LevelMap.tiles[LevelMap.tiles.length - 3][2]);
        p.canvas.keyPressed(-5);
        p.frame();
        p.canvas.keyReleased(-5);
        // Gun damage with bonus power: 30 plus 50 % of 30 gives 45.
        assertEquals("gun base 30 + 50 %", 45, p.num("shotDamage"));
        p.key(35);
        p.frame();
        // Each checkpoint counts 25 %, so one taken reads 25 %.
        assertEquals("Checkpoints: 25%", p.shown("Checkpoints: "));
        assertEquals("Bonus Power: 50%", p.shown("Bonus Power: "));
    }

    @Test
    public void job08CrashFallsGameOverAndSavesScore() throws Exception {
        Phone p = Phone.start(new byte[][] {{6, 23, 23, 23, 23}, {23, 23, 9, 23, 23}, GROUND}).newGame();
        // Score and checkpoints are set by reflection, and damage 95 leaves the player one hit
        // from a crash by the tail's enemy.
        p.set("score", Integer.valueOf(70));
        p.set("checkpointsTaken", Integer.valueOf(2));
        DisplayObject me = p.player();
        me.damage = 95;
        // Flight state 2 lasts until the crash, then 6 while falling and 5 for the wreck on the
        // ground.
        for (int i = 0; i < 60 && me.flightState == 2; i++) {
            p.frame();
        }
        assertEquals(6, me.flightState);
        assertEquals("GAME OVER!", p.get("infoText"));
        assertEquals(Boolean.TRUE, p.get("gameOver"));
        p.frame();
        assertTrue(p.shows("GAME OVER!") && p.shows("Score: 70"));
        float y = me.position.y;
        p.frame();
        // While falling, one frame drops the wreck by exactly 25.
        assertEquals("falls", y - 25, me.position.y, 0.01f);
        for (int i = 0; i < 40 && me.flightState == 6; i++) {
            p.frame();
        }
        assertEquals("wreck on the ground", 5, me.flightState);
        // Two checkpoints at 25 % each are saved as 50 next to the score of 70, both in the table
        // and in the record store.
        assertEquals(70, GameData.scoreTable[0][0]);
        assertEquals(50, GameData.scoreTable[0][1]);
        int[] stored = storedScores();
        assertEquals(70, stored[0]);
        assertEquals(50, stored[1]);
    }

    @Test
    public void job09AreaClearCongratulatesAndSaves() throws Exception {
        // One target, type 9, directly ahead; destroying it clears the area and ends the game with
        // a saved score of 10.
        Phone p = Phone.start(new byte[][] {{23, 23, 9, 23, 23}, GROUND, GROUND}).newGame();
        p.canvas.keyPressed(-5);
        boolean clear = false;
        for (int i = 0; i < 60 && !clear; i++) {
            p.frame();
            clear = p.shows("The Inner Area is CLEAR!");
        }
        p.canvas.keyReleased(-5);
        assertTrue(clear);
        assertEquals("CONGRATULATIONS!", p.get("infoText"));
        assertEquals(10, GameData.scoreTable[0][0]);
        assertEquals(10, storedScores()[0]);
    }

    /** The one long test: the trial runs down in real time between painted frames (~72 s). */
    @Test
    public void job10TrialCountsDownEndsAndReturnsToMenu() {
        // start without newGame, so the clock starts before play begins.
        Phone p = Phone.start(new byte[][] {GROUND});
        long start = System.currentTimeMillis();
        p.newGame();
        // Starts at 61 so that the first reading of 60 passes the counting-down check.
        int last = 61;
        long end = 0;
        long menu = 0;
        boolean notice = false;
        while (menu == 0 && System.currentTimeMillis() - start < 80000) {
            // The trial counts wall-clock time, not frames, so each frame is painted 200 ms apart.
            Phone.pause(200);
            p.frame();
            String trial = p.shown("Trial time: ");
            if (trial != null) {
                // Drops the 12-character "Trial time: " prefix to read the seconds left.
                int left = Integer.parseInt(trial.substring(12));
                assertTrue("counts down: " + left + " after " + last, left <= last);
                last = left;
            }
            if (end == 0 && p.shows("TRIAL TIME IS UP!")) {
                end = System.currentTimeMillis() - start;
                notice = p.shows("Press [Menu] to Exit");
            }
            if (p.num("gamePhase") != 6) {
                menu = System.currentTimeMillis() - start;
            }
        }
        assertEquals("last second shown", 0, last);
        // The notice must appear 59 to 62.5 s after start, and the return to the menu 9 to 11.5 s
        // after that.
        assertTrue("trial ended after " + end + " ms", end > 59000 && end < 62500);
        assertTrue(notice);
        assertTrue("menu after " + (menu - end) + " ms more", menu - end > 9000 && menu - end < 11500);
        assertEquals(2, p.num("gamePhase"));
        p.frame();
        assertTrue(p.shows("Main Menu"));
        assertFalse(p.shows("TRIAL TIME IS UP!"));
    }

    @Test
    public void job11SoftKeyLeavesAndResumeReturnsToSameFlight() {
        Phone p = Phone.play();
        p.frames(5);
        DisplayObject me = p.player();
        Object grid = p.get("gridObjects");
        float z = me.position.z;
        // Leaving flight for the menu must freeze the world: a painted menu frame leaves
        // position.z unchanged.
        p.key(-7);
        assertEquals(2, p.num("gamePhase"));
        p.frame();
        assertEquals("frozen in the menu", z, me.position.z, 0.01f);
        assertTrue(p.shows("Resume Game"));
        p.key(-2);
        p.frame();
        assertTrue(p.shows("< Resume Game >"));
        // On Resume Game, the select press switches back to phase 6 at once without setting
        // fireHeld, so the player does not fire on return.
        p.canvas.keyPressed(-5);
        assertEquals(6, p.num("gamePhase"));
        assertFalse("select is not fire", GameData.fireHeld);
        p.canvas.keyReleased(-5);
        p.frame();
        // Resuming keeps the same player and grid objects, and one frame moves the player by its
        // speed again.
        assertSame(me, p.player());
        assertSame(grid, p.get("gridObjects"));
        assertEquals(z - me.speed, me.position.z, 0.5f);
    }

    @Test
    public void job12HighScoresLoadedFromStoreAfterRestart() {
        Phone p = Phone.play();
        p.set("score", Integer.valueOf(120));
        p.set("checkpointsTaken", Integer.valueOf(1));
        // Damage 100 ends the game on the next frame, saving 120 with 25 % for one checkpoint.
        p.player().damage = 100;
        p.frame();
        assertEquals("GAME OVER!", p.get("infoText"));
        // restart keeps the record store but resets scoreTable to zeros; the saved rows must be
        // back in the table once High Scores has opened and painted.
        Phone q = Phone.restart();
        assertEquals(0, GameData.scoreTable[0][0]);
        q.key(-2);
        q.key(-5);
        assertEquals(4, q.num("gamePhase"));
        q.frame();
        assertTrue(q.shows("High Scores") && q.shows("Score") && q.shows("Checkpoint"));
        assertTrue(q.shows("1.") && q.shows("120") && q.shows("25%") && q.shows("5.") && q.shows("0%"));
        assertEquals(120, GameData.scoreTable[0][0]);
        assertEquals(25, GameData.scoreTable[0][1]);
        q.key(-7);
        assertEquals(2, q.num("gamePhase"));
    }

    @Test
    public void job13HelpScrollsWithArrowsAndBackReturns() {
        Phone p = Phone.start();
        p.key(-2);
        p.key(-2);
        p.key(-5);
        assertEquals(5, p.num("gamePhase"));
        p.frame();
        assertTrue(p.shows("Help") && p.shows(GameData.helpLines[0]));
        assertTrue("down arrow", p.shows("region 20 79"));
        assertFalse("no up arrow", p.shows("region 30 79"));
        // tileX serves as the help scroll offset: three held frames give 3, then one frame of -1
        // gives 2, one line per frame held.
        p.canvas.keyPressed(-2);
        p.frames(3);
        p.canvas.keyReleased(-2);
        p.frame();
        assertEquals(3, p.num("tileX"));
        assertFalse(p.shows(GameData.helpLines[0]));
        assertTrue(p.shows(GameData.helpLines[4]) && p.shows("region 30 79"));
        p.canvas.keyPressed(-1);
        p.frame();
        p.canvas.keyReleased(-1);
        assertEquals(2, p.num("tileX"));
        // Holding 56 for more frames than there are lines must stop at the last line and drop the
        // down arrow.
        p.canvas.keyPressed(56);
        p.frames(GameData.helpLines.length + 5);
        p.canvas.keyReleased(56);
        p.frame();
        assertTrue(p.shows(GameData.helpLines[GameData.helpLines.length - 1]));
        assertFalse("no more below", p.shows("region 20 79"));
        p.canvas.keyPressed(-7);
        p.frame();
        p.canvas.keyReleased(-7);
        assertEquals(2, p.num("gamePhase"));
    }

    @Test
    public void job14ExitAsksNoByDefaultAndYesEndsTheMidlet() throws Exception {
        Phone p = Phone.start();
        // -1 wraps from New Game to Exit, and select opens the quit menu on No.
        p.key(-1);
        p.key(-5);
        TextMenu quit = (TextMenu) p.get("quitMenu");
        assertSame(quit, p.get("currentMenu"));
        p.frame();
        assertTrue(p.shows("Quit Game?") && p.shows("< No >") && p.shows("Yes"));
        p.key(-5);
        assertSame(p.get("mainMenu"), p.get("currentMenu"));
        p.frame();
        assertTrue(p.shows("Main Menu"));
        assertEquals(Boolean.FALSE, Phone.get(p.midlet, "destroyed"));
        p.key(-5);
        // -1 moves the quit menu to Yes at index 1; selecting it must destroy the MIDlet, end the
        // threads waiting in the clips, clear io.instance and still save the all-zero score table.
        p.key(-1);
        assertEquals(1, quit.selectedIndex);
        Object[] clips = clips();
        p.key(-5);
        assertEquals(Boolean.TRUE, Phone.get(p.midlet, "destroyed"));
        assertEquals("sound threads end", 0, waitingIn(clips));
        assertNull(io.instance);
        assertEquals("high scores saved", 0, storedScores()[0]);
    }
}
