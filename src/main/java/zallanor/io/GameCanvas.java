/*
 * Runs a MIDP flight-combat game on one full-screen canvas. The constructor fills the primitive
 * tables and loads all shared figures, textures, images and sounds. Key handlers then switch
 * gamePhase and set held-key flags in GameData. paint draws the screen for gamePhase, and in phase
 * 6 it first calls handlePlayerInput and updateGame, which move the player, camera, 7 by 7 tile
 * grid, shots, actors and effects and then test collisions. Many methods share scratch fields such
 * as loopIndex, innerIndex, goalObject and the camera vectors, so buildTile reads the indices its
 * caller left behind. Every timer subtracts the time since lastTime, and paint refreshes lastTime
 * as its final step.
 */
package zallanor.io;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that loads all figures, textures, images and sounds on construction and keeps
 * the scene, camera, HUD and level state.
 * <p>
 * Main gameplay Canvas and 3D rendering engine.
 * <p>
 * Responsibilities:
 * <ul>
 *   <li>Owns the Graphics3D instance and renders 3D primitives each frame.</li>
 *   <li>Manages game state (gamePhase) and the player's input handling.</li>
 * </ul>
 * <p>
 * It routes key presses by gamePhase and builds view-model matrices for micro3d. The transform
 * methods share one set of scratch AffineTrans fields and are not reentrant.
 * <p>
 * It draws every screen of the game from one paint method, chosen by gamePhase. The input and game
 * steps for viewModes 5 and 6 also run from paint, so the game advances only as often as a frame
 * is painted.
 * <p>
 * It holds the camera vectors and the actor, bullet, debris and effect lists, and runs the
 * per-frame actor update. applyActorPose and updateActors write shared scratch fields
 * (loopIndex, goalObject, distance, forward and others), so another caller would overwrite them.
 *
 * @see Graphics3D
 */
public final class GameCanvas
extends Canvas {
    /**
     * Created in initScene. Each paint phase binds it to the Graphics, queues figures and
     * primitives, flushes and releases it, and only then draws 2D text over the frame, so text
     * always lies on top of the 3D image.
     */
    private Graphics3D g3d;
    /**
     * gamePhase picks which block of keyPressed and keyReleased handles a key. It starts at 2, the
     * menu.
     */
    private byte gamePhase = 2;
    /**
     * mainLight has a direction and lights opaqueEffect and transparentEffect. ambientLight has a
     * zero direction and only the second intensity, so the toon and flat effects that use it are
     * lit evenly.
     */
    private Light mainLight;
    private Light ambientLight;
    /**
     * Milliseconds of trial play left. A new game sets it to 60000 and paint counts it down by the
     * real time between frames. After it reaches zero, paint parks it at a fixed negative value
     * and keeps counting to time the return to the menu.
     */
    private long trialTimeLeft = 0L;
    /**
     * The menu that phase 2 draws and moves through. It always points at mainMenu or quitMenu
     * after initMenus, which replaces the separate TextMenu that initScene first assigns here.
     */
    private TextMenu currentMenu;
    private TextMenu mainMenu;
    private TextMenu quitMenu;
    private int pressedKey = 0;
    /**
     * The menu fly-by figure moves 15 units left per frame. Once below -1000 it jumps back to
     * 1000, and flybyRoll restarts between -120 and -76.
     */
    private int flybyX = 2000;
    private int flybyRoll = -140;
    /**
     * Positions of the three background clouds that renderBackground moves right at 1, 5 and 9
     * units per frame. Each wraps after passing 500.
     */
    private int cloud1X = -500;
    private int cloud1Y = 120;
    private int cloud2X = -500;
    private int cloud2Y = 0;
    private int cloud3X = -550;
    private int cloud3Y = -120;
    /**
     * Yaw in degrees for the turning vehicle preview in phase 3. It rises by one per frame and
     * jumps from above 360 back to -360.
     */
    private int previewSpin = 270;
    private int cameraRoll = 0;
    /**
     * A separate realized and prefetched player for sound path 1, started on every gun shot.
     * gunVolume is its volume control, which may stay null when the player offers none.
     */
    private Player gunPlayer = null;
    private VolumeControl gunVolume = null;
    /**
     * The player's object. initScene creates a new one for each game, and applyVehicle then sets
     * its model, texture, trail offsets and flight state.
     */
    private DisplayObject playerObject;
    /**
     * selectedVehicle and savedVehicle hold values 1..5 for applyVehicle.
     */
    private byte selectedVehicle = 1;
    private byte savedVehicle = 1;
    /**
     * Filled width in pixels of the 21-pixel damage gauge, recomputed on every HUD frame from
     * damage and maxDamage.
     */
    private int damageBarWidth;
    /**
     * Step factors for turning and pitching. A key press sets them to 1.0, and updateGame
     * multiplies them by 0.89 each frame, snapping to 0 below 0.01. handlePlayerInput steps by 3
     * or 5 times (1 - ramp), so the step is zero on the first held frame and grows toward full
     * over about forty frames.
     */
    private float yawRamp = 1.0F;
    private float pitchRamp = 1.0F;
    /**
     * Set by key releases and cleared each frame the matching keys are held. turnReleased lets
     * updateGame damp the roll angle, and pitchReleased lets autoHorizon level the pitch.
     */
    private boolean turnReleased = false;
    private boolean pitchReleased = false;
    /**
     * Canvas copies of the near-ground state that updateGame sets while the player is below
     * lowFlightHeight. lowFlight switches the fourth HUD icon, and lowFlightDamping forces the
     * roll damping even while a turn key is held.
     */
    private boolean lowFlight = false;
    private boolean lowFlightDamping = false;
    /**
     * Toggled by KEY_NUM3. While it is set and the pitch keys are released, updateGame multiplies
     * offsetX by 0.9 each frame, easing the pitch back toward zero.
     */
    private boolean autoHorizon = false;
    /**
     * KEY_NUM9 toggles the gauges and KEY_POUND toggles showStatus. The status text block is also
     * shown whenever gameOver is set.
     */
    private boolean showGauges = true;
    private boolean showStatus = false;
    private boolean gameOver = false;
    /**
     * Scratch string reused by nearly every drawString call in paint, so its value only matters
     * between an assignment and the draw that follows.
     */
    private String statusText = "Nothing...";
    /**
     * True selects the gun, which fires single type 50 shots every 5 frames. False selects the
     * heavier shot, which pairs a type 50 with a type 54 beam and waits 30 frames. KEY_STAR
     * toggles it and clears both burst counters.
     */
    private boolean gunSelected = true;
    /**
     * Burst bookkeeping for the gun. A fire press with no shots fired loads 5 shots. Each shot
     * decrements burstShotsLeft and increments burstShotsFired, and releasing fire after 5 have
     * fired resets both to zero.
     */
    private int burstShotsLeft = 0;
    private int burstShotsFired = 0;
    /**
     * Live type 1 drones and live type 3 to 5 targets. buildTile raises them as it spawns, and
     * removals and kills lower them. Both must be zero before buildTile rolls a new random enemy
     * and before checkStageComplete reports the area clear.
     */
    private int liveDrones = 0;
    private int liveTargets = 0;
    /**
     * Lets a map type 7 tile spawn only once per game. Later type 7 tiles are built as plain type
     * 25 ground instead.
     */
    private boolean hqPlaced = false;
    /**
     * Holds the shared transform returned by a helper long enough to copy it into matrixValues. It
     * is the same object as rotTransY, not a private copy.
     */
    private AffineTrans tempTrans = new AffineTrans();
    /**
     * This receives the 3x4 AffineTrans row by row (m00..m03, m10..m13, m20..m23) in fixed point,
     * with 4096 as 1.0.
     */
    private int[] matrixValues = new int[12];
    /**
     * Camera eye in integer engine units, with cameraPosF as the float copy used for distance and
     * cull tests. updateGame writes both every frame.
     */
    private Vector3D cameraPos;
    private Vector3 cameraPosF;
    /**
     * View direction scaled to length 4096 for lookAt. cameraLookF is the normalised float copy
     * that the view-cone culling and the cockpit heading read.
     */
    private Vector3D cameraLook;
    private Vector3 cameraLookF;
    /**
     * Up vector passed to lookAt. The shown code only ever sets it to +Y at 4096, and the saves
     * and restores around the fixed-camera transforms keep it there.
     */
    private Vector3D cameraUp;
    /**
     * horizonPitch places the painted horizon. cameraPitch is the pitch of the look direction in
     * the anchored view, and smoothPitch is the player's pitch with a lag, eased each frame in
     * updateGame.
     */
    private float horizonPitch = 0.0F;
    private float cameraPitch = 0.0F;
    private float smoothPitch = 0.0F;
    /**
     * Save slots for the three camera vectors while they are swapped for the fixed origin camera.
     * Every swap overwrites them, so they hold no value between uses.
     */
    private Vector3D viewPos;
    private Vector3D viewLook;
    private Vector3D viewUp;
    /**
     * tempVecA is the camera offset in the player's frame. tempVecB receives it transformed into
     * world space when updateGame places the chase camera.
     */
    private Vector3D tempVecA;
    private Vector3D tempVecB;
    /**
     * The chase camera position of the current frame, before any anchoring. The release blend
     * slides back toward this point.
     */
    private Vector3 chasePoint;
    private Vector3 velocityF;
    /**
     * The fixed camera spot used while cameraView is 1. In chase view it follows the chase
     * position every frame, so switching to view 1 starts from where the camera already is.
     */
    private Vector3 anchoredPoint;
    /**
     * 0 is the chase camera behind the player and 1 the anchored view. KEY_NUM0 or a crash
     * requests the change to 1, and a second KEY_NUM0 requests the return to 0.
     */
    private byte cameraView = 0;
    /**
     * Flags and weights for the blends into and out of the anchored view. A request becomes a
     * running blend at the next updateGame. anchorBlend falls from 1 to below 0, and releaseBlend
     * falls from 1 to below 0.1.
     */
    private boolean releaseRequested = false;
    private boolean releaseBlending = false;
    private float releaseBlend = 0.0F;
    private boolean anchorRequested = false;
    private boolean anchorBlending = false;
    private float anchorBlend = 1.0F;
    /**
     * Direction scratch. The cull tests assign the result of GameData.subtract here and then
     * normalise it.
     */
    private Vector3 moveDir;
    /**
     * speed, heading, tempFloat and distance are float scratch shared across methods. They hold
     * dot products, lengths, angles in degrees or speeds for as long as one calculation needs
     * them.
     */
    private float speed = 0.0F;
    private float heading = 0.0F;
    private float tempFloat = 0.0F;
    private float roll = 0.0F;
    private float lift = 0.0F;
    /**
     * Scratch vector, usually a normalised direction toward a target. It is reassigned from
     * GameData results rather than updated in place.
     */
    private Vector3 forward;
    /**
     * Int scratch, such as a y offset on several screens; each user sets it before use.
     */
    private int tempInt = 1;
    private float distance = 0.0F;
    private Vector3 sideDir;
    private Vector3 upDir;
    /**
     * Temporaries that hold newly created objects before they go into a list. Each keeps pointing
     * at the last object made, and that object stays in its list.
     */
    private DisplayObject selectedObject;
    private DisplayObject shadowObject;
    private DisplayObject markerObject;
    /**
     * Object lists by role. effectObjects holds particles, trails and explosions updated in
     * updateObjects, and decals holds ground marks. playerShots holds the player's projectiles,
     * enemyShots holds the actors' projectiles, and actors holds enemies, ground targets and
     * checkpoints.
     */
    private Vector effectObjects;
    private Vector decals;
    private Vector playerShots;
    private Vector enemyShots;
    private Vector actors;
    /**
     * The object the running loop is working on. paint, updateGame and its helpers all overwrite
     * it, so it is only valid inside one loop body.
     */
    private DisplayObject goalObject;
    /**
     * The second object of a pair in updateCollisions, such as the actor being tested against the
     * player or a shot.
     */
    private DisplayObject startObject;
    private DisplayObject groundObject;
    /**
     * The tiles around the player, 7 rows of 7 built by buildTile. They are stored row by row from
     * row offset -3 to 3, and within a row from column offset -3 to 3.
     */
    private Vector gridObjects;
    /**
     * Both layouts use near 32, angle 512 and the screen centre. layout clips at 4096 and
     * farLayout at 8192, and farLayout is used for drones and type 7 so they stay visible farther
     * away.
     */
    private FigureLayout layout;
    private FigureLayout farLayout;
    /**
     * Five effect presets built in initScene from a shading type, a light and a transparency flag.
     * paint picks one per kind of object.
     */
    private Effect3D opaqueEffect;
    private Effect3D transparentEffect;
    private Effect3D toonEffect;
    private Effect3D flatEffect;
    private Effect3D flatTransparentEffect;
    /**
     * Position and angles passed to the transform helpers for the current draw. The angles are in
     * 4096-per-turn units and are set just before each call.
     */
    private Vector3D figurePos;
    private Vector3D figureAngles;
    /**
     * Axis of the extra roll that axisRotatedTransform and worldAxisTransform apply in model
     * space. It points along -Z.
     */
    private Vector3D rollAxis;
    /**
     * World axes used in dot products. axisZ points along -Z, the default look direction, so a dot
     * with cameraLookF of 1 means facing straight ahead.
     */
    private Vector3 axisX;
    private Vector3 axisY;
    private Vector3 axisZ;
    /**
     * Scratch matrices shared by all the transform helpers and by updateGame. None of them keeps a
     * value between calls, and rotTransY doubles as the returned result.
     */
    private AffineTrans viewTrans;
    private AffineTrans worldTrans;
    private AffineTrans modelTrans;
    private AffineTrans rotTransX;
    private AffineTrans rotTransY;
    private AffineTrans rotTransZ;
    private AffineTrans scaleTrans;
    /**
     * Static, so every GameCanvas loads into the same arrays and a new instance overwrites the
     * previous contents.
     * They are sized from the GameData lists and indexed by the model, texture and image numbers
     * used in paint.
     */
    private static Figure[] figures = new Figure[GameData.modelPaths.length];
    private static Texture[] figureTextures = new Texture[GameData.modelPaths.length];
    private static Texture[] textures = new Texture[GameData.shadowTexturePaths.length];
    private static Image[] images = new Image[GameData.backgroundImagePaths.length];
    private static ActionTable[] actionTables = new ActionTable[GameData.modelPaths.length];
    /**
     * Animation frame index passed to setPosture, shifted left 16 bits. updateGame and the menu
     * screens each advance it once per frame.
     */
    private int actionFrame = 0;
    /**
     * Highest actionFrame value before it wraps back to 0.
     */
    private int cStarMode = 2;
    /**
     * paint returns at once until loadResources finishes setting everything up.
     */
    private boolean resourcesLoaded = false;
    /**
     * Canvas size cached in initScene. The phase-6 drawing reads these, while the menus and text
     * call getWidth and getHeight directly.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Top of the 100-pixel side gauges, centred vertically.
     */
    private int hudY;
    /**
     * A quarter of the height. It is the horizon row on the menu screens and the base of the
     * pitch-shifted horizon in play.
     */
    private int hudHeight;
    /**
     * Left edge of the 100-pixel-wide compass strip and of the weapon icon row, centred
     * horizontally.
     */
    private int hudX;
    /**
     * Screen row dividing the sky fill from the ground fill in phase 6. It is clamped to the
     * canvas and also sets the background image row.
     */
    private int horizonY;
    /**
     * viewHeading scrolls the background images. yawDegrees is the player's yaw in whole degrees,
     * anchoredYaw is the yaw when the anchor was last placed, and cockpitHeading is the heading
     * derived from the anchored view direction.
     */
    private int viewHeading;
    private int yawDegrees;
    private int anchoredYaw;
    private int cockpitHeading;
    /**
     * Whether anchoredYaw and the current yaw share a sign. When false, the release blend in
     * updateGame runs twice as fast.
     */
    private boolean yawSignsMatch = true;
    /**
     * Copy of viewHeading that positions the row of repeated background images.
     */
    private int backgroundAngle;
    /**
     * Loop counters shared by many methods. buildTile reads innerIndex as the row offset and
     * loopIndex as the column offset, so callers must leave them set to the cell they want.
     */
    private int loopIndex;
    private int innerIndex;
    /**
     * General int scratch. tileX doubles as the first help line shown and as a map row in
     * checkStageComplete, and tileRow holds collision gaps and screen x values.
     */
    private int tileX;
    private int tileY;
    private int tileCol;
    private int tileRow;
    private int tileValue;
    /**
     * Float scratch for the turn step of actors and for the spacing of trail puffs.
     */
    private float deltaX;
    private float deltaZ;
    private int gridX;
    private int gridZ;
    /**
     * Position in gridObjects while a row or column of tiles is inserted or removed.
     */
    private int gridIndex;
    /**
     * Set inside the collision loops when the current shot must be removed once its inner checks
     * finish.
     */
    private boolean removeShot = false;
    /**
     * gridCenterX is the X of the current cell centre, starting at 0 and moving only in steps of 1000.
     * gridCenterZ is the Z counterpart, and playerColumn/playerRow count the cells moved.
     */
    private int gridCenterX = 0;
    /**
     * -1, 0 or 1: the grid step taken this frame along x. gridShiftZ is the same for z.
     */
    private byte gridShiftX = 0;
    private int gridCenterZ = 0;
    private byte gridShiftZ = 0;
    /**
     * One row per LevelMap row, 5 tiles wide, filled in loadResources.
     * The size is taken from LevelMap.tiles when the canvas is created, so LevelMap must already
     * be loaded then.
     */
    private byte[][] mapTiles = new byte[LevelMap.tiles.length][5];
    /**
     * Set by checkStageComplete to 1 when any work tile remains on the map, and to 0 otherwise.
     */
    private int workTilesLeft = 0;
    /**
     * True while a starting grid is built, which keeps buildTile from rolling random spawns.
     */
    private boolean buildingFirstGrid = true;
    /**
     * Map column of the player. buildColumn is the column being built, and lastColumn is the
     * highest valid column. The row fields follow the same pattern.
     */
    private int playerColumn = 0;
    private int buildColumn = 0;
    private int lastColumn = 0;
    private int playerRow = 0;
    private int buildRow = 0;
    private int lastRow = 0;
    /**
     * Tile type chosen by the current buildTile call, including the border and spawn
     * substitutions.
     */
    private byte buildTileType = 0;
    /**
     * Whether buildTile creates an actor or decal for the current type, or returns the tile
     * itself.
     */
    private boolean spawnAsActor = false;
    /**
     * Checkpoints collected out of checkpointTotal. Both the status screen and the high score
     * table show them as a percentage.
     */
    private int checkpointsTaken = 0;
    private int checkpointTotal = 4;
    /**
     * Set when a type 30 tile is built and cleared when it is collected or removed. While set,
     * buildTile rolls no further type 30 tiles.
     */
    private boolean checkpointOnMap = false;
    /**
     * Limits the low-health "Find Checkpoint!" warning to once until a checkpoint is collected.
     */
    private boolean findCheckpointShown = false;
    /**
     * Points: 10 per kill and 1000 for the type 7 headquarters. The score is stored with the
     * checkpoint percentage in the high score table.
     */
    private int score = 0;
    /**
     * Damage of the most recent shot. handlePlayerInput recomputes it on every shot from
     * gunBaseDamage or missileBaseDamage and bonusPower.
     */
    private int shotDamage = 30;
    private int gunBaseDamage = 30;
    /**
     * Percent bonus to shot damage. Each checkpoint adds 50 and nothing caps it.
     */
    private int bonusPower = 0;
    private int missileBaseDamage = 120;
    /**
     * This is shared by all canvases. There is one player per entry in GameData.soundPaths, and
     * the index is the sound number used in wake calls. updateGame wakes entry 12, so that table
     * needs at least 13 entries.
     */
    private static SoundPlayer[] soundClips = new SoundPlayer[GameData.soundPaths.length];
    /**
     * Index of the sound clip just woken, one of 3 to 11 depending on the event.
     */
    private byte currentSound = 0;
    /**
     * Time at the end of the previous paint. Every countdown subtracts the current time minus this
     * value.
     */
    private long lastTime = System.currentTimeMillis();
    /**
     * Duration of the last painted frame in milliseconds.
     */
    private long frameTime = 200L;
    /**
     * frameTimeSum and frameSamples start at 200 and 10, seeding an average of 20 ms per frame.
     */
    private long frameTimeSum = 200L;
    private long frameSamples = 10L;
    /**
     * Millisecond gates that keep sounds from piling up. paint counts each down to exactly 0, and
     * the sound checks test for 0 or for a bound.
     */
    private long explosionSoundGate = 0L;
    private long nearMissSoundGate = 0L;
    private long impactSoundGate = 0L;
    /**
     * Milliseconds during which handlePlayerInput ignores input in phase 6. A new game sets 500.
     */
    private long inputBlock = 0L;
    /**
     * Never reset in this code, so only the first phase-6 frame of this canvas shows a random
     * control hint.
     */
    private boolean controlHintShown = false;
    /**
     * Three text slots with their own timers: message near the top, infoText mid-screen and
     * hintText in a box at the bottom. The first two are drawn and timed only in phase 6 and are
     * dropped in any other phase.
     */
    private boolean messageVisible = false;
    private long messageTime = 0L;
    private String message = "Nothing to do...";
    private boolean infoVisible = false;
    private long infoTime = 0L;
    private String infoText = "Nothing to do...";
    private boolean hintVisible = false;
    private long hintTime = 0L;
    private String hintText = "Nothing to do...";
    /**
     * Primitive command words and data arrays for renderPrimitives. Each block holds the command,
     * the vertices, one normal, the texture coordinates and a colour in the order renderPrimitives
     * takes them.
     */
    private int beamQuadCommand = 67110944;
    private int[] beamQuadVertices;
    private int[] beamQuadNormal;
    private int[] beamQuadTexCoords;
    private int[] beamQuadColor;
    private int streakQuadCommand;
    private int[] streakQuadVertices;
    private int[] streakQuadNormal;
    private int[] streakQuadTexCoords;
    private int[] streakQuadColor;
    /**
     * Strip primitive for the shot types 50 and 52, 10 wide and 200 long in the XZ plane.
     * stripColors picks its colour by animType.
     */
    private int stripCommand;
    private int[] stripVertices;
    private int[] stripNormal;
    private int[] stripTexCoords;
    private int[][] stripColors;
    /**
     * Floor quad rewritten before each draw for shadows and decals. floorTexCoords spans 32 texels
     * and floorTexCoordsLarge 64.
     */
    private int floorCommand;
    private int[] floorVertices;
    private int[] floorNormal;
    private int[] floorTexCoords;
    private int[] floorTexCoordsLarge;
    private int[] floorColor;
    /**
     * Billboard sprites. spritePos is an offset from the layout's translation, and spriteParams
     * holds size, angle and texture rectangle. spriteCommandAlt is used only by effect type 63.
     */
    private int spriteCommand;
    private int spriteCommandAlt;
    private int[] spritePos;
    private int[] spriteNormal;
    private int[] spriteParams;
    private int[] spriteColor;
    /**
     * Same layout as the sprite block, drawn with toonEffect for the standing billboards and the
     * type 79 and 80 effects.
     */
    private int keyedSpriteCommand;
    private int[] keyedSpritePos;
    private int[] keyedSpriteNormal;
    private int[] keyedSpriteParams;
    private int[] keyedSpriteColor;
    /**
     * A line from the layout origin to linePoints[3..5]. Effect type 67 rewrites the end point
     * before each draw, and lineColors is indexed by a shot's animType.
     */
    private int lineCommand;
    private int[] linePoints;
    private int[] lineNormal;
    private int[] lineTexCoords;
    private int[] lineColor;
    private int[][] lineColors;
    /**
     * Int scratch for random picks in paint and buildTile.
     */
    private int lineCount;

    /**
     * Builds everything a game needs, in order: the scene objects, the gun player, every sound
     * clip, figures with their textures and action tables, shadow textures, images, a copy of the
     * map and the first tile grid. resourcesLoaded stays false until the end, so paint draws
     * nothing meanwhile.
     */
    private void loadResources() {
		resourcesLoaded = false;
		// initScene must run first because it creates g3d, the lists and gridObjects that the grid
		// build at the end fills.
		initScene();

		try {
			// A realized and prefetched player lets each gun shot start at once. Any failure here
			// is printed and loading carries on with the other sounds.
			gunPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream(GameData.soundPaths[1]), "audio/amr");
			gunPlayer.realize();
			gunPlayer.prefetch();
			// The control may be missing, so the level is set only when the lookup returned one.
			gunVolume = (VolumeControl) gunPlayer.getControl("VolumeControl");
			if (gunVolume != null) {
				gunVolume.setLevel(100);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// One SoundPlayer per sound path, stored by index so wake calls such as soundClips[12]
		// name a path entry directly. Each one's volume control is set to full where present.
		for (loopIndex = 0; loopIndex < soundClips.length; ++loopIndex) {
			soundClips[loopIndex] = new SoundPlayer(GameData.soundPaths[loopIndex], "audio/amr");
			SoundPlayer clip = soundClips[loopIndex];
			if (clip.volumeControl != null) {
				clip.volumeControl.setLevel(100);
			}
		}
		try {
			// Holds the last texture loaded so a later PREVIOUS_TEXTURE entry can share it. It is
			// null until the first real texture.
			Texture texture = null;
			// Each model entry takes three slots: figure, texture, action table.
			for (loopIndex = 0; loopIndex < figures.length; loopIndex += 3) {
				// Each figure is stored at the index of its path entry, so only every third slot
				// is filled. This is why the model ids used in paint are 0, 3, 6, 9, 12 and 24.
				figures[loopIndex] = new Figure(GameData.modelPaths[loopIndex]);
				if (GameData.modelPaths[loopIndex + 1] == "NOTEXTURE") {
					figureTextures[loopIndex] = null;
				} else if (GameData.modelPaths[loopIndex + 1] == "PREVIOUS_TEXTURE") {
					figures[loopIndex].setTexture(texture);
				} else {
					texture = new Texture(GameData.modelPaths[loopIndex + 1], true);
					figures[loopIndex].setTexture(texture);
				}
				// Figures without an action table keep a null slot, and paint checks for null
				// before calling setPosture.
				if (GameData.modelPaths[loopIndex + 2] == "NOACTIONTABLE") {
					actionTables[loopIndex] = null;
				} else {
					actionTables[loopIndex] = new ActionTable(GameData.modelPaths[loopIndex + 2]);
					// Puts the figure in an initial posture of action 0 so it has a valid pose
					// before its first frame.
					figures[loopIndex].setPosture(actionTables[loopIndex], 0, 2);
				}
			}
		} catch (Exception exception) {
			// A failure ends the model loop early. Models loaded before it stay, later slots stay
			// null, and loading goes on with the shadow textures.
			exception.printStackTrace();
		}
		try {
			// Shadow and sprite textures, referred to by index in paint. renderBackground needs
			// index 14 and the tile shadows need 17.
			for (loopIndex = 0; loopIndex < textures.length; ++loopIndex) {
				textures[loopIndex] = new Texture(GameData.shadowTexturePaths[loopIndex], true);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		try {
			// images[0] is the repeated horizon strip, images[1] the single horizon image,
			// images[2] the HUD sheet and images[3] the compass strip, as paint uses them.
			for (loopIndex = 0; loopIndex < images.length; ++loopIndex) {
				images[loopIndex] = Image.createImage(GameData.backgroundImagePaths[loopIndex]);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// mapTiles keeps an untouched copy of the first five columns of each row. Play overwrites
		// map cells with 25 or 73, and a new game copies this back.
		for (loopIndex = 0; loopIndex < LevelMap.tiles.length; ++loopIndex) {
			for (innerIndex = 0; innerIndex < 5; ++innerIndex) {
				mapTiles[loopIndex][innerIndex] = LevelMap.tiles[loopIndex][innerIndex];
			}
		}
		// The player starts in the last row and the middle column. With 5 columns that is column
		// 2.
		playerRow = LevelMap.tiles.length - 1;
		lastRow = LevelMap.tiles.length - 1;
		playerColumn = (LevelMap.tiles[0].length - 1) / 2;
		lastColumn = LevelMap.tiles[0].length - 1;
		// innerIndex and loopIndex are the row and column offsets that buildTile reads, so these
		// loops must use exactly these fields, and in this row-by-row order.
		for (innerIndex = -3; innerIndex < 4; ++innerIndex) {
			for (loopIndex = -3; loopIndex < 4; ++loopIndex) {
				gridObjects.addElement(buildTile());
			}
		}
		resourcesLoaded = true;
	}

	/**
	 * Ends every sound clip's thread and closes the clips' and the gun's players.
	 */
	void closeSounds() {
		for (int i = 0; i < soundClips.length; ++i) {
			if (soundClips[i] != null) soundClips[i].close();
		}
		if (gunPlayer != null) gunPlayer.close();
	}

	/**
	 * Creates the scene state from scratch. A new game calls it again, which replaces the player,
	 * the lists, the menus and the camera vectors but keeps the loaded figures, textures and
	 * sounds.
	 */
	private void initScene() {
		g3d = new Graphics3D();
		// The Light values are the direction followed by two intensities, with 4096 as 1.0 in
		// micro3d fixed point.
		mainLight = new Light(new Vector3D(-146, 293, 439), 3500, 1600);
		ambientLight = new Light(new Vector3D(0, 0, 0), 0, 4096);
		// The player starts 500 units up at the origin and is created with type 0. applyVehicle
		// then sets its model, texture and motion from selectedVehicle.
		playerObject = new DisplayObject(new Vector3(0.0F, 500.0F, 0.0F), (byte) 0);
		applyVehicle(selectedVehicle);
		// Read here, after the constructor has switched to full-screen mode, so the sizes are the
		// full-screen ones.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// The 100-pixel-wide compass and the 100-pixel-tall gauges are centred from these values.
		hudX = getWidth() / 2 - 50;
		hudY = getHeight() / 2 - 50;
		hudHeight = getHeight() / 4;
		getHeight();
		getHeight();
		getHeight();
		cameraPos = new Vector3D(0, 0, 0);
		cameraPosF = new Vector3(0.0F, 0.0F, 0.0F);
		// The default camera looks down -Z with +Y up, scaled to 4096. updateGame replaces these
		// values every frame.
		cameraLook = new Vector3D(0, 0, -4096);
		cameraLookF = new Vector3(0.0F, 0.0F, -1.0F);
		cameraUp = new Vector3D(0, 4096, 0);
		viewPos = new Vector3D(0, 0, 0);
		viewLook = new Vector3D(0, 0, -4096);
		viewUp = new Vector3D(0, 4096, 0);
		tempVecA = new Vector3D(0, 0, 0);
		tempVecB = new Vector3D(0, 0, 0);
		chasePoint = new Vector3(0.0F, 0.0F, 0.0F);
		velocityF = new Vector3(0.0F, 0.0F, 0.0F);
		anchoredPoint = new Vector3(0.0F, 0.0F, 0.0F);
		new Vector3(0.0F, 0.0F, 0.0F);
		forward = new Vector3(0.0F, 0.0F, -1.0F);
		new Vector3(0.0F, 1.0F, 0.0F);
		new Vector3(1.0F, 0.0F, 0.0F);
		new Vector3(0.0F, 0.0F, 0.0F);
		new Vector3(0.0F, 0.0F, 0.0F);
		moveDir = new Vector3();
		new Vector3();
		sideDir = new Vector3();
		upDir = new Vector3();
		new Vector3();
		// Start as empty objects. Each shot and effect that the game later creates replaces them.
		shadowObject = new DisplayObject();
		markerObject = new DisplayObject();
		effectObjects = new Vector();
		decals = new Vector();
		playerShots = new Vector();
		enemyShots = new Vector();
		actors = new Vector();
		groundObject = new DisplayObject();
		gridObjects = new Vector();
		// Both layouts centre the projection on the screen. They differ only in the far clip
		// distance.
		layout = new FigureLayout();
		layout.setPerspective(32, 4096, 512);
		layout.setCenter(getWidth() / 2, getHeight() / 2);
		farLayout = new FigureLayout();
		farLayout.setPerspective(32, 8192, 512);
		farLayout.setCenter(getWidth() / 2, getHeight() / 2);
		// opaqueEffect and transparentEffect use mainLight. toonEffect, flatEffect and
		// flatTransparentEffect use ambientLight, and toonEffect is the only one with shading type
		// 1.
		opaqueEffect = new Effect3D();
		opaqueEffect.setShadingType(0);
		opaqueEffect.setLight(mainLight);
		opaqueEffect.setTransparency(false);
		transparentEffect = new Effect3D();
		transparentEffect.setShadingType(0);
		transparentEffect.setLight(mainLight);
		transparentEffect.setTransparency(true);
		toonEffect = new Effect3D();
		toonEffect.setShadingType(1);
		toonEffect.setLight(ambientLight);
		toonEffect.setTransparency(true);
		flatEffect = new Effect3D();
		flatEffect.setShadingType(0);
		flatEffect.setLight(ambientLight);
		flatEffect.setTransparency(false);
		flatTransparentEffect = new Effect3D();
		flatTransparentEffect.setShadingType(0);
		flatTransparentEffect.setLight(ambientLight);
		flatTransparentEffect.setTransparency(true);
		// Reused for every draw, so each draw sets them before calling a transform helper.
		figurePos = new Vector3D(0, 0, 0);
		figureAngles = new Vector3D(0, 0, 0);
		new Vector3D(4096, 4096, 4096);
		new Vector3D(4096, 0, 0);
		new Vector3D(0, 4096, 0);
		// Roll axis along -Z, the axis the forward vector is taken from in updateGame.
		rollAxis = new Vector3D(0, 0, -4096);
		axisX = new Vector3(1.0F, 0.0F, 0.0F);
		axisY = new Vector3(0.0F, 1.0F, 0.0F);
		axisZ = new Vector3(0.0F, 0.0F, -1.0F);
		viewTrans = new AffineTrans();
		worldTrans = new AffineTrans();
		modelTrans = new AffineTrans();
		rotTransX = new AffineTrans();
		rotTransY = new AffineTrans();
		rotTransZ = new AffineTrans();
		scaleTrans = new AffineTrans();
		// initMenus fills mainMenu and quitMenu and points currentMenu at mainMenu.
		currentMenu = new TextMenu();
		mainMenu = new TextMenu();
		new TextMenu();
		new TextMenu();
		new TextMenu();
		quitMenu = new TextMenu();
		initMenus();
	}

	/**
	 * Fills the primitive tables first, because paint and loadResources rely on them. It then
	 * enters full-screen mode and loads everything, so the canvas is ready once the constructor
	 * returns.
	 */
	public GameCanvas() {
		super();
		// A 10 by 10 quad in the XZ plane. Effect type 54 overwrites its x and z extents from the
		// object's scale before each draw.
		beamQuadVertices = new int[]{-5, 0, 5, 5, 0, 5, 5, 0, -5, -5, 0, -5};
		beamQuadNormal = new int[]{0, 4096, 0};
		beamQuadTexCoords = new int[8];
		beamQuadColor = new int[]{16777215};
		streakQuadCommand = 67110992;
		// Quad later rewritten in full by effect type 55 for each streak.
		streakQuadVertices = new int[]{-5, 0, -5, 5, 0, -5, 5, 0, 0, -5, 0, 0};
		streakQuadNormal = new int[]{0, 4096, 0};
		streakQuadTexCoords = new int[8];
		streakQuadColor = new int[]{1644825};
		// The strip runs from z 100 to z -100 and is 10 wide. Shots of type 50 and 52 turn it
		// about rollAxis to face the camera.
		stripCommand = 67110912;
		stripVertices = new int[]{-5, 0, 100, 5, 0, 100, 5, 0, -100, -5, 0, -100};
		stripNormal = new int[]{0, 4096, 0};
		stripTexCoords = new int[8];
		int[] orangeColor = new int[]{16752640};
		// Seven colour sets, one per animType value a shot can carry.
		stripColors = new int[][]{{16777215}, {16711680}, {16711808}, {5308240}, {16777040}, {8440063}, {16752640}};
		int[] wallVertices = new int[]{-100, 0, 0, 100, 0, 0, 100, 150, 0, -100, 150, 0};
		int[] wallNormal = new int[]{0, 0, 4096};
		int[] wallTexCoords = new int[]{0, 63, 63, 63, 63, 0, 0, 0};
		int[] groundVertices = new int[]{
				-500, 0, -500, -168, 0, -500, -168, 0, -168, -500, 0, -168,
				-168, 0, -500, 168, 0, -500, 168, 0, -168, -168, 0, -168,
				168, 0, -500, 500, 0, -500, 500, 0, -168, 168, 0, -168,
				-500, 0, -168, -168, 0, -168, -168, 0, 168, -500, 0, 168,
				-168, 0, -168, 168, 0, -168, 168, 0, 168, -168, 0, 168,
				168, 0, -168, 500, 0, -168, 500, 0, 168, 168, 0, 168,
				-500, 0, 168, -168, 0, 168, -168, 0, 500, -500, 0, 500,
				-168, 0, 168, 168, 0, 168, 168, 0, 500, -168, 0, 500,
				168, 0, 168, 500, 0, 168, 500, 0, 500, 168, 0, 500};
		int[] groundNormal = new int[]{0, 4096, 0};
		int[] groundTexCoords = new int[]{
				0, 0, 85, 0, 85, 85, 0, 85,
				85, 0, 170, 0, 170, 85, 85, 85,
				170, 0, 255, 0, 255, 85, 170, 85,
				0, 85, 85, 85, 85, 170, 0, 170,
				85, 85, 170, 85, 170, 170, 85, 170,
				170, 85, 255, 85, 255, 170, 170, 170,
				0, 170, 85, 170, 85, 255, 0, 255,
				85, 170, 170, 170, 170, 255, 85, 255,
				170, 170, 255, 170, 255, 255, 170, 255};
		// A 200 by 200 floor quad. The shadow and decal code overwrite all twelve vertex values
		// with each object's half sizes.
		floorCommand = 67121264;
		floorVertices = new int[]{-100, 0, -100, 100, 0, -100, 100, 0, 100, -100, 0, 100};
		floorNormal = new int[]{0, 4096, 0};
		// floorTexCoords covers texels 0 to 31, and floorTexCoordsLarge, used for the type 73
		// decals, covers 0 to 63.
		floorTexCoords = new int[]{0, 0, 31, 0, 31, 31, 0, 31};
		floorTexCoordsLarge = new int[]{0, 0, 63, 0, 63, 63, 0, 63};
		floorColor = new int[1];
		spriteCommand = 83890256;
		spriteCommandAlt = 83890288;
		spritePos = new int[3];
		spriteNormal = new int[]{4096};
		// Default width and height 200, angle 0 and the full 0,0 to 63,63 texture rectangle. Every
		// sprite draw overwrites them.
		spriteParams = new int[]{200, 200, 0, 0, 0, 63, 63, 0};
		spriteColor = new int[1];
		keyedSpriteCommand = 83890192;
		keyedSpritePos = new int[3];
		keyedSpriteNormal = new int[]{4096};
		keyedSpriteParams = new int[]{200, 200, 0, 0, 0, 63, 63, 0};
		keyedSpriteColor = new int[1];
		lineCommand = 33556480;
		// The line starts at the origin and by default ends 128 along z. Effect type 67 moves the
		// end point.
		linePoints = new int[]{0, 0, 0, 0, 0, 128};
		lineNormal = new int[1];
		lineTexCoords = new int[1];
		lineColor = new int[]{16777215};
		lineColors = new int[][]{{16777215}, {16711680}, {16711808}, {5308240}, {16777040}, {8440063}, {16752640}};
		lineCount = 0;
		this.setFullScreenMode(true);
		// Loading runs on the constructor's thread, and paint returns early until it has finished.
		loadResources();
	}


    /**
     * Routes each press by gamePhase. The blocks run in the order 4, 5, 3, 2, 6, so a phase set by
     * one block is only handled again by a later block. Where a later block would catch the same
     * press, keyCode is zeroed.
     */
    protected final void keyPressed(int keyCode) {
        // High score screen: select, fire and soft keys all lead back to the main menu. Other keys
        // do nothing here.
        if (this.gamePhase == 4) {
            // pressedKey is only scratch for the key code in switches and is reset to 0
            // afterwards.
            this.pressedKey = keyCode;
            switch (this.pressedKey) {
                case -11:
                case -8:
                case -7:
                case -6:
                case -5:
                case KEY_NUM5:

                    this.pressedKey = 0;
                    // Zeroing keyCode stops the phase-2 block further down from handling this same
                    // press, now that gamePhase has just become 2.
                    keyCode = 0;
                    this.gamePhase = 2;
                    break;
            }
        }

        // Help screen. Only the held flags are set here. updateInputState reads them from paint on
        // every frame, so holding a direction scrolls one line per painted frame.
        if (this.gamePhase == 5) {
            if (keyCode == -1 || keyCode == KEY_NUM2) {
                GameData.upHeld = true;
            }

            if (keyCode == -2 || keyCode == KEY_NUM8) {
                GameData.downHeld = true;
            }

            if (keyCode == -3 || keyCode == KEY_NUM4) {
                GameData.leftHeld = true;
            }

            if (keyCode == -4 || keyCode == KEY_NUM6) {
                GameData.rightHeld = true;
            }

            // The back flag makes updateInputState return to the menu on the next paint.
            if (keyCode == -7) {
                GameData.backHeld = true;
            }
        }

        // Vehicle selector: soft keys cancel, select starts a new game, and the direction keys
        // cycle the five vehicles with a live preview.
        if (this.gamePhase == 3) {
            this.pressedKey = keyCode;

            switch(this.pressedKey) {
                case -11:
                case -8:
                case -7:
                    this.pressedKey = 0;
                    keyCode = 0;
                    // Cancel restores the mode saved in savedVehicle when the selector was entered
                    // and reapplies it.
                    this.selectedVehicle = this.savedVehicle;
                    this.applyVehicle(this.selectedVehicle);
                    this.gamePhase = 2;
                    break;
                case -6:
                case -5:
                case KEY_NUM5:

                    this.pressedKey = 0;
                    keyCode = 0;
                    // reset the game state and rebuild the level
                    this.autoHorizon = false;
                    this.showGauges = true;
                    this.showStatus = false;
                    this.gameOver = false;
                    this.gunSelected = true;
                    this.liveDrones = 0;
                    this.liveTargets = 0;
                    this.hqPlaced = false;
                    this.horizonPitch = 0.0F;
                    this.cameraPitch = 0.0F;
                    this.smoothPitch = 0.0F;
                    this.cameraView = 0;
                    this.releaseRequested = false;
                    this.releaseBlending = false;
                    this.releaseBlend = 0.0F;
                    this.anchorRequested = false;
                    this.anchorBlending = false;
                    this.anchorBlend = 1.0F;
                    // The grid centre and map position restart at the origin before the map is
                    // rebuilt below.
                    this.gridCenterX = 0;
                    this.gridShiftX = 0;
                    this.gridCenterZ = 0;
                    this.gridShiftZ = 0;
                    this.playerColumn = 0;
                    this.buildColumn = 0;
                    this.lastColumn = 0;
                    this.playerRow = 0;
                    this.buildRow = 0;
                    this.lastRow = 0;
                    this.buildTileType = 0;
                    this.spawnAsActor = false;
                    this.checkpointsTaken = 0;
                    this.checkpointOnMap = false;
                    this.findCheckpointShown = false;
                    this.score = 0;
                    this.shotDamage = 30;
                    this.gunBaseDamage = 30;
                    this.bonusPower = 0;
                    this.missileBaseDamage = 120;
                    this.messageVisible = false;
                    this.messageTime = 0L;
                    this.infoVisible = false;
                    this.infoTime = 0L;
                    this.hintVisible = false;
                    this.hintTime = 0L;
                    // initScene replaces the player and every list, so it runs after the flags
                    // above and before the grid is filled. It also calls initMenus.
                    this.initScene();
                    // A new game grants 60 seconds of trial time, which paint counts down.
                    this.trialTimeLeft = 60000L;

                    // This restores the tile grid from the copy held in mapTiles. Only the first
                    // 5 entries of each row are restored, and LevelMap.tiles must have the same
                    // row count as when mapTiles was allocated.
                    for(this.loopIndex = 0; this.loopIndex < LevelMap.tiles.length; ++this.loopIndex) {
                        for(this.innerIndex = 0; this.innerIndex < 5; ++this.innerIndex) {
                            LevelMap.tiles[this.loopIndex][this.innerIndex] = this.mapTiles[this.loopIndex][this.innerIndex];
                        }
                    }

                    // Map bounds for a fresh game. A player leaving them crashes, and an actor
                    // leaving them falls.
                    LevelMap.maxX = 17900.0F;
                    LevelMap.minX = -17900.0F;
                    LevelMap.maxZ = 9900.0F;
                    LevelMap.minZ = LevelMap.initialMinZ;
                    // With the map copied back, the player starts again in the last row and the
                    // middle column.
                    this.playerRow = LevelMap.tiles.length - 1;
                    this.lastRow = LevelMap.tiles.length - 1;
                    this.playerColumn = (LevelMap.tiles[0].length - 1) / 2;
                    this.lastColumn = LevelMap.tiles[0].length - 1;
                    // Keeps buildTile from rolling random enemies or checkpoints while the
                    // starting block is built.
                    this.buildingFirstGrid = true;

                    // 7 x 7 block of tiles around the start
                    for(this.innerIndex = -3; this.innerIndex < 4; ++this.innerIndex) {
                        for(this.loopIndex = -3; this.loopIndex < 4; ++this.loopIndex) {
                            this.gridObjects.addElement(this.buildTile());
                        }
                    }

                    // From here on, tiles built as the grid scrolls can roll random spawns.
                    this.buildingFirstGrid = false;
                    // Runs a second time after initScene has already run it, resetting every label
                    // before the resume and save entries are filled in below.
                    this.initMenus();
                    this.gamePhase = 6;
                    this.pressedKey = 0;
                    if (this.currentMenu == this.quitMenu) {
                        this.currentMenu = this.mainMenu;
                    }

                    // Menu slots 2, 3 and 7 switch from empty to the resume, save and
                    // save-and-exit labels once a game exists.
                    this.mainMenu.items[2] = GameData.resumeGameLabels[0];
                    this.mainMenu.items[3] = GameData.saveGameLabels[0];
                    this.mainMenu.items[7] = GameData.saveAndExitLabels[0];
                    if (this.gameOver) {
                        this.mainMenu.items[3] = "!Empty!";
                        this.mainMenu.items[7] = "!Empty!";
                    }

                    // Input is ignored for 500 ms, so the held select key does not fire at once.
                    this.inputBlock = 500L;
                    System.gc();
                    break;
                case -4:
                case -2:
                case KEY_NUM6:
                case KEY_NUM8:
                    ++this.selectedVehicle;
                    // selectedVehicle stays in 1..5 and wraps, so 5 goes to 1 and 1 goes to 5.
                    if (this.selectedVehicle > 5) {
                        this.selectedVehicle = 1;
                    }

                    // The preview in paint draws playerObject.modelId, so reapplying the vehicle
                    // updates it right away.
                    this.applyVehicle(this.selectedVehicle);
                    break;
                case -3:
                case -1:
                case KEY_NUM2:
                case KEY_NUM4:
                    --this.selectedVehicle;
                    if (this.selectedVehicle <= 0) {
                        this.selectedVehicle = 5;
                    }

                    this.applyVehicle(this.selectedVehicle);
                    break;
            }
        }

        // Main and quit menus: select acts on the highlighted entry, and direction keys move the
        // highlight.
        if (this.gamePhase == 2) {
            this.pressedKey = keyCode;
            switch (this.pressedKey) {
                case -6:
                case -5:
                case KEY_NUM5:

                    // mainMenu entries: 1 opens the vehicle selector, 2 resumes play, 5 shows high
                    // scores, 6 shows help and 8 opens the quit prompt. Entries 3 and 4 show a
                    // notice, and entry 7 shows a notice and then opens the quit prompt.
                    if (this.currentMenu == this.mainMenu) {
                        switch(this.mainMenu.selectedIndex) {
                            case 1:
                                // savedVehicle records the current vehicle, so Cancel in the
                                // selector can restore it.
                                this.savedVehicle = this.selectedVehicle;
                                this.gamePhase = 3;
                                break;
                            case 2:
                                this.savedVehicle = this.selectedVehicle;
                                this.gamePhase = 6;
                                // Zeroed so the phase 6 checks below do not treat this select
                                // press as fire or as a soft key that leaves play again.
                                keyCode = 0;
                                break;
                            case 3:
                                this.showDemoNotice();
                                break;
                            case 4:
                                this.showNotice("Not available in DEMO", 1000L);
                                break;
                            case 5:
                                // Reads the stored table, inserts the current score and writes it
                                // back before the table is shown.
                                this.loadHighScores();
                                this.gamePhase = 4;
                                break;
                            case 6:
                                this.gamePhase = 5;
                                // The help screen starts at its first line.
                                this.tileX = 0;
                                break;
                            case 7:
                                this.showDemoNotice();
                                this.currentMenu = this.quitMenu;
                                break;
                            case 8:
                                this.currentMenu = this.quitMenu;
                        }
                    } else if (this.currentMenu == this.quitMenu) {
                        // quitMenu entries: 1 saves the scores and ends the MIDlet, and 2 returns
                        // to the main menu.
                        switch(this.quitMenu.selectedIndex) {
                            case 1:
                                this.loadHighScores();
                                // The MIDlet is destroyed and then told it is done, and the static
                                // reference is cleared so nothing else reaches it.
                                io.instance.destroyApp(true);
                                ((MIDlet)io.instance).notifyDestroyed();
                                io.instance = null;
                                System.gc();
                                break;
                            case 2:
                                this.currentMenu = this.mainMenu;
                        }
                    }
                    break;
                case -4:
                case -2:
                case KEY_NUM6:
                case KEY_NUM8:
                    // selectNext and selectPrevious move the highlight in whichever menu is
                    // current.
                    this.currentMenu.selectNext();
                    break;
                case -3:
                case -1:
                case KEY_NUM2:
                case KEY_NUM4:
                    this.currentMenu.selectPrevious();
                    break;
            }
        }

        // The soft keys leave play for the menu. Because gamePhase is no longer 6, the gameplay block
        // below skips this press.
        if (this.gamePhase == 6 && (keyCode == -6 || keyCode == -7)) {
            this.gamePhase = 2;
            this.messageVisible = false;
            this.infoVisible = false;
        }

        if (this.gamePhase == 6) {
            // Held keys set GameData flags here and keyReleased clears them. The up key is ignored
            // while playerObject.lowFlight holds, but its release still clears the flag.
            if ((keyCode == -1 || keyCode == KEY_NUM2) && !this.playerObject.lowFlight) {
                GameData.upHeld = true;
                // Vertical keys reset pitchRamp and horizontal keys reset yawRamp to 1.0.
                this.pitchRamp = 1.0F;
            }

            if (keyCode == -2 || keyCode == KEY_NUM8) {
                GameData.downHeld = true;
                this.pitchRamp = 1.0F;
            }

            if (keyCode == -3 || keyCode == KEY_NUM4) {
                GameData.leftHeld = true;
                this.yawRamp = 1.0F;
            }

            if (keyCode == -4 || keyCode == KEY_NUM6) {
                GameData.rightHeld = true;
                this.yawRamp = 1.0F;
            }

            // Fire is read every frame in handlePlayerInput. The shot cooldown paces it, not the
            // key repeat.
            if (keyCode == -5 || keyCode == KEY_NUM5) {
                GameData.fireHeld = true;
            }

            // The speed keys change targetSpeed by 2 per frame while held. The actual speed
            // follows in updateGame.
            if (keyCode == KEY_NUM1) {
                GameData.speedUpHeld = true;
            }

            if (keyCode == KEY_NUM7) {
                GameData.slowDownHeld = true;
            }

            // The toggle keys act once per press and have no release handling.
            if (keyCode == KEY_NUM3) {
                this.autoHorizon = !this.autoHorizon;
                if (this.autoHorizon) {
                    this.showMessage("Automatic Horizon: [ON]", 3000L);
                } else {
                    this.showMessage("Automatic Horizon: [OFF]", 3000L);
                }
            }

            // Only the drawing of the gauges depends on this. Their values are still computed
            // every frame.
            if (keyCode == KEY_NUM9) {
                this.showGauges = !this.showGauges;
            }

            if (keyCode == KEY_STAR) {
                this.gunSelected = !this.gunSelected;
                this.burstShotsLeft = 0;
                this.burstShotsFired = 0;
            }

            // This check must stay above the one that sets cameraView to 1. A single press of KEY_NUM0
            // only moves cameraView from 0 to 1, and a second press is needed to set
            // releaseRequested. Swapped, one press would do both.
            if (keyCode == KEY_NUM0 && this.cameraView == 1 && !this.releaseBlending && !this.anchorBlending) {
                this.releaseRequested = true;
            }

            if (keyCode == KEY_NUM0 && this.cameraView == 0 && !this.releaseBlending && !this.anchorBlending) {
                this.cameraView = 1;
                this.anchorRequested = true;
            }

            // The status block lists score, checkpoints, bonus power, damage and grid position.
            if (keyCode == KEY_POUND) {
                this.showStatus = !this.showStatus;
            }
        }
    }

    /**
     * Clears the held flags that keyPressed set for phases 6 and 5. The release flags then let
     * updateGame start damping pitch or roll. No other phase tracks releases.
     */
    protected final void keyReleased(int keyCode) {
        if (this.gamePhase == 6) {
            // On release, vertical and fire keys set pitchReleased, and horizontal keys set turnReleased.
            if (keyCode == -1 || keyCode == KEY_NUM2) {
                GameData.upHeld = false;
                this.pitchReleased = true;
            }

            if (keyCode == -2 || keyCode == KEY_NUM8) {
                GameData.downHeld = false;
                this.pitchReleased = true;
            }

            if (keyCode == -3 || keyCode == KEY_NUM4) {
                GameData.leftHeld = false;
                this.turnReleased = true;
            }

            if (keyCode == -4 || keyCode == KEY_NUM6) {
                GameData.rightHeld = false;
                this.turnReleased = true;
            }

            if (keyCode == -5 || keyCode == KEY_NUM5) {
                GameData.fireHeld = false;
                this.pitchReleased = true;
            }

            if (keyCode == KEY_NUM1) {
                GameData.speedUpHeld = false;
            }

            if (keyCode == KEY_NUM7) {
                GameData.slowDownHeld = false;
            }
        }

        // Help screen releases stop the one-line-per-frame scrolling.
        if (this.gamePhase == 5) {
            if (keyCode == -1 || keyCode == KEY_NUM2) {
                GameData.upHeld = false;
            }

            if (keyCode == -2 || keyCode == KEY_NUM8) {
                GameData.downHeld = false;
            }

            if (keyCode == -3 || keyCode == KEY_NUM4) {
                GameData.leftHeld = false;
            }

            if (keyCode == -4 || keyCode == KEY_NUM6) {
                GameData.rightHeld = false;
            }

            if (keyCode == -7) {
                GameData.backHeld = false;
            }
        }
    }

    /**
     * Returns the shared rotTransY, not a new one. Each of these transform methods overwrites
     * the result of the previous call, so use it before calling another. Only the position is
     * applied, with no rotation.
     */
    private AffineTrans positionTransform(Vector3D position) {
        this.modelTrans.setIdentity();
        this.rotTransX.setIdentity();
        this.rotTransY.setIdentity();

        this.modelTrans.m03 = position.x; //pos.x
        this.modelTrans.m13 = position.y; //pos.y
        this.modelTrans.m23 = position.z; //pos.z

        // With no rotation the model matrix is a pure translation, so shadows and standing
        // billboards drawn with it keep their world alignment.
        this.rotTransX.lookAt(this.cameraPos, this.cameraLook, this.cameraUp);
        this.rotTransY.mul(this.rotTransX, this.modelTrans);
        return this.rotTransY;
    }

    /**
     * Returns the shared rotTransY: the current camera view times a model matrix made of the
     * rotation product Z · Y · X with the position as translation. The angles are in 4096-per-turn
     * units.
     */
    private AffineTrans orientedTransform(Vector3D position, Vector3D rotation) {
        this.viewTrans.setIdentity();
        this.worldTrans.setIdentity();
        this.modelTrans.setIdentity();
        this.rotTransX.setIdentity();
        this.rotTransY.setIdentity();

        this.viewTrans.rotationX(rotation.x); //rot.x
        this.worldTrans.rotationY(rotation.y); //rot.y
        this.modelTrans.rotationZ(rotation.z); //rot.z

        // worldTrans becomes Y times X, and modelTrans becomes Z times that, so a vertex is turned
        // about X first.
        this.worldTrans.mul(this.viewTrans);
        this.modelTrans.mul(this.worldTrans);

        // The translation is written into the last column after the rotation product, so it is not
        // itself rotated.
        this.modelTrans.m03 = position.x; //pos.x
        this.modelTrans.m13 = position.y; //pos.y
        this.modelTrans.m23 = position.z; //pos.z

        // lookAt turns the shared camera fields into a view matrix. The result is view times
        // model.
        this.rotTransX.lookAt(this.cameraPos, this.cameraLook, this.cameraUp);
        this.rotTransY.mul(this.rotTransX, this.modelTrans);
        return this.rotTransY;
    }

    /**
     * Like orientedTransform, but the scale is applied first: the model matrix is Z · Y · X · S,
     * with S diagonal from scale. A scale of 4096 on an axis leaves that axis unchanged.
     */
    private AffineTrans scaledTransform(Vector3D position, Vector3D rotation, Vector3D scale) {
        this.viewTrans.setIdentity();
        this.worldTrans.setIdentity();
        this.modelTrans.setIdentity();
        this.rotTransX.setIdentity();
        this.rotTransY.setIdentity();
        this.rotTransZ.setIdentity();
        // rotTransZ is borrowed here as the scale matrix.
        this.rotTransZ.set(scale.x, 0, 0, 0, 0, scale.y, 0, 0, 0, 0, scale.z, 0);
        this.viewTrans.rotationX(rotation.x); //rot.x
        this.worldTrans.rotationY(rotation.y); //rot.y
        this.modelTrans.rotationZ(rotation.z); //rot.z

        this.viewTrans.mul(this.rotTransZ);
        this.worldTrans.mul(this.viewTrans);
        this.modelTrans.mul(this.worldTrans);

        this.modelTrans.m03 = position.x; //pos.x
        this.modelTrans.m13 = position.y; //pos.y
        this.modelTrans.m23 = position.z; //pos.z

        this.rotTransX.lookAt(this.cameraPos, this.cameraLook, this.cameraUp);
        this.rotTransY.mul(this.rotTransX, this.modelTrans);
        return this.rotTransY;
    }

    /**
     * Like orientedTransform, then multiplies the result on the right by a rotation of angle about
     * axis. The extra roll is applied in model space before the other rotations.
     */
    private AffineTrans axisRotatedTransform(Vector3D position, Vector3D rotation, Vector3D axis, int angle) {
        this.viewTrans.setIdentity();
        this.worldTrans.setIdentity();
        this.modelTrans.setIdentity();
        this.rotTransX.setIdentity();
        this.rotTransY.setIdentity();
        this.scaleTrans.setIdentity();

        this.viewTrans.rotationX(rotation.x); //rot.x
        this.worldTrans.rotationY(rotation.y); //rot.y
        this.modelTrans.rotationZ(rotation.z); //rot.z

        this.worldTrans.mul(this.viewTrans);
        this.modelTrans.mul(this.worldTrans);

        this.modelTrans.m03 = position.x; //pos.x
        this.modelTrans.m13 = position.y; //pos.y
        this.modelTrans.m23 = position.z; //pos.z

        this.rotTransX.lookAt(this.cameraPos, this.cameraLook, this.cameraUp);
        this.rotTransY.mul(this.rotTransX, this.modelTrans);

        // scaleTrans is borrowed here as the roll matrix.
        this.scaleTrans.setRotation(axis, angle);
        this.rotTransY.mul(this.scaleTrans);
        return this.rotTransY;
    }

    // like axisRotatedTransform, but viewed from a fixed camera at the origin
    private AffineTrans worldAxisTransform(Vector3D position, Vector3D rotation, Vector3D axis, int angle) {
        this.viewTrans.setIdentity();
        this.worldTrans.setIdentity();
        this.modelTrans.setIdentity();
        this.rotTransX.setIdentity();
        this.rotTransY.setIdentity();
        this.scaleTrans.setIdentity();

        this.viewTrans.rotationX(rotation.x); //rot.x
        this.worldTrans.rotationY(rotation.y); //rot.y
        this.modelTrans.rotationZ(rotation.z); //rot.z

        this.worldTrans.mul(this.viewTrans);
        this.modelTrans.mul(this.worldTrans);

        this.modelTrans.m03 = position.x; //pos.x
        this.modelTrans.m13 = position.y; //pos.y
        this.modelTrans.m23 = position.z; //pos.z

        // The caller's camera is copied out because lookAt below reads the shared camera fields.
        // It must be restored before returning, or every later transform would use the fixed view.
        // viewPos, viewLook and viewUp are overwritten on each call.
        this.viewPos.set(this.cameraPos);
        this.viewLook.set(this.cameraLook);
        this.viewUp.set(this.cameraUp);

        this.cameraPos.set(0, 0, 0);
        this.cameraLook.set(0, 0, -4096);
        this.cameraUp.set(0, 4096, 0);

        // rotTransX now holds the fixed view, so the figure is placed relative to an eye at the
        // origin whatever the game camera is doing.
        this.rotTransX.lookAt(this.cameraPos, this.cameraLook, this.cameraUp);

        this.cameraPos.set(this.viewPos);
        this.cameraLook.set(this.viewLook);
        this.cameraUp.set(this.viewUp);

        this.rotTransY.mul(this.rotTransX, this.modelTrans);

        this.scaleTrans.setRotation(axis, angle);
        this.rotTransY.mul(this.scaleTrans);
        return this.rotTransY;
    }


    /**
     * Draws the screen chosen by gamePhase. It then runs the timers, trial countdown and frame
     * statistics that every phase shares.
     */
    public final void paint(Graphics g) {
        // Returning here also skips the lastTime refresh at the end. So the first frame painted
        // after ok turns true counts the whole wait as elapsed time in every countdown.
        if (!resourcesLoaded) {
            return;
        }

        // Main menu: sky fill, a vehicle flying across, the clouds, and the menu text drawn after
        // the 3D pass.
        if (gamePhase == 2) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            horizonY = hudHeight;
            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g3d.bind(g);

            // flybyX falls 15 per frame. Wrapping from below -1000 to 1000 restarts the pass with
            // a new roll.
            flybyX -= 15;
            if (flybyX < -1000) {
                flybyX = 1000;
                flybyRoll = -120 + GameData.random.nextInt(45);
            }
            // The roll climbs one degree per frame and wraps from above 360 to 0.
            flybyRoll++;
            if (flybyRoll > 360) {
                flybyRoll = 0;
            }
            // actionFrame cycles 0..cStarMode; with cStarMode 2 that is 0, 1, 2, 0.
            if (++actionFrame > cStarMode) {
                actionFrame = 0;
            }

            //Rendering object.
            figurePos.set(flybyX, 0, -700);
            // Yaw of 90 degrees turns the figure sideways, so it crosses the screen nose first.
            figureAngles.set(5, toAngleUnits(90), 0);
            // worldAxisTransform ignores the game camera, so the fly-by looks the same whatever
            // view was left from play.
            layout.setAffineTrans(worldAxisTransform(figurePos, figureAngles, rollAxis, toAngleUnits(flybyRoll)));
            // Models without an action table keep their loaded posture.
            if (actionTables[playerObject.modelId] != null) {
                figures[playerObject.modelId].setPosture(actionTables[playerObject.modelId], 0, actionFrame << 16);
            }
            // Drawn with transparentEffect, which is lit by mainLight.
            g3d.renderFigure(figures[playerObject.modelId], 0, 0, layout, transparentEffect);

            // The clouds are queued after the figure, and both reach the screen at the flush.
            renderBackground();
            g3d.flush();
            g3d.release(g);
            // The menu text is drawn with plain Graphics after release, so it lies over the 3D
            // image.
            currentMenu.drawMenu(g);
        }

        // Vehicle selector: a turning preview of playerObject's model, stat lines, arrows, the
        // name and the soft-key labels.
        if (gamePhase == 3) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            horizonY = hudHeight;
            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g3d.bind(g);

            // One degree per frame. After 360 it jumps to -360, which is the same facing, so the
            // turn continues smoothly.
            previewSpin++;
            if (previewSpin > 360) {
                previewSpin = -360;
            }
            if (++actionFrame > cStarMode) {
                actionFrame = 0;
            }

            //Spinning preview of the selected vehicle.
            figurePos.set(0, -100, -700);
            // Tilted 15 degrees and turned by previewSpin, at a fixed distance of 700 in front of
            // the origin camera.
            figureAngles.set(toAngleUnits(-15), toAngleUnits(previewSpin), 0);
            layout.setAffineTrans(worldAxisTransform(figurePos, figureAngles, rollAxis, 0));
            if (actionTables[playerObject.modelId] != null) {
                figures[playerObject.modelId].setPosture(actionTables[playerObject.modelId], 0, actionFrame << 16);
            }
            // playerObject.modelId follows selectedVehicle through applyVehicle, so this always
            // shows the highlighted vehicle.
            g3d.renderFigure(figures[playerObject.modelId], 0, 0, layout, transparentEffect);

            renderBackground();
            g3d.flush();
            g3d.release(g);

            //Draw text (and data) on screen.
            statusText = "Select Vehicle";
            // Titles use the bold medium font. The stat lines switch to the small font.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // On 128-pixel-tall screens the title moves up one font height, to y 18 minus the font
            // height.
            if (getHeight() == 128) {
                tempInt = g.getFont().getHeight();
            } else {
                tempInt = 0;
            }
            g.setColor(0x000000);
            // Each label is drawn in black, offset by one or two pixels, and then in colour on
            // top, which gives a drop shadow.
            g.drawString(statusText, getWidth() / 2 + 1, 19 - tempInt, Graphics.TOP | Graphics.HCENTER);
            g.drawString(statusText, getWidth() / 2 + 1, 20 - tempInt, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(statusText, getWidth() / 2, 18 - tempInt, Graphics.TOP | Graphics.HCENTER);

            //Спидометр.
            if (getHeight() == 128) {
                // Small screens get asterisk ratings and larger ones bullet characters. The star
                // count per vehicle is fixed text in both.
                switch (selectedVehicle) {
                    case 1:
                        statusText = "Speed: **** ";
                        break;
                    case 2:
                        statusText = "Speed: *****";
                        break;
                    case 3:
                        statusText = "Speed: **** ";
                        break;
                    case 4:
                        statusText = "Speed: ***  ";
                        break;
                    case 5:
                        statusText = "Speed: ***  ";
                        break;
                    default:
                        break;
                }
            } else {
                switch (selectedVehicle) {
                    case 1:
                        statusText = "Speed: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 2:
                        statusText = "Speed: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    case 3:
                        statusText = "Speed: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 4:
                        statusText = "Speed: \u2022\u2022\u2022  ";
                        break;
                    case 5:
                        statusText = "Speed: \u2022\u2022\u2022  ";
                        break;
                    default:
                        break;
                }
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            // The stat rows sit at three, four and five small-font heights from the top.
            g.drawString(statusText, getWidth() / 2 + 1, g.getFont().getHeight() * 3 + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffee8800);
            g.drawString(statusText, getWidth() / 2, g.getFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);

            //Огневая мощь.
            if (getHeight() == 128) {
                switch (selectedVehicle) {
                    case 1:
                        statusText = "Power: *****";
                        break;
                    case 2:
                        statusText = "Power: **** ";
                        break;
                    case 3:
                        statusText = "Power: **** ";
                        break;
                    case 4:
                        statusText = "Power: ***  ";
                        break;
                    case 5:
                        statusText = "Power: *****";
                        break;
                    default:
                        break;
                }
            } else {
                switch (selectedVehicle) {
                    case 1:
                        statusText = "Power: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    case 2:
                        statusText = "Power: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 3:
                        statusText = "Power: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 4:
                        statusText = "Power: \u2022\u2022\u2022  ";
                        break;
                    case 5:
                        statusText = "Power: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    default:
                        break;
                }
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(statusText, getWidth() / 2 + 1, (g.getFont().getHeight() << 2) + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffee8800);
            g.drawString(statusText, getWidth() / 2, g.getFont().getHeight() << 2, Graphics.TOP | Graphics.HCENTER);

            //Управляемость.
            if (getHeight() == 128) {
                switch (selectedVehicle) {
                    case 1:
                        statusText = "Handling: **** ";
                        break;
                    case 2:
                        statusText = "Handling: ***  ";
                        break;
                    case 3:
                        statusText = "Handling: ***  ";
                        break;
                    case 4:
                        statusText = "Handling: *****";
                        break;
                    case 5:
                        statusText = "Handling: *****";
                        break;
                    default:
                        break;
                }
            } else {
                switch (selectedVehicle) {
                    case 1:
                        statusText = "Handling: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 2:
                        statusText = "Handling: \u2022\u2022\u2022  ";
                        break;
                    case 3:
                        statusText = "Handling: \u2022\u2022\u2022  ";
                        break;
                    case 4:
                        statusText = "Handling: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    case 5:
                        statusText = "Handling: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    default:
                        break;
                }
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(statusText, getWidth() / 2 + 1, g.getFont().getHeight() * 5 + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffee8800);
            g.drawString(statusText, getWidth() / 2, g.getFont().getHeight() * 5, Graphics.TOP | Graphics.HCENTER);

            //Стрелки навигации - левая.
            statusText = "<<";
            // The arrows sit at the left and right edges, level with the vertical centre.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0x000000);
            g.drawString(statusText, 1, getHeight() / 2 + 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(statusText, 1, getHeight() / 2 + 2, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0xffee8800);
            g.drawString(statusText, 0, getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);

            //Стрелки навигации - правая.
            statusText = ">>";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0x000000);
            g.drawString(statusText, getWidth(), getHeight() / 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(statusText, getWidth(), getHeight() / 2 + 2, Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xffee8800);
            g.drawString(statusText, getWidth() - 1, getHeight() / 2, Graphics.BOTTOM | Graphics.RIGHT);

            //Название выбранного аппарата.
            switch (selectedVehicle) {
                // Names of vehicles 1 to 5. Any other value keeps the previous statusText.
                case 1:
                    statusText = "Delta";
                    break;
                case 2:
                    statusText = "Arrow";
                    break;
                case 3:
                    statusText = "Stealth";
                    break;
                case 4:
                    statusText = "Spitfire";
                    break;
                case 5:
                    statusText = "Helicopter";
                    break;
                default:
                    break;
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (getHeight() == 128) {
                // On 128-pixel-tall screens the name, and the status line below that reuses
                // tempInt, move down half a font height.
                tempInt = g.getFont().getHeight() / 2;
            } else {
                tempInt = 0;
            }
            g.setColor(0x000000);
            g.drawString(statusText, getWidth() / 2 + 1, getHeight() - g.getFont().getHeight() * 3 + 1 + tempInt, Graphics.TOP | Graphics.HCENTER);
            g.drawString(statusText, getWidth() / 2 + 1, getHeight() - g.getFont().getHeight() * 3 + 2 + tempInt, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(statusText, getWidth() / 2, getHeight() - g.getFont().getHeight() * 3 + tempInt, Graphics.TOP | Graphics.HCENTER);

            //Открыто или нет.
            switch (selectedVehicle) {
                // Vehicle 1 shows no tag. The others show "Unlocked" at the vertical centre, moved
                // by the same tempInt as the name.
                case 1:
                    statusText = "";
                    break;
                case 2:
                    statusText = "Unlocked";
                    break;
                case 3:
                    statusText = "Unlocked";
                    break;
                case 4:
                    statusText = "Unlocked";
                    break;
                case 5:
                    statusText = "Unlocked";
                    break;
                default:
                    break;
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0x000000);
            g.drawString(statusText, getWidth() / 2 + 1, getHeight() / 2 + 1 + tempInt, Graphics.TOP | Graphics.HCENTER);
            g.drawString(statusText, getWidth() / 2 + 1, getHeight() / 2 + 2 + tempInt, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(statusText, getWidth() / 2, getHeight() / 2 + tempInt, Graphics.TOP | Graphics.HCENTER);

            //Нажатие на выбор.
            statusText = "Select";
            // Select and Back labels sit in the bottom corners, over the soft keys that keyPressed
            // handles.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(statusText, 1, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0xffee8800);
            g.drawString(statusText, 0, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);

            //Нажатие на назад.
            statusText = "Back";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(statusText, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xffee8800);
            g.drawString(statusText, getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // High score table over the sky and clouds, with no vehicle drawn.
        if (gamePhase == 4) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            horizonY = hudHeight;
            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            // Only the clouds are rendered in 3D here.
            g3d.bind(g);
            renderBackground();
            g3d.flush();
            g3d.release(g);

            //Draw text (and data) on screen.
            statusText = "High Scores";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (getHeight() == 128) {
                tempInt = g.getFont().getHeight();
            } else {
                tempInt = 0;
            }
            g.setColor(0x000000);
            g.drawString(statusText, getWidth() / 2 + 1, 19 - tempInt, Graphics.TOP | Graphics.HCENTER);
            g.drawString(statusText, getWidth() / 2 + 1, 20 - tempInt, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(statusText, getWidth() / 2, 18 - tempInt, Graphics.TOP | Graphics.HCENTER);

            // The table starts three font heights above the vertical centre. Both this and
            // innerIndex use the bold medium title font, not the small font used for the rows.
            tempInt = getHeight() / 2 - g.getFont().getHeight() * 3;
            // The width of a digit is the unit for the table's columns.
            innerIndex = g.getFont().charWidth('9');
            // Screens wider than 128 pixels indent the whole table by three digit widths.
            if (getWidth() > 128) {
                tileY = innerIndex * 3;
            } else {
                tileY = 0;
            }

            statusText = "Score";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            // The rank column is at one character width, score at three and checkpoint at nine,
            // all after tileY.
            g.drawString(statusText, tileY + innerIndex + (innerIndex << 1) + 1, tempInt + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffee8800);
            g.drawString(statusText, tileY + innerIndex + (innerIndex << 1), tempInt, Graphics.TOP | Graphics.LEFT);

            statusText = "Checkpoint";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(statusText, tileY + innerIndex + (innerIndex << 3) + 1, tempInt + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffee8800);
            g.drawString(statusText, tileY + innerIndex + (innerIndex << 3), tempInt, Graphics.TOP | Graphics.LEFT);

            // The rows start one small-font height plus 2 pixels below the column titles.
            tempInt += g.getFont().getHeight() + 2;
            // One row per scoreTable entry; [0] is shown as the score and [1] as a percentage.
            for (loopIndex = 0; loopIndex < GameData.scoreTable.length; loopIndex++) {
                // Ranks are shown from 1, one more than the array index.
                statusText = String.valueOf(loopIndex + 1) + ".";
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(statusText, tileY + innerIndex + 1, tempInt + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffee8800);
                g.drawString(statusText, tileY + innerIndex, tempInt, Graphics.TOP | Graphics.LEFT);
                statusText = String.valueOf(GameData.scoreTable[loopIndex][0]);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(statusText, tileY + innerIndex + (innerIndex << 1) + 1, tempInt + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffee8800);
                g.drawString(statusText, tileY + innerIndex + (innerIndex << 1), tempInt, Graphics.TOP | Graphics.LEFT);
                statusText = String.valueOf(GameData.scoreTable[loopIndex][1]) + "%";
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(statusText, tileY + innerIndex + (innerIndex << 3) + 1, tempInt + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffee8800);
                g.drawString(statusText, tileY + innerIndex + (innerIndex << 3), tempInt, Graphics.TOP | Graphics.LEFT);
                tempInt += g.getFont().getHeight() + 2;
            }

            //Нажатие на назад.
            statusText = "Back";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(statusText, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xffffff00);
            g.drawString(statusText, getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Help screen: scroll and back flags are handled first. A back press switches to phase 2
        // in this call, yet the help text is still drawn this once.
        if (gamePhase == 5) {
            updateInputState();

            // The same sky and cloud backdrop as the other menu screens.
            g.setClip(0, 0, canvasWidth, canvasHeight);
            horizonY = hudHeight;
            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g3d.bind(g);
            renderBackground();
            g3d.flush();
            g3d.release(g);

            //Draw text (and data) on screen.
            statusText = "Help";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (getHeight() == 128) {
                tempInt = g.getFont().getHeight();
            } else {
                tempInt = 0;
            }
            g.setColor(0x000000);
            g.drawString(statusText, getWidth() / 2 + 1, 19 - tempInt, Graphics.TOP | Graphics.HCENTER);
            g.drawString(statusText, getWidth() / 2 + 1, 20 - tempInt, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(statusText, getWidth() / 2, 18 - tempInt, Graphics.TOP | Graphics.HCENTER);
            // Two title-font heights down, where the optional up arrow sits.
            tempInt = g.getFont().getHeight() << 1;
            // The up arrow shows only when the list is scrolled past its first line.
            if (tileX > 0) {
                //Mini Arrow Up
                g.drawRegion(images[2], 30, 79, 9, 6, Sprite.TRANS_NONE, getWidth() / 2, tempInt + g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
            tempInt += g.getFont().getHeight();
            // Lines from tileX down are drawn until the next one would pass four font heights
            // above the bottom. The loop is then ended by setting loopIndex to the length, and a
            // down arrow marks the cut.
            for (loopIndex = tileX; loopIndex < GameData.helpLines.length; loopIndex++) {
                statusText = GameData.helpLines[loopIndex];
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(statusText, getWidth() / 2 + 1, tempInt + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffee8800);
                g.drawString(statusText, getWidth() / 2, tempInt, Graphics.TOP | Graphics.HCENTER);
                tempInt += g.getFont().getHeight();
                if (tempInt > getHeight() - (g.getFont().getHeight() << 2)) {
                    loopIndex = GameData.helpLines.length;
                    //Mini Arrow Down
                    g.drawRegion(images[2], 20, 79, 9, 6, Sprite.TRANS_NONE, getWidth() / 2, tempInt + g.getFont().getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
                }
            }

            //Нажатие на назад.
            statusText = "Back";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(statusText, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xffffff00);
            g.drawString(statusText, getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        // Gameplay frame: update, then sky and ground, background images, shadows, objects, the
        // player, the crosshair and the HUD.
        if (gamePhase == 6) {
            // Input and game state advance before anything is drawn, so the frame shows this
            // actionFrame's positions.
            handlePlayerInput();
            updateGame();

            // Clip reset before the 2D fills, since earlier phases or text may have changed it.
            g.setClip(0, 0, canvasWidth, canvasHeight);

            //Horizon pitch, blended while the view is switching.
            horizonPitch = smoothPitch;
            // In the anchored view the horizon follows the camera's own pitch instead of the
            // player's.
            if (cameraView == 1) {
                // The y part of the unit look direction, times 90, gives a pitch in degrees.
                // Looking straight down gives -90.
                speed = GameData.dot(cameraLookF, axisY);
                cameraPitch = speed * 90.0F;
                horizonPitch = cameraPitch;
            }
            if (anchorBlending) {
                // anchorBlend 1 yields smoothPitch, and anchorBlend 0 yields the view pitch.
                horizonPitch = (1.0F - anchorBlend) * cameraPitch + anchorBlend * smoothPitch;
            }
            if (releaseBlending) {
                // This runs last, so it overrides anchorBlending. releaseBlend 1 yields the view
                // pitch.
                horizonPitch = releaseBlend * cameraPitch + (1.0F - releaseBlend) * smoothPitch;
            }

            // Pixels per pitch degree grow with the screen height. On a 160-pixel screen with
            // hudHeight 40, a pitch of 10 puts horizonY at 65.
            switch (canvasHeight) {
                case 128:
                    horizonY = hudHeight + (int) (horizonPitch * 2.3F);
                    break;
                case 160:
                    horizonY = hudHeight + (int) (horizonPitch * 2.5F);
                    break;
                case 220:
                    horizonY = hudHeight + (int) (horizonPitch * 3.5F);
                    break;
                case 320:
                    horizonY = hudHeight + (int) (horizonPitch * 4.8F);
                    break;
                default:
                    horizonY = hudHeight + (int) (horizonPitch * 5.0F);
                    break;
            }
            // The clamps keep both fills within the canvas.
            if (horizonY < 0) {
                horizonY = 0;
            }
            if (horizonY > canvasHeight) {
                horizonY = canvasHeight;
            }

            // Sky above horizonY and ground below. The ground rectangle runs past the bottom and
            // is clipped.
            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, canvasWidth, horizonY);
            g.setColor(81, 36, 26);
            g.fillRect(0, horizonY, canvasWidth, canvasHeight);

            //Heading used to scroll the background.
            yawDegrees = (int) playerObject.offsetY;
            // In chase view the background simply follows the player's yaw.
            viewHeading = yawDegrees;
            // In the anchored view the heading comes from the camera's look direction instead,
            // kept on the same side of zero as the yaw so the blend below does not wrap.
            if (cameraView == 1) {
                // yawSignsMatch records whether the stored anchoredYaw and the current yaw share a sign;
                // zero on either side counts as different.
                if (anchoredYaw < 0 && yawDegrees < 0 || anchoredYaw > 0 && yawDegrees > 0) {
                    yawSignsMatch = true;
                } else {
                    yawSignsMatch = false;
                }

                // Positive yaw gives a heading from 0 up to 360, built from the z and x parts of
                // the look direction.
                if (yawDegrees > 0) {
                    tempFloat = GameData.dot(cameraLookF, axisZ);
                    // Maps tempFloat 1, 0 and -1 to 0, 90 and 180. The heading tests below then
                    // move the result into 180..270 or 270..360.
                    cockpitHeading = (int) ((1.0F - tempFloat) / 2.0F * 180.0F);
                    heading = GameData.dot(cameraLookF, axisX);
                    if (heading > 0.0F && tempFloat < 0.0F) {
                        cockpitHeading = 180 + (int) (heading * 90.0F);
                    }
                    if (heading > 0.0F && tempFloat > 0.0F) {
                        cockpitHeading = 270 + (int) (tempFloat * 90.0F);
                    }
                }
                // Negative yaw mirrors the case above into 0 down to -360.
                if (yawDegrees < 0) {
                    tempFloat = GameData.dot(cameraLookF, axisZ);
                    cockpitHeading = -(int) ((1.0F - tempFloat) / 2.0F * 180.0F);
                    heading = GameData.dot(cameraLookF, axisX);
                    if (heading < 0.0F && tempFloat < 0.0F) {
                        cockpitHeading = -180 + (int) (heading * 90.0F);
                    }
                    if (heading < 0.0F && tempFloat > 0.0F) {
                        cockpitHeading = -270 - (int) (tempFloat * 90.0F);
                    }
                }
                viewHeading = cockpitHeading;
            }
            if (anchorBlending) {
                // anchorBlend 1 gives the plain yaw and anchorBlend 0 the cockpit heading. anchoredYaw is synced to
                // the yaw while this runs.
                viewHeading = (int) (anchorBlend * yawDegrees + (1.0F - anchorBlend) * cockpitHeading);
                anchoredYaw = yawDegrees;
            }
            if (releaseBlending) {
                // This is checked after anchorBlending, so the fire blend wins when both are set.
                // releaseBlend 1 gives the cockpit heading.
                viewHeading = (int) ((1.0F - releaseBlend) * yawDegrees + releaseBlend * cockpitHeading);
            }

            // Draws up to 13 copies of images[0], 256 pixels apart, moving 4 pixels per heading
            // degree. At heading 0 the centre copy starts at half the width minus 128.
            backgroundAngle = viewHeading;
            tileCol = -6;
            tileRow = 0;
            while (tileCol <= 6) {
                tileRow = getWidth() / 2 - (128 - 256 * tileCol) + (int) (backgroundAngle * 4.0F);
                // Copies more than 256 pixels outside the canvas are skipped.
                if (tileRow > -256 && tileRow < canvasWidth + 256) {
                    g.drawImage(images[0], tileRow, horizonY - 64, 0);
                }
                tileCol++;
            }

            // Wraps the heading into about -270 to 270, so the single images[1] stays near its
            // 4-pixel-per-degree place.
            tileValue = viewHeading;
            if (tileValue < -270) {
                tileValue += 360;
            }
            if (tileValue > 270) {
                tileValue -= 360;
            }
            g.drawImage(images[1], getWidth() / 2 - 5 + (int) ((float) tileValue * 4.0), horizonY - 43, 0);

            // 3D pass: ground quads first and a flush, then the scene objects, shots, actors,
            // effects and player, then the crosshair.
            g3d.bind(g);

            //Flat quads under tiles.
            for (loopIndex = 0; loopIndex < gridObjects.size(); loopIndex++) {
                // Only enabled, non-empty tiles that cast a shadow get a quad.
                goalObject = (DisplayObject) gridObjects.elementAt(loopIndex);
                // Tile shadows sit 1 unit above the ground with textures[17]. Actor shadows use y
                // 2 and decals y 3, so the layers do not fight.
                if (goalObject.enabled && !goalObject.emptyTile && goalObject.castsShadow) {
                    figurePos.set((int) goalObject.position.x, 1, (int) goalObject.position.z);
                    // shadowTurns decides whether the quad follows the object's yaw or stays
                    // aligned with the world axes.
                    if (goalObject.shadowTurns) {
                        figureAngles.set(0, toAngleUnits((int) goalObject.rotation.y), 0);
                        layout.setAffineTrans(orientedTransform(figurePos, figureAngles));
                    } else {
                        layout.setAffineTrans(positionTransform(figurePos));
                    }
                    // floorVertices is shared by every quad, and all twelve values are rewritten
                    // before each render.
                    floorVertices[0] = -goalObject.shadowSize.x;
                    floorVertices[1] = 0;
                    floorVertices[2] = -goalObject.shadowSize.z;
                    floorVertices[3] = goalObject.shadowSize.x;
                    floorVertices[4] = 0;
                    floorVertices[5] = -goalObject.shadowSize.z;
                    floorVertices[6] = goalObject.shadowSize.x;
                    floorVertices[7] = 0;
                    floorVertices[8] = goalObject.shadowSize.z;
                    floorVertices[9] = -goalObject.shadowSize.x;
                    floorVertices[10] = 0;
                    floorVertices[11] = goalObject.shadowSize.z;
                    g3d.renderPrimitives(textures[17], 0, 0, layout, flatTransparentEffect, floorCommand, 1, floorVertices, floorNormal, floorTexCoords, floorColor);
                }
            }
            //Flat quads under actors, textured by model.
            for (loopIndex = 0; loopIndex < actors.size(); loopIndex++) {
                goalObject = (DisplayObject) actors.elementAt(loopIndex);
                // Actor shadows are textured by model id, and unknown models fall back to
                // textures[17].
                if (goalObject.enabled && goalObject.castsShadow) {
                    figurePos.set((int) goalObject.position.x, 2, (int) goalObject.position.z);
                    if (goalObject.shadowTurns) {
                        figureAngles.set(0, toAngleUnits((int) goalObject.rotation.y), 0);
                        layout.setAffineTrans(orientedTransform(figurePos, figureAngles));
                    } else {
                        layout.setAffineTrans(positionTransform(figurePos));
                    }
                    floorVertices[0] = -goalObject.shadowSize.x;
                    floorVertices[1] = 0;
                    floorVertices[2] = -goalObject.shadowSize.z;
                    floorVertices[3] = goalObject.shadowSize.x;
                    floorVertices[4] = 0;
                    floorVertices[5] = -goalObject.shadowSize.z;
                    floorVertices[6] = goalObject.shadowSize.x;
                    floorVertices[7] = 0;
                    floorVertices[8] = goalObject.shadowSize.z;
                    floorVertices[9] = -goalObject.shadowSize.x;
                    floorVertices[10] = 0;
                    floorVertices[11] = goalObject.shadowSize.z;
                    if (goalObject.modelId == 0) {
                        g3d.renderPrimitives(textures[3], 0, 0, layout, flatTransparentEffect, floorCommand, 1, floorVertices, floorNormal, floorTexCoords, floorColor);
                    } else if (goalObject.modelId == 3) {
                        g3d.renderPrimitives(textures[4], 0, 0, layout, flatTransparentEffect, floorCommand, 1, floorVertices, floorNormal, floorTexCoords, floorColor);
                    } else if (goalObject.modelId == 6) {
                        g3d.renderPrimitives(textures[5], 0, 0, layout, flatTransparentEffect, floorCommand, 1, floorVertices, floorNormal, floorTexCoords, floorColor);
                    } else if (goalObject.modelId == 9) {
                        g3d.renderPrimitives(textures[6], 0, 0, layout, flatTransparentEffect, floorCommand, 1, floorVertices, floorNormal, floorTexCoords, floorColor);
                    } else if (goalObject.modelId == 12) {
                        g3d.renderPrimitives(textures[7], 0, 0, layout, flatTransparentEffect, floorCommand, 1, floorVertices, floorNormal, floorTexCoords, floorColor);
                    } else {
                        g3d.renderPrimitives(textures[17], 0, 0, layout, flatTransparentEffect, floorCommand, 1, floorVertices, floorNormal, floorTexCoords, floorColor);
                    }
                }
            }
            //render decals
            for (loopIndex = 0; loopIndex < decals.size(); loopIndex++) {
                goalObject = (DisplayObject) decals.elementAt(loopIndex);
                // Only type 73 decals are drawn, as ground quads turned by their yaw.
                if (goalObject.enabled) {
                    switch (goalObject.objectType) {
                        case 73:
                            figurePos.set((int) goalObject.position.x, 3, (int) goalObject.position.z);
                            figureAngles.set(0, toAngleUnits((int) goalObject.rotation.y), 0);
                            layout.setAffineTrans(orientedTransform(figurePos, figureAngles));
                            // shadowSize is rewritten from scale every frame, so bullet quads
                            // follow scale changes.
                            goalObject.shadowSize.set((int) goalObject.scale.x, 0, (int) goalObject.scale.z);
                            floorVertices[0] = -goalObject.shadowSize.x;
                            floorVertices[1] = 0;
                            floorVertices[2] = -goalObject.shadowSize.z;
                            floorVertices[3] = goalObject.shadowSize.x;
                            floorVertices[4] = 0;
                            floorVertices[5] = -goalObject.shadowSize.z;
                            floorVertices[6] = goalObject.shadowSize.x;
                            floorVertices[7] = 0;
                            floorVertices[8] = goalObject.shadowSize.z;
                            floorVertices[9] = -goalObject.shadowSize.x;
                            floorVertices[10] = 0;
                            floorVertices[11] = goalObject.shadowSize.z;
                            g3d.renderPrimitives(textures[11], 0, 0, layout, flatTransparentEffect, floorCommand, 1, floorVertices, floorNormal, floorTexCoordsLarge, floorColor);
                            break;
                        default:
                            break;
                    }
                }
            }
            //Player's ground quad, shrinking with altitude.
            figurePos.set((int) playerObject.position.x + GameData.random.nextInt(7), 10, (int) playerObject.position.z + (GameData.random.nextInt(14) - 7));
            // The player's shadow turns with the player's yaw, and the random offsets make it
            // jitter by a few units each frame.
            figureAngles.set(0, toAngleUnits((int) playerObject.offsetY), 0);
            layout.setAffineTrans(orientedTransform(figurePos, figureAngles));
            // Scales with 1.5 minus height over maxAltitude, so it is 1.5 times shadowSize on the
            // ground and half size at maxAltitude. At half altitude a shadowSize of 100 stays 100.
            playerObject.scaledShadow.x = (int) (playerObject.shadowSize.x * (1.5F - playerObject.position.y / playerObject.maxAltitude));
            playerObject.scaledShadow.z = (int) (playerObject.shadowSize.z * (1.5F - playerObject.position.y / playerObject.maxAltitude));
            floorVertices[0] = -playerObject.scaledShadow.x;
            floorVertices[1] = 0;
            floorVertices[2] = -playerObject.scaledShadow.z;
            floorVertices[3] = playerObject.scaledShadow.x;
            floorVertices[4] = 0;
            floorVertices[5] = -playerObject.scaledShadow.z;
            floorVertices[6] = playerObject.scaledShadow.x;
            floorVertices[7] = 0;
            floorVertices[8] = playerObject.scaledShadow.z;
            floorVertices[9] = -playerObject.scaledShadow.x;
            floorVertices[10] = 0;
            floorVertices[11] = playerObject.scaledShadow.z;
            // textureId picks a vehicle-specific shadow texture, set in applyVehicle.
            g3d.renderPrimitives(textures[playerObject.textureId], 0, 0, layout, flatTransparentEffect, floorCommand, 1, floorVertices, floorNormal, floorTexCoords, floorColor);

            // The ground quads are flushed before any figure is queued.
            g3d.flush();
            //render objects
            for (loopIndex = 0; loopIndex < gridObjects.size(); loopIndex++) {
                goalObject = (DisplayObject) gridObjects.elementAt(loopIndex);
                // Empty placeholder tiles, left where a tile's contents became an actor, draw
                // nothing.
                if (goalObject.enabled && !goalObject.emptyTile) {
                    switch (goalObject.objectType) {
                        // Types 20 to 23 are billboards standing on the ground. The sprite is
                        // lifted by half its height so its base touches y 0.
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            figurePos.set((int) goalObject.position.x, 0, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            // Params 0 and 1 are width and height and 2 a rotation. 3 to 6 are the
                            // texture rectangle, as the cellLeft..cellBottom use in cases 69 and 70
                            // shows; here it is fixed at 0,0 to 63,63.
                            keyedSpriteParams[0] = (int) goalObject.scale.x;
                            keyedSpriteParams[1] = (int) goalObject.scale.y;
                            keyedSpriteParams[2] = 0;
                            keyedSpriteParams[3] = 0;
                            keyedSpriteParams[4] = 0;
                            keyedSpriteParams[5] = 63;
                            keyedSpriteParams[6] = 63;

                            keyedSpritePos[0] = 0;
                            keyedSpritePos[1] = (int) (goalObject.scale.y / 2.0F);
                            keyedSpritePos[2] = 0;

                            g3d.renderPrimitives(textures[goalObject.textureId], 0, 0, layout, toonEffect, keyedSpriteCommand, 1, keyedSpritePos, keyedSpriteNormal, keyedSpriteParams, keyedSpriteColor);
                            break;
                        // Types drawn as unscaled figures with full rotation.
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 31:
                        case 32:
                        case 33:
                        case 35:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            layout.setAffineTrans(orientedTransform(figurePos, figureAngles));
                            // opaqueEffect lights them with mainLight.
                            g3d.renderFigure(figures[goalObject.modelId], 0, 0, layout, opaqueEffect);
                            break;
                        case 34:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            // Types 34 and 36 to 44 also apply their per-object modelScale.
                            layout.setAffineTrans(scaledTransform(figurePos, figureAngles, goalObject.modelScale));
                            g3d.renderFigure(figures[goalObject.modelId], 0, 0, layout, opaqueEffect);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render actors
            for (loopIndex = 0; loopIndex < playerShots.size(); loopIndex++) {
                goalObject = (DisplayObject) playerShots.elementAt(loopIndex);
                if (goalObject.enabled) {
                    switch (goalObject.objectType) {
                        // Type 50 is a strip with the toon effect and type 51 a line with the flat
                        // effect. Both are turned about rollAxis by goalObject.angle.
                        case 50:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(figurePos, figureAngles, rollAxis, goalObject.angle));
                            // stage picks the colour set per object and must stay within
                            // stripColors.
                            g3d.renderPrimitives(null, 0, 0, layout, toonEffect, stripCommand, 1, stripVertices, stripNormal, stripTexCoords, stripColors[goalObject.animType]);
                            break;
                        case 51:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(figurePos, figureAngles, rollAxis, goalObject.angle));
                            // animType must likewise stay within lineColors.
                            g3d.renderPrimitives(null, 0, 0, layout, flatTransparentEffect, lineCommand, 1, linePoints, lineNormal, lineTexCoords, lineColors[goalObject.animType]);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render debris
            for (loopIndex = 0; loopIndex < enemyShots.size(); loopIndex++) {
                // Enemy shots are drawn the same way as the player's, with types 52 and 53.
                goalObject = (DisplayObject) enemyShots.elementAt(loopIndex);
                if (goalObject.enabled) {
                    switch (goalObject.objectType) {
                        case 52:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(figurePos, figureAngles, rollAxis, goalObject.angle));
                            g3d.renderPrimitives(null, 0, 0, layout, toonEffect, stripCommand, 1, stripVertices, stripNormal, stripTexCoords, stripColors[goalObject.animType]);
                            break;
                        case 53:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(figurePos, figureAngles, rollAxis, goalObject.angle));
                            g3d.renderPrimitives(null, 0, 0, layout, flatTransparentEffect, lineCommand, 1, linePoints, lineNormal, lineTexCoords, lineColors[goalObject.animType]);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render actors
            for (loopIndex = 0; loopIndex < actors.size(); loopIndex++) {
                goalObject = (DisplayObject) actors.elementAt(loopIndex);
                if (goalObject.enabled) {
                    switch (goalObject.objectType) {
                        // Type 1 drones use farLayout, so they stay visible up to 8192 away, and
                        // they animate with actionFrame.
                        case 1:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            farLayout.setAffineTrans(axisRotatedTransform(figurePos, figureAngles, rollAxis, goalObject.angle));
                            if (actionTables[goalObject.modelId] != null) {
                                figures[goalObject.modelId].setPosture(actionTables[goalObject.modelId], 0, actionFrame << 16);
                            }
                            g3d.renderFigure(figures[goalObject.modelId], 0, 0, farLayout, transparentEffect);
                            break;
                        // Ground enemies and targets are drawn as figures with layout and
                        // opaqueEffect.
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            layout.setAffineTrans(orientedTransform(figurePos, figureAngles));
                            g3d.renderFigure(figures[goalObject.modelId], 0, 0, layout, opaqueEffect);
                            break;
                        // Type 7 is scaled by modelScale and drawn with farLayout.
                        case 7:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            farLayout.setAffineTrans(scaledTransform(figurePos, figureAngles, goalObject.modelScale));
                            g3d.renderFigure(figures[goalObject.modelId], 0, 0, farLayout, opaqueEffect);
                            break;
                        // Type 30 is a standing billboard like tile types 20 to 23.
                        case 30:
                            figurePos.set((int) goalObject.position.x, 0, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            keyedSpriteParams[0] = (int) goalObject.scale.x;
                            keyedSpriteParams[1] = (int) goalObject.scale.y;
                            keyedSpriteParams[2] = 0;
                            keyedSpriteParams[3] = 0;
                            keyedSpriteParams[4] = 0;
                            keyedSpriteParams[5] = 63;
                            keyedSpriteParams[6] = 63;

                            keyedSpritePos[0] = 0;
                            keyedSpritePos[1] = (int) (goalObject.scale.y / 2.0F);
                            keyedSpritePos[2] = 0;

                            g3d.renderPrimitives(textures[goalObject.textureId], 0, 0, layout, toonEffect, keyedSpriteCommand, 1, keyedSpritePos, keyedSpriteNormal, keyedSpriteParams, keyedSpriteColor);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render particles, decals, debris, etc.
            for (loopIndex = 0; loopIndex < effectObjects.size(); loopIndex++) {
                goalObject = (DisplayObject) effectObjects.elementAt(loopIndex);
                if (goalObject.enabled) {
                    switch (goalObject.objectType) {
                        // Type 45 is a scaled, tumbling debris figure spawned by explosions.
                        case 45:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            layout.setAffineTrans(scaledTransform(figurePos, figureAngles, goalObject.modelScale));
                            g3d.renderFigure(figures[goalObject.modelId], 0, 0, layout, opaqueEffect);
                            break;
                        // Type 54 is the beam quad, stretched along z by scale.z and turned to
                        // face the camera.
                        case 54:
                            // Only these x and z slots are rewritten from scale; the other
                            // beamQuadVertices values keep whatever they already hold.
                            beamQuadVertices[2] = (int) goalObject.scale.z;
                            beamQuadVertices[5] = (int) goalObject.scale.z;
                            beamQuadVertices[0] = -(int) goalObject.scale.x;
                            beamQuadVertices[3] = (int) goalObject.scale.x;
                            beamQuadVertices[6] = (int) goalObject.scale.x;
                            beamQuadVertices[9] = -(int) goalObject.scale.x;
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            figureAngles.set(toAngleUnits((int) goalObject.rotation.x), toAngleUnits((int) goalObject.rotation.y), toAngleUnits((int) goalObject.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(figurePos, figureAngles, rollAxis, goalObject.angle));
                            g3d.renderPrimitives(null, 0, 0, layout, flatTransparentEffect, beamQuadCommand, 1, beamQuadVertices, beamQuadNormal, beamQuadTexCoords, beamQuadColor);
                            break;
                        case 55:
                            // speed here holds |forward · X|. Below 0.5 the streak quad spans x,
                            // otherwise it spans z, so it keeps some width across its direction of
                            // travel.
                            speed = Math.abs(GameData.dot(goalObject.forward, axisX));
                            if (speed < 0.5F) {
                                streakQuadVertices[0] = (int) goalObject.position.x - (int) goalObject.scale.x;
                                streakQuadVertices[1] = (int) goalObject.position.y;
                                streakQuadVertices[2] = (int) goalObject.position.z;
                                streakQuadVertices[3] = (int) goalObject.position.x + (int) goalObject.scale.x;
                                streakQuadVertices[4] = (int) goalObject.position.y;
                                streakQuadVertices[5] = (int) goalObject.position.z;
                                streakQuadVertices[6] = (int) goalObject.scale.x;
                                streakQuadVertices[7] = 0;
                                streakQuadVertices[8] = 0;
                                streakQuadVertices[9] = -(int) goalObject.scale.x;
                                streakQuadVertices[10] = 0;
                                streakQuadVertices[11] = 0;
                            } else {
                                streakQuadVertices[0] = (int) goalObject.position.x;
                                streakQuadVertices[1] = (int) goalObject.position.y;
                                streakQuadVertices[2] = (int) goalObject.position.z - (int) goalObject.scale.x;
                                streakQuadVertices[3] = (int) goalObject.position.x;
                                streakQuadVertices[4] = (int) goalObject.position.y;
                                streakQuadVertices[5] = (int) goalObject.position.z + (int) goalObject.scale.x;
                                streakQuadVertices[6] = 0;
                                streakQuadVertices[7] = 0;
                                streakQuadVertices[8] = (int) goalObject.scale.x;
                                streakQuadVertices[9] = 0;
                                streakQuadVertices[10] = 0;
                                streakQuadVertices[11] = -(int) goalObject.scale.x;
                            }

                            // The streak is anchored at previousPosition rather than position.
                            figurePos.set((int) goalObject.previousPosition.x, (int) goalObject.previousPosition.y, (int) goalObject.previousPosition.z);
                            // The quad vertices already contain the position offsets, so only
                            // previousPosition is passed as translation.
                            layout.setAffineTrans(positionTransform(figurePos));

                            g3d.renderPrimitives(null, 0, 0, layout, flatTransparentEffect, streakQuadCommand, 1, streakQuadVertices, streakQuadNormal, streakQuadTexCoords, streakQuadColor);
                            break;
                        // Sprite effects 57 to 65 differ only in texture and command. Their size,
                        // spin and offset come from the object.
                        case 57:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            // spriteParams and spritePos are shared by every sprite case, so
                            // each case sets all seven params and three coordinates. Position
                            // comes from direction, and the layout supplies the translation.
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[12], 0, 0, layout, flatTransparentEffect, spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        // Type 59 draws from textures[11].
                        case 59:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[11], 0, 0, layout, flatTransparentEffect, spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        // Type 61 draws from textures[10].
                        case 61:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[10], 0, 0, layout, flatTransparentEffect, spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        // Type 63 draws from textures[11].
                        case 63:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            // Same as cases 59 and 65 except for spriteCommandAlt.
                            g3d.renderPrimitives(textures[11], 0, 0, layout, flatTransparentEffect, spriteCommandAlt, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        // Type 65 draws from textures[11], like type 59.
                        case 65:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[11], 0, 0, layout, flatTransparentEffect, spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        // Type 67 is a line from previousPosition to position.
                        case 67:
                            figurePos.set((int) goalObject.previousPosition.x, (int) goalObject.previousPosition.y, (int) goalObject.previousPosition.z);
                            layout.setAffineTrans(positionTransform(figurePos));
                            linePoints[3] = (int) goalObject.position.x;
                            linePoints[4] = (int) goalObject.position.y;
                            linePoints[5] = (int) goalObject.position.z;
                            g3d.renderPrimitives(null, 0, 0, layout, flatTransparentEffect, lineCommand, 1, linePoints, lineNormal, lineTexCoords, lineColor);
                            break;
                        // Type 69 draws one 64-pixel cell of textures[8], chosen by updateObjects.
                        // Type 70 does the same from textures[9].
                        case 69:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            // Beyond 1500 units from cameraPosF the sprite is drawn at double size.
                            // Cases 70, 72 and 75 use 2300, and case 74 uses 4000.
                            if (GameData.distance(cameraPosF, goalObject.position) > 1500.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            // The cell fields advance frame by frame in updateObjects, animating
                            // the sprite.
                            spriteParams[3] = goalObject.cellLeft;
                            spriteParams[4] = goalObject.cellTop;
                            spriteParams[5] = goalObject.cellRight;
                            spriteParams[6] = goalObject.cellBottom;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[8], 0, 0, layout, flatTransparentEffect, spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        case 70:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            if (GameData.distance(cameraPosF, goalObject.position) > 2300.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            spriteParams[3] = goalObject.cellLeft;
                            spriteParams[4] = goalObject.cellTop;
                            spriteParams[5] = goalObject.cellRight;
                            spriteParams[6] = goalObject.cellBottom;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[9], 0, 0, layout, flatTransparentEffect, spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        // Types 72, 74 and 75 use the full texture, doubled in size beyond their
                        // distance limits.
                        case 72:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            if (GameData.distance(cameraPosF, goalObject.position) > 2300.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[13], 0, 0, layout, flatTransparentEffect, spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        case 74:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            if (GameData.distance(cameraPosF, goalObject.position) > 4000.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[15], 0, 0, layout, flatTransparentEffect, spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        case 75:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            spriteParams[0] = (int) goalObject.scale.x;
                            spriteParams[1] = (int) goalObject.scale.y;
                            if (GameData.distance(cameraPosF, goalObject.position) > 2300.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePos[0] = (int) goalObject.forward.x;
                            spritePos[1] = (int) goalObject.forward.y;
                            spritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[15], 0, 0, layout, flatTransparentEffect, spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
                            break;
                        // Types 79 and 80 shrink close to the camera instead of growing far away:
                        // half size under 1500 and a quarter under 900.
                        case 79:
                        case 80:
                            figurePos.set((int) goalObject.position.x, (int) goalObject.position.y, (int) goalObject.position.z);
                            layout.setAffineTrans(positionTransform(figurePos));

                            keyedSpriteParams[0] = (int) goalObject.scale.x;
                            keyedSpriteParams[1] = (int) goalObject.scale.y;
                            if (GameData.distance(cameraPosF, goalObject.position) < 1500.0F) {
                                keyedSpriteParams[0] /= 2;
                                keyedSpriteParams[1] /= 2;
                            }
                            if (GameData.distance(cameraPosF, goalObject.position) < 900.0F) {
                                keyedSpriteParams[0] /= 2;
                                keyedSpriteParams[1] /= 2;
                            }
                            keyedSpriteParams[2] = toAngleUnits((int) goalObject.rotation.z);
                            keyedSpriteParams[3] = 0;
                            keyedSpriteParams[4] = 0;
                            keyedSpriteParams[5] = 63;
                            keyedSpriteParams[6] = 63;

                            keyedSpritePos[0] = (int) goalObject.forward.x;
                            keyedSpritePos[1] = (int) goalObject.forward.y;
                            keyedSpritePos[2] = (int) goalObject.forward.z;

                            g3d.renderPrimitives(textures[16], 0, 0, layout, toonEffect, keyedSpriteCommand, 1, keyedSpritePos, keyedSpriteNormal, keyedSpriteParams, keyedSpriteColor);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render player
            figurePos.set((int) playerObject.position.x, (int) playerObject.position.y, (int) playerObject.position.z);
            // The player uses offsetX, offsetY and offsetZ as pitch, yaw and roll angles in
            // degrees, plus the separate roll angle below.
            figureAngles.set(toAngleUnits((int) playerObject.offsetX), toAngleUnits((int) playerObject.offsetY), toAngleUnits((int) playerObject.offsetZ));
            layout.setAffineTrans(axisRotatedTransform(figurePos, figureAngles, rollAxis, playerObject.angle));
            if (actionTables[playerObject.modelId] != null) {
                // The frame argument carries actionFrame in its upper 16 bits, so actionFrame 0, 1 and 2 give 0,
                // 65536 and 131072. flightState 5 pins the pose at 131072, the same frame as actionFrame 2.
                figures[playerObject.modelId].setPosture(actionTables[playerObject.modelId], 0, playerObject.flightState == 5 ? 131072 : actionFrame << 16);
            }
            // transparentEffect lets the player figure's transparent texels show through.
            g3d.renderFigure(figures[playerObject.modelId], 0, 0, layout, transparentEffect);
            // Flushed on its own, so the crosshair is drawn after the player.
            g3d.flush();

            //Crosshair ahead of the player, kept above the ground in view mode 1.
            figurePos.set((int) playerObject.position.x + (int) (playerObject.forward.x * 1200.0F), (int) playerObject.position.y + (int) (playerObject.forward.y * 1200.0F),
                    (int) playerObject.position.z + (int) (playerObject.forward.z * 1200.0F));
            // The crosshair figure, model 24, sits 1200 units along the player's forward and
            // shares the player's orientation.
            figureAngles.set(toAngleUnits((int) playerObject.offsetX), toAngleUnits((int) playerObject.offsetY), toAngleUnits((int) playerObject.offsetZ));
            if (cameraView == 1 && figurePos.y < 0) {
                sideDir.set(figurePos.x, figurePos.y, figurePos.z);
                // A point below the ground in view 1 is pulled toward the player by height over
                // (height plus depth). With the player at 300 and the point at -100 the factor is
                // 0.75.
                sideDir = GameData.lerp(playerObject.position, sideDir, playerObject.position.y / (playerObject.position.y + Math.abs(figurePos.y)));
                figurePos.set((int) sideDir.x, (int) sideDir.y, (int) sideDir.z);
            }
            layout.setAffineTrans(axisRotatedTransform(figurePos, figureAngles, rollAxis, playerObject.angle));
            // toonEffect keeps the crosshair evenly lit.
            g3d.renderFigure(figures[24], 0, 0, layout, toonEffect);
            g3d.flush();

            g3d.release(g);

            // Clip reset before the 2D HUD.
            g.setClip(0, 0, canvasWidth, canvasHeight);

            // Gauges come from images[2]: the speed bar on the left, altitude on the right, the
            // compass at the top and damage and weapons at the bottom.
            if (showGauges) {
                //Left bar and its marker.
                g.drawRegion(images[2], 6, 0, 10, 100, Sprite.TRANS_NONE, 1, hudY, Graphics.TOP | Graphics.LEFT);
                // The bar grows upward from the bottom of the 100-pixel gauge. hp 40 draws 40 rows
                // starting at hudY + 60.
                g.drawRegion(images[2], 16, 0, 3, (int) playerObject.speed, Sprite.TRANS_NONE, 1, hudY - (int) playerObject.speed + 100, Graphics.TOP | Graphics.LEFT);
                // The target speed marker sits beside the bar at the height of targetSpeed.
                g.drawRegion(images[2], 23, 0, 14, 8, Sprite.TRANS_NONE, 1, hudY - (int) playerObject.targetSpeed + 97, Graphics.TOP | Graphics.LEFT);

                //Altitude bar.
                playerObject.altitude = playerObject.position.y;
                // The clamp writes back into playerObject.altitude, so the stored value stays capped
                // too.
                if (playerObject.altitude > playerObject.maxAltitude) {
                    playerObject.altitude = playerObject.maxAltitude;
                }
                // The altitude gauge hugs the right edge.
                g.drawRegion(images[2], 0, 0, 9, 100, Sprite.TRANS_NONE, canvasWidth - 10, hudY, Graphics.TOP | Graphics.LEFT);
                // At half of maxAltitude the marker sits at hudY + 47.
                g.drawRegion(images[2], 19, 0, 14, 8, Sprite.TRANS_NONE, canvasWidth - 15, hudY - (int) (100.0F * (playerObject.altitude / playerObject.maxAltitude)) + 97, Graphics.TOP | Graphics.LEFT);

                //Compass strip.
                tileRow = (int) (50.0F * (playerObject.offsetY / 90.0F));
                // 50 pixels per 90 degrees of yaw. A 101-pixel window of images[3] starts at x 249
                // for yaw 0 and at 199 for yaw 90.
                g.drawRegion(images[3], 250 - tileRow - 1, 0, 101, 15, Sprite.TRANS_NONE, hudX, 1, Graphics.TOP | Graphics.LEFT);

                //Damage bar.
                if (playerObject.damage >= playerObject.maxDamage) {
                    // Damage is capped here so the bar never overfills.
                    playerObject.damage = playerObject.maxDamage;
                }
                // Damage 50 of 100 fills 10 of the 21 pixels.
                damageBarWidth = (int) (21.0F * ((float) playerObject.damage / playerObject.maxDamage));
                // The empty part is cut from row 10 of the sheet and the filled part from row 20,
                // drawn side by side.
                g.drawRegion(images[2], 19 + damageBarWidth, 10, 21 - damageBarWidth, 11, Sprite.TRANS_NONE, hudX - 6 + damageBarWidth, canvasHeight - 15, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(images[2], 19, 20, damageBarWidth, 11, Sprite.TRANS_NONE, hudX - 6, canvasHeight - 15, Graphics.TOP | Graphics.LEFT);

                //Weapon icons.
                if (gunSelected) {
                    // Slot one shows the gun icon when the gun is selected and a blank otherwise.
                    // Slot two does the reverse for the heavy shot.
                    g.drawRegion(images[2], 19, 30, 21, 11, Sprite.TRANS_NONE, hudX + 17, canvasHeight - 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(images[2], 19, 70, 21, 9, Sprite.TRANS_NONE, hudX + 17, canvasHeight - 15, Graphics.TOP | Graphics.LEFT);
                }

                if (!gunSelected) {
                    g.drawRegion(images[2], 19, 40, 21, 11, Sprite.TRANS_NONE, hudX + 40, canvasHeight - 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(images[2], 19, 70, 21, 9, Sprite.TRANS_NONE, hudX + 40, canvasHeight - 15, Graphics.TOP | Graphics.LEFT);
                }

                // The third slot is always blank.
                g.drawRegion(images[2], 19, 70, 21, 9, Sprite.TRANS_NONE, hudX + 63, canvasHeight - 15, Graphics.TOP | Graphics.LEFT);

                // The fourth slot switches when either autoHorizon or lowFlight is set.
                if (!autoHorizon && !lowFlight) {
                    // The fourth slot shows its icon while autoHorizon or lowFlight is set.
                    g.drawRegion(images[2], 19, 70, 21, 9, Sprite.TRANS_NONE, hudX + 86, canvasHeight - 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(images[2], 19, 60, 21, 11, Sprite.TRANS_NONE, hudX + 86, canvasHeight - 15, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Status screen
            if (showStatus || gameOver) {
                // Show score
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Status lines start one small-font height below y 18 and step down one font
                // height each.
                statusText = "Score: " + score;
                g.setColor(0x000000);
                g.drawString(statusText, getWidth() / 2 + 1, 19 + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(statusText, getWidth() / 2, 18 + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);

                //Show checkpoints reached.
                statusText = "Checkpoints: " + (int) ((float) checkpointsTaken / checkpointTotal * 100.0F) + "%";
                // Two of four checkpoints shows 50%.
                g.setColor(0x000000);
                g.drawString(statusText, getWidth() / 2 + 1, 19 + (g.getFont().getHeight() << 1), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(statusText, getWidth() / 2, 18 + (g.getFont().getHeight() << 1), Graphics.TOP | Graphics.HCENTER);

                //Show bonus powerups.
                statusText = "Bonus Power: " + bonusPower + "%";
                g.setColor(0x000000);
                g.drawString(statusText, getWidth() / 2 + 1, 19 + g.getFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(statusText, getWidth() / 2, 18 + g.getFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);

                //Show current damage.
                statusText = "Damage: " + (int) ((float) playerObject.damage / playerObject.maxDamage * 100.0F) + "%";
                // Damage as a percentage of maxDamage, e.g. 30 of 100 shows 30%.
                g.setColor(0x000000);
                g.drawString(statusText, getWidth() / 2 + 1, 19 + (g.getFont().getHeight() << 2), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(statusText, getWidth() / 2, 18 + (g.getFont().getHeight() << 2), Graphics.TOP | Graphics.HCENTER);

                //Show current position.
                statusText = "Position: " + (playerColumn < 0 ? "W:" : "E:") + Math.abs(playerColumn) + " " + (playerRow < 0 ? "N:" : "S:") + Math.abs(playerRow);
                // Negative columns read as W and negative rows as N. Zero and positive values read
                // as E and S.
                g.setColor(0x000000);
                g.drawString(statusText, getWidth() / 2 + 1, 19 + g.getFont().getHeight() * 5, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(statusText, getWidth() / 2, 18 + g.getFont().getHeight() * 5, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // The top message counts down by the real time since the last frame and hides once its
        // time is used up.
        if (messageVisible) {
            if (gamePhase == 6) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(message, getWidth() / 2 + 1, 19, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(message, getWidth() / 2, 18, Graphics.TOP | Graphics.HCENTER);
                messageTime -= System.currentTimeMillis() - lastTime;
                if (messageTime < 0L) {
                    messageVisible = false;
                }
            } else {
                messageVisible = false;
            }
        }

        // The centre text follows the same rule with its own timer.
        if (infoVisible) {
            if (gamePhase == 6) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0x000000);
                g.drawString(infoText, getWidth() / 2 + 1, getHeight() / 2 + 18 + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(infoText, getWidth() / 2, getHeight() / 2 + 18, Graphics.TOP | Graphics.HCENTER);
                infoTime -= System.currentTimeMillis() - lastTime;
                if (infoTime < 0L) {
                    infoVisible = false;
                }
            } else {
                infoVisible = false;
            }
        }

        // The hint is drawn and timed in every phase. Screens taller than 220 lift its box 4
        // pixels.
        if (hintVisible) {
            if (getHeight() > 220) {
                tempInt = 4;
            } else {
                tempInt = 0;
            }
            g.setColor(0xffffffff);
            g.fillRoundRect(5, getHeight() - g.getFont().getHeight() - tempInt, getWidth() - 10, g.getFont().getHeight() << 1, 10, 10);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.setColor(0x000000);
            // The hint text is anchored to the bottom centre, inside the white box.
            g.drawString(hintText, getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            hintTime -= System.currentTimeMillis() - lastTime;
            if (hintTime < 0L) {
                hintVisible = false;
            }
        }

        //One random control hint per game.
        if (!controlHintShown && gamePhase == 6) {
            // Set before the pick, so only one hint is ever shown.
            controlHintShown = true;
            // Picks one of three hints with equal chance; controlHintShown keeps it from repeating.
            lineCount = GameData.random.nextInt(3);
            switch (lineCount) {
                case 0:
                    showMessage("[*] = Change Weapon", 3000L);
                    break;
                case 1:
                    showMessage("[#] = Show Status", 3000L);
                    break;
                case 2:
                    showMessage("[0] = Change View", 3000L);
                    break;
                default:
                    break;
            }
        }

        // This runs in every phase, on each frame where playerRow is 0 and no message is visible.
        if (playerRow == 0 && !messageVisible) {
            // checkStageComplete may set the clear message, which the next frame's messageVisible
            // check then keeps from being overwritten.
            checkStageComplete();
            // A work tile left on the map gets a reminder instead, worded shorter on narrow
            // screens.
            if (workTilesLeft > 0) {
                if (getWidth() < 176) {
                    showMessage("Destroy ALL Objects!", 1500L);
                } else {
                    showMessage("Destroy ALL Enemy Objects!", 1500L);
                }
            }
        }

        // While trial time remains, the top message is replaced every frame with the whole seconds
        // left, e.g. 59999 ms shows 59.
        if (trialTimeLeft > 0L) {
            showMessage("Trial time: " + trialTimeLeft / 1000L, 1000L);
            // The countdown is clamped at 0, so the end branch below sees exactly zero once.
            trialTimeLeft -= System.currentTimeMillis() - lastTime;
            if (trialTimeLeft < 0L) {
                trialTimeLeft = 0L;
            }
        }

        if (trialTimeLeft == 0L) {
            showMessage("Press [Menu] to Exit", 10000L);
            showWarning("TRIAL TIME IS UP!", 10000L);
            // Reaching exactly zero shows both end notices once. It then parks trialTimeLeft at
            // -2147483649, one below Integer.MIN_VALUE, so this branch cannot match again. The
            // countdown below starts from that known value in this same frame.
            trialTimeLeft = -2147483649L;
        }

        //After the trial ends, return to the menu once 10 seconds have passed.
        if (trialTimeLeft < 0L) {
            trialTimeLeft -= System.currentTimeMillis() - lastTime;
            // The limit sits 9,999 below the parked value, so the jump back to the menu comes
            // about ten seconds of summed frame time later. It happens only while gamePhase is 6; in
            // any other phase the value just keeps falling.
            if (trialTimeLeft < -2147493648L && gamePhase == 6) {
                gamePhase = 2;
                messageVisible = false;
                infoVisible = false;
                GameData.upHeld = false;
                GameData.downHeld = false;
            }
        }

        // Sound gates count down to exactly 0, since the impact and near-miss checks require 0.
        if (explosionSoundGate > 0L) {
            explosionSoundGate -= System.currentTimeMillis() - lastTime;
            if (explosionSoundGate < 0L) {
                explosionSoundGate = 0L;
            }
        }

        if (nearMissSoundGate > 0L) {
            nearMissSoundGate -= System.currentTimeMillis() - lastTime;
            if (nearMissSoundGate < 0L) {
                nearMissSoundGate = 0L;
            }
        }

        if (impactSoundGate > 0L) {
            impactSoundGate -= System.currentTimeMillis() - lastTime;
            if (impactSoundGate < 0L) {
                impactSoundGate = 0L;
            }
        }

        // Input blocking ends once this reaches 0.
        if (inputBlock > 0L) {
            inputBlock -= System.currentTimeMillis() - lastTime;
            if (inputBlock < 0L) {
                inputBlock = 0L;
            }
        }

        //Frame time statistics.
        frameTime = System.currentTimeMillis() - lastTime;
        // After 50 samples the sum is folded into one average and counting restarts at 1. From
        // then on, the older history counts as a single sample.
        if (frameSamples > 50L) {
            frameTimeSum /= frameSamples;
            frameSamples = 1L;
        }
        frameTimeSum += frameTime;
        frameSamples += 1L;
        System.currentTimeMillis();
        // This must stay the last statement. Every countdown above subtracts currentTimeMillis() -
        // lastTime, so refreshing lastTime earlier would make them all see almost no elapsed time.
        lastTime = System.currentTimeMillis();
    }


    // Draws three background sprites drifting across at different speeds.
    private void renderBackground() {
        // The first cloud moves 1 per frame, the second 5 and the third 9. Each picks a new start
        // and height when it passes 500.
        cloud1X++;
        if (cloud1X > 500) {
            cloud1X = -500;
            cloud1Y = 120 + GameData.random.nextInt(30);
        }

        // The clouds sit 800 in front of the fixed origin camera, so they do not move with the
        // game camera.
        figurePos.set(cloud1X, cloud1Y, -800);
        figureAngles.set(0, 0, 0);
        // worldAxisTransform places the cloud relative to the fixed origin camera.
        layout.setAffineTrans(worldAxisTransform(figurePos, figureAngles, rollAxis, 0));

        // spriteParams and spritePos are shared by all three draws, so every entry is rewritten before
        // each call.
        this.spriteParams[0] = 150;
        this.spriteParams[1] = 4 * 6 + 1;
        this.spriteParams[2] = 0;
        this.spriteParams[3] = 0;
        this.spriteParams[4] = 0;
        this.spriteParams[5] = 63;
        this.spriteParams[6] = 63;
        spritePos[0] = 0;
        spritePos[1] = 0;
        spritePos[2] = 0;

        // Texture index 4*3+2 is 14, so textures must hold at least 15 entries.
        g3d.renderPrimitives(textures[4*3+2], 0, 0, layout, flatTransparentEffect,
                spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);

        // The second cloud moves 5 per frame.
        cloud2X += 5;
        if (cloud2X > 500) {
            // Restarts between -400 and -499, with cloud2Y 0 to 29.
            cloud2X = -400 - GameData.random.nextInt(100);
            cloud2Y = GameData.random.nextInt(30);
        }

        figurePos.set(cloud2X, cloud2Y, -800);
        figureAngles.set(0, 0, 0);
        layout.setAffineTrans(worldAxisTransform(figurePos, figureAngles, rollAxis, 0));

        this.spriteParams[0] = 230;
        this.spriteParams[1] = 5 * 7;
        // 180 degrees in 4096-per-turn units is 2048, so the second cloud is drawn upside down.
        this.spriteParams[2] = (int) (180 * 11.378F);
        this.spriteParams[3] = 0;
        this.spriteParams[4] = 0;
        this.spriteParams[5] = 63;
        this.spriteParams[6] = 63;
        spritePos[0] = 0;
        spritePos[1] = 0;
        spritePos[2] = 0;

        g3d.renderPrimitives(textures[4*3+2], 0, 0, layout, flatTransparentEffect,
                spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);

        // The third cloud restarts between -400 and -499 at a height of -120 to -91.
        cloud3X += 9;
        if (cloud3X > 500) {
            cloud3X = -400 - GameData.random.nextInt(100);
            cloud3Y = -120 + GameData.random.nextInt(30);
        }

        figurePos.set(cloud3X, cloud3Y, -800);
        figureAngles.set(0, 0, 0);
        layout.setAffineTrans(worldAxisTransform(figurePos, figureAngles, rollAxis, 0));

        // The sizes are 150 by 25, 230 by 35 and 350 by 50 for the three clouds.
        this.spriteParams[0] = 350;
        this.spriteParams[1] = 5 * 10;
        this.spriteParams[2] = 0;
        this.spriteParams[3] = 0;
        this.spriteParams[4] = 0;
        this.spriteParams[5] = 63;
        this.spriteParams[6] = 63;
        spritePos[0] = 0;
        spritePos[1] = 0;
        spritePos[2] = 0;

        g3d.renderPrimitives(textures[4*3+2], 0, 0, layout, flatTransparentEffect,
                spriteCommand, 1, spritePos, spriteNormal, spriteParams, spriteColor);
    }

    /**
     * Applies held keys to the player once per frame: pitch and yaw steps, roll toward rollLimit,
     * target speed and firing. paint runs it in phase 6 just before updateGame, and in any other
     * phase it is not called.
     */
    private void handlePlayerInput() {
        // In phase 6, input is ignored while inputBlock is positive.
        if (gamePhase == 6 && inputBlock > 0) {
            // The blocked frames also skip firing, so a press held over from the menu has no
            // effect.
            return;
        }
        if (GameData.upHeld) {
            // pitchLimit is basePitchLimit reduced by the ratio speed/topSpeed, floored at 10.
            playerObject.pitchLimit = playerObject.basePitchLimit - (playerObject.basePitchLimit * (playerObject.speed / playerObject.topSpeed));
            // With basePitchLimit 60 at half topSpeed the limit is 30, and at full speed it drops
            // to the floor of 10.
            if (playerObject.pitchLimit < 10) {
                playerObject.pitchLimit = 10;
            }
            // The step is 5*(1-pitchRamp), which is zero when pitchRamp is 1.0. offsetX is then
            // clamped to -pitchLimit, mirroring the bound below.
            playerObject.offsetX -= 5 * (1.0f - pitchRamp);
            // offsetX cannot go below -pitchLimit, so faster flight allows less pitch this way.
            if (playerObject.offsetX < (-playerObject.pitchLimit)) {
                playerObject.offsetX = -playerObject.pitchLimit;
            }
            pitchReleased = false;
        }
        if (GameData.downHeld) {
            playerObject.pitchLimit = playerObject.basePitchLimit - (playerObject.basePitchLimit * (playerObject.speed / playerObject.topSpeed));
            if (playerObject.pitchLimit < 10) {
                playerObject.pitchLimit = 10;
            }
            // The down key adds pitch up to +pitchLimit.
            playerObject.offsetX += 5 * (1.0f - pitchRamp);
            if (playerObject.offsetX > playerObject.pitchLimit) {
                playerObject.offsetX = playerObject.pitchLimit;
            }
            pitchReleased = false;
            // Spawns two effects mirrored across the right axis, at -trailOffset.x and +trailOffset.x,
            // with the same up and forward offsets. markerObject is only a temporary and ends up
            // holding the second one.
            if (playerObject.parent == null && playerObject.altitude >= playerObject.maxAltitude) {

                // Each trail point is the player position plus right, up and forward offsets taken
                // from trailOffset.
                sideDir = GameData.add(playerObject.position, GameData.scale(playerObject.right, -playerObject.trailOffset.x));
                sideDir = GameData.add(sideDir, GameData.scale(playerObject.up, playerObject.trailOffset.y));
                sideDir = GameData.add(sideDir, GameData.scale(playerObject.forward, playerObject.trailOffset.z));

                // The first trail is created with the extra byte argument and the second without
                // it, each with a lifetime of 60 frames.
                markerObject = new DisplayObject(sideDir, (byte) 56, playerObject, (byte) 0);
                markerObject.trailOffset.set(-playerObject.trailOffset.x, playerObject.trailOffset.y, playerObject.trailOffset.z);
                markerObject.lifetime = 60;
                effectObjects.addElement(markerObject);

                sideDir = GameData.add(playerObject.position, GameData.scale(playerObject.right, playerObject.trailOffset.x));
                sideDir = GameData.add(sideDir, GameData.scale(playerObject.up, playerObject.trailOffset.y));
                sideDir = GameData.add(sideDir, GameData.scale(playerObject.forward, playerObject.trailOffset.z));

                markerObject = new DisplayObject(sideDir, (byte) 56, playerObject);
                markerObject.trailOffset.set(playerObject.trailOffset.x, playerObject.trailOffset.y, playerObject.trailOffset.z);
                markerObject.lifetime = 60;
                effectObjects.addElement(markerObject);
            }
        }
        // Left raises offsetY, the yaw, and drives the roll angle toward -rollLimit. Right mirrors
        // both.
        if (GameData.leftHeld) {
            // With yawRamp at 0 the yaw changes 3 degrees per frame.
            playerObject.offsetY += 3 * (1.0f - yawRamp);
            // Wraps offsetY back by 360 once per call. The step is zero while yawRamp is 1.0.
            if (playerObject.offsetY > 360.0f) {
                // offsetY stays within -360 to 360 through these single wraps.
                playerObject.offsetY -= 360.0f;
            }
            // A positive angle first shrinks by a tenth and then steps 10 toward -rollLimit,
            // e.g. 100 becomes 80 in one call.
            if (playerObject.angle > 0) {
                playerObject.angle = (int) (playerObject.angle * 0.9f);
            }
            if (playerObject.angle > (-playerObject.rollLimit)) {
                playerObject.angle -= 10;
            }
            turnReleased = false;
        }
        // Right lowers yaw by the same step and wraps below -360.
        if (GameData.rightHeld) {
            playerObject.offsetY -= 3 * (1.0f - yawRamp);
            if (playerObject.offsetY < -360.0f) {
                playerObject.offsetY += 360.0f;
            }
            // A negative roll first shrinks by a tenth, then steps 10 toward +rollLimit.
            if (playerObject.angle < 0) {
                playerObject.angle = (int) (playerObject.angle * 0.9f);
            }
            if (playerObject.angle < playerObject.rollLimit) {
                playerObject.angle += 10;
            }
            turnReleased = false;
        }
        // targetSpeed moves 2 per frame and stays within minSpeed and topSpeed.
        if (GameData.speedUpHeld && playerObject.targetSpeed < playerObject.topSpeed) {
            playerObject.targetSpeed += 2;
        }
        if (GameData.slowDownHeld && playerObject.targetSpeed > playerObject.minSpeed) {
            playerObject.targetSpeed -= 2;
        }
        // A new five-shot burst starts only after burstShotsFired has been reset to 0.
        if (GameData.fireHeld && gunSelected && burstShotsFired == 0 && playerObject.flightState == 2) {
            // A burst only starts once the previous one has been reset, so a held key gives five
            // quick shots and then steady fire every 5 frames.
            burstShotsLeft = 5;
        }
        // Releasing fire after five shots clears the counters for the next burst.
        if (!GameData.fireHeld && burstShotsFired >= 5 && gunSelected && playerObject.flightState == 2) {
            burstShotsLeft = 0;
            burstShotsFired = 0;
        }
        // A shot fires only for flightState 2 at shotCooldown 0. Setting shotCooldown to 5 or 30 below holds back
        // the next shot until shotCooldown is 0 again, so a five-shot burst spans several frames.
        if ((GameData.fireHeld || (burstShotsLeft > 0 && gunSelected)) && playerObject.flightState == 2 && playerObject.shotCooldown == 0) {
            // burstShotsLeft may go negative while fire stays held. The check above uses only
            // burstShotsFired for restarting.
            burstShotsLeft--;
            burstShotsFired++;

            // Shots alternate sides: 50 units to the player's left or right.
            if (playerObject.gunSide) {
                sideDir = GameData.add(playerObject.position, GameData.scale(playerObject.right, -50));
            } else {
                sideDir = GameData.add(playerObject.position, GameData.scale(playerObject.right, 50));
            }

            // Vehicle 5 fires from 80 to the side, 60 forward and 10 up instead.
            if (playerObject.vehicle == 5) {
                if (playerObject.gunSide) {
                    sideDir = GameData.add(playerObject.position, GameData.scale(playerObject.right, -80));
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.forward, 60));
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.up, 10));
                } else {
                    sideDir = GameData.add(playerObject.position, GameData.scale(playerObject.right, 80));
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.forward, 60));
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.up, 10));
                }
            }

            // Flipping gunSide makes the next shot leave from the other side.
            playerObject.gunSide = !playerObject.gunSide;

            // A cooldown of 5 frames between gun shots. updateGame decrements it each flying
            // frame.
            playerObject.shotCooldown = 5;

            if (gunSelected) {
                // A gun shot is a type 50 object moving along the player's forward with the
                // player's rotation.
                playerShots.addElement(new DisplayObject(sideDir, playerObject.forward, playerObject.rotation, (byte) 50));
                // Any exception from start() is swallowed, so the shot and shotDamage still go
                // ahead.
                try {
                    // The gun sound restarts on each shot from the shared player.
                    gunPlayer.start();
                } catch(Exception audioErr) {
                    // playback errors are ignored
                }

                // shotDamage is the base raised by bonusPower percent, e.g. 30 + 30*50/100 = 45.
                shotDamage = gunBaseDamage + ((int) (gunBaseDamage * (bonusPower / 100.0f)));
            } else {
                // The heavy shot waits 30 frames and adds a type 50 shot plus a type 54 beam that
                // follows it.
                playerObject.shotCooldown = 30;
                shadowObject = new DisplayObject(sideDir, playerObject.forward, playerObject.rotation, (byte) 50);
                markerObject = new DisplayObject(sideDir, playerObject.forward, playerObject.rotation, (byte) 54);
                // The two objects point at each other through parent; one goes into actors and
                // the other into enemyShots.
                shadowObject.parent = markerObject;
                markerObject.parent = shadowObject;
                playerShots.addElement(shadowObject);
                effectObjects.addElement(markerObject);
                
                // Clip 2 is the heavy shot's sound.
                soundClips[2].wake();
                // This path starts from missileBaseDamage but scales gunBaseDamage, e.g. 120 +
                // 30*50/100 = 135.
                shotDamage = missileBaseDamage + ((int) (gunBaseDamage * (bonusPower / 100.0f)));
            }
        }
    }

    /**
     * Handles the help screen each frame. Back returns to the menu and clears all held flags, and
     * the direction flags scroll one line per frame while held.
     */
    private void updateInputState() {
        // The flags are cleared here, so no key state leaks into the menu.
        if (GameData.backHeld) {
            gamePhase = 2;
            GameData.upHeld = false;
            GameData.downHeld = false;
            GameData.leftHeld = false;
            GameData.rightHeld = false;
            GameData.backHeld = false;
        }
        // Incrementing and then undoing keeps tileX within 0 to helpLines.length-1, moving one
        // line per call. With an empty list it stays at 0.
        if ((GameData.downHeld || GameData.rightHeld) && ++tileX >= GameData.helpLines.length) {
            // Down or right past the last line undoes the step.
            tileX--;
        }
        // Up or left before the first line undoes the step.
        if ((GameData.upHeld || GameData.leftHeld) && --tileX < 0) {
            tileX++;
        }
    }


    /**
     * Advances one frame of play in a fixed order: crash handling, the player's flight, the chase
     * camera and its blends, the player's axes, grid scrolling, shots, actors, decals, effects and
     * collisions, and finally actionFrame.
     */
    private void updateGame() {
        // A crash happens only while flying (flightState 2): either damage reached maxDamage or the
        // position left the LevelMap box. The flightState checks run in sequence, so the crash frame
        // also takes the first falling step.
        if ((this.playerObject.damage >= this.playerObject.maxDamage
                || this.playerObject.position.x < LevelMap.minX || this.playerObject.position.x > LevelMap.maxX
                || this.playerObject.position.z < LevelMap.minZ || this.playerObject.position.z > LevelMap.maxZ)
                && this.playerObject.flightState == 2) {
            // Damage is pinned at the maximum, so the HUD and status show 100% after a crash.
            this.playerObject.damage = this.playerObject.maxDamage;
            this.playerObject.flightState = 6;
            // "GAME OVER!" stays mid-screen for 10 seconds.
            this.infoVisible = true;
            this.infoTime = 10000L;
            this.infoText = "GAME OVER!";
            this.gameOver = true;
            // The save entries become empty once the game is lost.
            this.mainMenu.items[3] = "!Empty!";
            this.mainMenu.items[7] = "!Empty!";
            // The final score enters the high score table at the moment of the crash.
            this.loadHighScores();
            // The crash switches to the anchored view unless a camera blend is already running, so
            // the fall is seen from the anchor point.
            if (this.cameraView == 0 && !this.releaseBlending && !this.anchorBlending) {
                this.cameraView = 1;
                this.anchorRequested = true;
            }

            // The fall is straight down, and the speed of 25 set below is the fall per frame.
            this.playerObject.direction.set(0.0F, -1.0F, 0.0F);
            // An explosion at the crash point.
            this.markerObject = new DisplayObject(this.playerObject.position, (byte) 78);
            this.effectObjects.addElement(this.markerObject);
            // Half the crashes trail a type 62 fire emitter and half a type 64 one. Both fall at
            // 25 per frame.
            if (GameData.random.nextInt(2) == 0) {
                this.effectObjects.addElement(new DisplayObject(this.playerObject.position, (byte) 62, this.playerObject, (byte) 0));
                this.playerObject.speed = 25.0F;
            } else {
                this.effectObjects.addElement(new DisplayObject(this.playerObject.position, (byte) 64, this.playerObject, (byte) 0));
                this.playerObject.speed = 25.0F;
            }
        }

        // flightState 5 is the wreck on the ground: level pitch and a fixed roll, smoke while the
        // player has no parent, and an explosion about once in 160 frames.
        if (this.playerObject.flightState == 5) {
            this.playerObject.offsetX = 0.0F;
            // A roll of 128 in 4096-per-turn units is about 11 degrees, held while the wreck lies
            // on the ground.
            this.playerObject.angle = 128;
            if (this.playerObject.parent == null) {
                this.effectObjects.addElement(new DisplayObject(this.playerObject.position, (byte) 66, this.playerObject));
            }

            if (GameData.random.nextInt(160) == 100) {
                this.effectObjects.addElement(new DisplayObject(this.playerObject.position, (byte) 78));
            }
        }

        // While falling, the player spins (angle +100 and offsetX -1 per frame) and drops 25 units
        // per frame until y is 10 or less. It then spawns the impact objects and becomes flightState
        // 5.
        if (this.playerObject.flightState == 6) {
            // previousPosition is kept current so trails attached to the player follow the fall.
            this.playerObject.previousPosition.set(this.playerObject.position);
            --this.playerObject.offsetX;
            this.playerObject.angle += 100;
            // Once y is 10 or less the fall ends: one explosion, two scorch decals and smoke are
            // added, and the player becomes a wreck.
            if (this.playerObject.position.y > 10.0F) {
                this.playerObject.position.x += this.playerObject.direction.x * this.playerObject.speed;
                this.playerObject.position.y += this.playerObject.direction.y * this.playerObject.speed;
                this.playerObject.position.z += this.playerObject.direction.z * this.playerObject.speed;
            } else {
                this.effectObjects.addElement(new DisplayObject(this.playerObject.position, (byte) 78));
                this.decals.addElement(new DisplayObject(this.playerObject.position, (byte) 73));
                this.decals.addElement(new DisplayObject(this.playerObject.position, (byte) 73));
                this.effectObjects.addElement(new DisplayObject(this.playerObject.position, (byte) 66, this.playerObject, (byte) 0));
                this.playerObject.flightState = 5;
            }

            // rotation mirrors the offsets so trails and draws use the spinning pose.
            this.playerObject.rotation.set(this.playerObject.offsetX, this.playerObject.offsetY, this.playerObject.offsetZ);
        }

        // speed is the distance per frame. It creeps toward targetSpeed (up 0.5, down 0.2), loses speed
        // when offsetX is over 5 and when turning, and is then clamped to [minSpeed, topSpeed].
        // If minSpeed exceeds topSpeed, the upper clamp wins.
        if (this.playerObject.flightState == 2) {
            // Rises 0.5 per frame toward targetSpeed and falls 0.2 per frame toward it.
            if (this.playerObject.speed < this.playerObject.targetSpeed) {
                this.playerObject.speed += 0.5F;
            }

            if (this.playerObject.speed > this.playerObject.targetSpeed) {
                this.playerObject.speed -= 0.2F;
            }

            // Pitch above 5 degrees costs 0.4 speed per frame.
            if (this.playerObject.offsetX > 5.0F) {
                this.playerObject.speed -= 0.4F;
            }

            if (this.playerObject.angle != 0) {
                // Turn drag scales with |angle| / rollLimit: angle 512 with rollLimit 1024
                // costs 0.3 per frame.
                this.playerObject.speed -= 0.6F * ((float) Math.abs(this.playerObject.angle) / this.playerObject.rollLimit);
            }

            // The clamps run after the drags, so speed never leaves minSpeed to topSpeed for long.
            if (this.playerObject.speed < this.playerObject.minSpeed) {
                this.playerObject.speed = this.playerObject.minSpeed;
            }

            if (this.playerObject.speed > this.playerObject.topSpeed) {
                this.playerObject.speed = this.playerObject.topSpeed;
            }

            // Adding forward and normalising turns direction halfway toward forward each frame. If
            // they are at right angles, direction ends up 45 degrees between them.
            this.playerObject.direction.x += this.playerObject.forward.x;
            this.playerObject.direction.y += this.playerObject.forward.y;
            this.playerObject.direction.z += this.playerObject.forward.z;
            GameData.normalize(this.playerObject.direction);
            // previousPosition is the position before this frame's move, which the trails read.
            this.playerObject.previousPosition.set(this.playerObject.position);
            this.playerObject.position.x += this.playerObject.direction.x * this.playerObject.speed;
            this.playerObject.position.y += this.playerObject.direction.y * this.playerObject.speed;
            this.playerObject.position.z += this.playerObject.direction.z * this.playerObject.speed;
            // Below lowFlightHeight the player counts as near the ground. Below minAltitude it is held at
            // that height and loses 2% of its speed per frame.
            if (this.playerObject.position.y < this.playerObject.lowFlightHeight) {
                // Below lowFlightHeight the player is near the ground: pitch is damped by 0.8 and
                // the up key is cancelled.
                this.playerObject.lowFlight = true;
                this.playerObject.offsetX *= 0.8F;
                GameData.upHeld = false;
                this.pitchReleased = true;
                this.lowFlight = true;
                this.lowFlightDamping = true;
                // A nose pitch below -5 near the ground also costs 10% speed per frame.
                if (this.playerObject.offsetX < -5.0F) {
                    this.playerObject.speed *= 0.9F;
                }

                // The floor holds the player at minAltitude with the pitch eased toward level.
                if (this.playerObject.position.y < this.playerObject.minAltitude) {
                    this.playerObject.position.y = this.playerObject.minAltitude;
                    this.playerObject.offsetX *= 0.8F;
                    if (this.playerObject.offsetX > -5.0F) {
                        this.playerObject.offsetX = 1.0F;
                    }

                    this.playerObject.speed *= 0.98F;
                    // Contact effects spawn only when the player has no parent. sideDir reads
                    // exhaustOffset as an offset along right, up and forward.
                    if (this.playerObject.parent == null) {
                        // A type 70 sprite marks the ground contact, with clip 12 as its sound.
                        this.markerObject = new DisplayObject(this.playerObject.position, (byte) 70, this.playerObject);
                        this.effectObjects.addElement(this.markerObject);
                        soundClips[12].wake();
                        // The dust trail starts at the exhaust point, offset along the player's
                        // axes.
                        this.sideDir = GameData.add(this.playerObject.position, GameData.scale(this.playerObject.right, this.playerObject.exhaustOffset.x));
                        this.sideDir = GameData.add(this.sideDir, GameData.scale(this.playerObject.up, this.playerObject.exhaustOffset.y));
                        this.sideDir = GameData.add(this.sideDir, GameData.scale(this.playerObject.forward, this.playerObject.exhaustOffset.z));
                        this.markerObject = new DisplayObject(this.sideDir, (byte) 60, this.playerObject);
                        this.markerObject.exhaustOffset.set(this.playerObject.exhaustOffset.x, this.playerObject.exhaustOffset.y, this.playerObject.exhaustOffset.z);
                        // The dust trail lives 10 to 29 frames.
                        this.markerObject.lifetime = 10 + GameData.random.nextInt(20);
                        this.effectObjects.addElement(this.markerObject);
                    }
                }
            } else {
                // Above lowFlightHeight both near-ground states clear, and the roll damping stops
                // unless a turn key was released.
                this.playerObject.lowFlight = false;
                this.lowFlight = false;
                this.lowFlightDamping = false;
            }

            // The ceiling holds the player at maxAltitude and eases pitch by 0.8 per frame.
            if (this.playerObject.position.y > this.playerObject.maxAltitude) {
                this.playerObject.position.y = this.playerObject.maxAltitude;
                this.playerObject.offsetX *= 0.8F;
            }

            if (this.pitchReleased && this.autoHorizon) {
                this.playerObject.offsetX *= 0.9F;
            }

            // Roll decays by 10% per frame after a turn key is released or while near the ground.
            if (this.turnReleased || this.lowFlightDamping) {
                this.velocityF.x *= 0.9F;
                this.velocityF.y *= 0.9F;
                this.playerObject.angle = (int) ((float) this.playerObject.angle * 0.9F);
            }

            // Ramps decay every flying frame, so a key press refreshes them and holding a key lets
            // them run down.
            this.yawRamp *= 0.89F;
            if (this.yawRamp < 0.01F) {
                this.yawRamp = 0.0F;
            }

            this.pitchRamp *= 0.89F;
            if (this.pitchRamp < 0.01F) {
                this.pitchRamp = 0.0F;
            }

            // rotation mirrors the offsets for the draws and the trail code.
            this.playerObject.rotation.set(this.playerObject.offsetX, this.playerObject.offsetY, this.playerObject.offsetZ);
            // The shot cooldown only counts down while flying, so firing is paused after a crash.
            if (this.playerObject.shotCooldown > 0) {
                --this.playerObject.shotCooldown;
            }
        }

        // 跟随相机
        viewTrans.setIdentity();
        // Builds the player's frame for the chase camera: rotation from smoothPitch and yaw,
        // translated to the player. rotTransX stays identity, so rotTransY ends up as the plain
        // model matrix.
        this.worldTrans.setIdentity();
        this.modelTrans.setIdentity();
        this.rotTransX.setIdentity();
        this.rotTransY.setIdentity();
        // smoothPitch closes 5% of the gap to offsetX each frame (a gap of 20 moves it 1.0), so the
        // camera tilts after the player with a lag.
        if (this.playerObject.offsetX > this.smoothPitch) {
            this.smoothPitch += (this.playerObject.offsetX - this.smoothPitch) * 0.05F;
        }

        // Closes the gap from the other side when the pitch is below smoothPitch.
        if (this.playerObject.offsetX < this.smoothPitch) {
            this.smoothPitch -= (this.smoothPitch - this.playerObject.offsetX) * 0.05F;
        }

        // degrees to 4096-per-turn angle units
        viewTrans.rotationX((int) ((int) this.smoothPitch * 11.378F));
        // Yaw uses the current offsetY with no lag, so only the pitch trails behind.
        this.worldTrans.rotationY((int) ((int) this.playerObject.offsetY * 11.378F));
        this.worldTrans.mul(viewTrans);
        // modelTrans is identity here, so this copies the rotation. With the translation set to
        // the player's position, rotTransY becomes the player's frame with the smoothed tilt.
        this.modelTrans.mul(this.worldTrans);
        // The translation is written after the rotations, so only the offset below is rotated.
        this.modelTrans.m03 = (int) this.playerObject.position.x;
        this.modelTrans.m13 = (int) this.playerObject.position.y;
        this.modelTrans.m23 = (int) this.playerObject.position.z;
        this.rotTransY.mul(rotTransX, this.modelTrans);
        // The camera sits 150 up and 900 along +Z in the player's frame. Vehicle 2 uses 800 and
        // vehicle 5 uses 600.
        this.tempVecA.set(0, 150, 900);
        if (this.playerObject.vehicle == 2) {
            this.tempVecA.set(0, 150, 800);
        }

        if (this.playerObject.vehicle == 5) {
            this.tempVecA.set(0, 150, 600);
        }

        // transform maps the offset into world space. The camera height is then floored at 100.
        this.tempVecB = this.rotTransY.transform(this.tempVecA);
        if (this.tempVecB.y < 100) {
            this.tempVecB.y = 100;
        }

        // cameraPos and cameraPosF both start as the chase position, before any anchoring.
        this.cameraPos.set(this.tempVecB);
        this.cameraPosF.set(this.cameraPos.x, this.cameraPos.y, this.cameraPos.z);
        // chasePoint keeps the unanchored chase position, which is where the release blend heads back
        // to.
        this.chasePoint.set(this.cameraPosF);
        // Anchored view: the camera sits at anchoredPoint instead of behind the player.
        if (this.cameraView == 1) {
            // Once the player is over 3000 from the anchor, a new one is picked 1000 to 1999
            // ahead, -250 to 249 up and sideways, and at least 200 high.
            if (GameData.distance(this.playerObject.position, this.anchoredPoint) > 3000.0F) {
                this.sideDir = GameData.add(this.playerObject.position, GameData.scale(this.playerObject.forward, 1000 + GameData.random.nextInt(1000)));
                this.sideDir = GameData.add(this.sideDir, GameData.scale(this.playerObject.up, GameData.random.nextInt(500) - 250));
                this.sideDir = GameData.add(this.sideDir, GameData.scale(this.playerObject.right, GameData.random.nextInt(500) - 250));
                if (this.sideDir.y < 200.0F) {
                    this.sideDir.y = 200.0F;
                }

                this.anchoredPoint.set(this.sideDir);
                // The yaw at the new anchor is stored, so the release speed test compares signs
                // against it.
                this.anchoredYaw = this.yawDegrees;
            }

            // The anchor rises 20 per frame while either blend runs.
            if (this.anchorBlending) {
                this.anchoredPoint.y += 20.0F;
            }

            if (this.releaseBlending) {
                this.anchoredPoint.y += 20.0F;
            }

            this.cameraPosF.set(this.anchoredPoint);
            this.cameraPos.set((int) this.anchoredPoint.x, (int) this.anchoredPoint.y, (int) this.anchoredPoint.z);
        } else {
            // In chase view the anchor tracks the chase position, so a later switch starts where
            // the camera already is.
            this.anchoredPoint.set(this.cameraPosF);
        }

        // anchorBlend falls 0.05 per frame from 1.0, about 20 frames, after which the camera stays
        // anchored.
        if (this.anchorRequested) {
            // A request turns into a running blend here, one frame after the key press that asked
            // for it.
            this.anchorBlending = true;
            this.anchorRequested = false;
            this.anchorBlend = 1.0F;
        }

        // The anchor blend ends once anchorBlend drops below 0, about 21 frames after it starts.
        if (this.anchorBlending) {
            this.anchorBlend -= 0.05F;
            if (this.anchorBlend < 0.0F) {
                this.anchorBlending = false;
                this.cameraView = 1;
            }
        }

        // releaseBlend falls 0.08 per frame, or 0.16 when yawSignsMatch is false, so from 1.0 it drops
        // below 0.1 after 12 frames, or 6. cameraView is cleared first, but the blend below still
        // runs once with the small drift.
        if (this.releaseRequested) {
            // The release blend starts at 1, the anchored end.
            this.releaseBlending = true;
            this.releaseRequested = false;
            this.releaseBlend = 1.0F;
        }

        if (this.releaseBlending) {
            // From 1.0, 0.08 per frame passes 0.1 after 12 frames. At double speed it takes 6.
            this.releaseBlend -= 0.08F;
            if (!this.yawSignsMatch) {
                this.releaseBlend -= 0.08F;
            }

            if (this.releaseBlend < 0.1F) {
                this.releaseBlending = false;
                this.cameraView = 0;
            }

            // releaseBlend is the weight between chasePoint (the chase position) and anchoredPoint, so the
            // camera slides between them as drift shrinks.
            this.sideDir = GameData.lerp(this.chasePoint, this.anchoredPoint, this.releaseBlend);
            // The eased position overrides the camera placed above for every frame of the blend.
            this.cameraPosF.set(this.sideDir);
            this.cameraPos.set((int) this.cameraPosF.x, (int) this.cameraPosF.y, (int) this.cameraPosF.z);
        }

        // Vector3D.unit scales the vector to length 4096. cameraLookF holds the same direction
        // as floats for the cull tests.
        this.cameraLook.set((int) this.playerObject.position.x - this.cameraPos.x, (int) this.playerObject.position.y - this.cameraPos.y, (int) this.playerObject.position.z - this.cameraPos.z);
        // unit rescales the integer vector to length 4096 for lookAt.
        this.cameraLook.unit();
        this.cameraLookF.set(this.cameraLook.x, this.cameraLook.y, this.cameraLook.z);
        GameData.normalize(this.cameraLookF);
        // The player's own matrix is built with the fixed origin camera, so matrixValues holds
        // only the model rotation and position.
        figurePos.set((int) this.playerObject.position.x, (int) this.playerObject.position.y, (int) this.playerObject.position.z);
        this.figureAngles.set((int) ((int) this.playerObject.offsetX * 11.378F),
                (int) ((int) this.playerObject.offsetY * 11.378F),
                (int) ((int) this.playerObject.offsetZ * 11.378F));
        this.viewPos.set(this.cameraPos);
        this.viewLook.set(this.cameraLook);
        this.viewUp.set(this.cameraUp);
        this.cameraPos.set(0, 0, 0);
        this.cameraLook.set(0, 0, -4096);
        this.cameraUp.set(0, 4096, 0);
        // The roll angle is included, so right and up tilt with the bank.
        this.tempTrans = this.axisRotatedTransform(this.figurePos, this.figureAngles, this.rollAxis, this.playerObject.angle);
        // Copied out before the camera is restored, because the restore does not touch rotTransY
        // but the next helper call would overwrite it.
        this.tempTrans.get(this.matrixValues);
        this.cameraPos.set(this.viewPos);
        this.cameraLook.set(this.viewLook);
        this.cameraUp.set(this.viewUp);
        // Column 2 gives forward, column 1 up and column 0 right, each divided by 4096. Some
        // entries change sign to match the world axes.
        this.playerObject.forward.x = (float) (-this.matrixValues[2]) / 4096.0F;
        this.playerObject.forward.y = (float) this.matrixValues[6] / 4096.0F;
        this.playerObject.forward.z = (float) this.matrixValues[10] / 4096.0F;
        this.playerObject.up.x = (float) this.matrixValues[1] / 4096.0F;
        this.playerObject.up.y = (float) (-this.matrixValues[5]) / 4096.0F;
        this.playerObject.up.z = (float) (-this.matrixValues[9]) / 4096.0F;
        this.playerObject.right.x = (float) this.matrixValues[0] / 4096.0F;
        this.playerObject.right.y = (float) (-this.matrixValues[4]) / 4096.0F;
        this.playerObject.right.z = (float) (-this.matrixValues[8]) / 4096.0F;
        // Copied into GameData statics so other classes can read the player's axes.
        GameData.playerForward.set(this.playerObject.forward);
        GameData.playerRight.set(this.playerObject.right);
        // This point lies 25 frames of travel ahead of the player, so at speed 20 it is 500 units
        // ahead.
        GameData.leadAimPoint.set(GameData.add(this.playerObject.position, GameData.scale(this.playerObject.forward, this.playerObject.speed * 25.0F)));
        // Speed and vehicle are published with the axes.
        GameData.playerSpeed = this.playerObject.speed;
        GameData.playerVehicle = this.playerObject.vehicle;

        // shift the tile grid by one cell when the player leaves the centre cell
        this.gridShiftX = 0;
        // With gridCenterX 0, an x of 501 moves the centre to 1000 and adds one to playerColumn.
        // Only one cell step is taken per axis per frame.
        if (Math.abs(this.playerObject.position.x - this.gridCenterX) > 500.0F) {
            if (this.playerObject.position.x > this.gridCenterX) {
                this.gridCenterX += 1000;
                this.gridShiftX = 1;
                ++this.playerColumn;
            } else {
                this.gridCenterX -= 1000;
                this.gridShiftX = -1;
                --this.playerColumn;
            }
        }

        this.gridShiftZ = 0;
        // The z test works the same way and changes playerRow.
        if (Math.abs(this.playerObject.position.z - this.gridCenterZ) > 500.0F) {
            if (this.playerObject.position.z > this.gridCenterZ) {
                this.gridCenterZ += 1000;
                this.gridShiftZ = 1;
                ++this.playerRow;
            } else {
                this.gridCenterZ -= 1000;
                this.gridShiftZ = -1;
                --this.playerRow;
            }
        }

        // The tiles form 7 rows of 7, stored row by row (49 entries). innerIndex, loopIndex and
        // index are fields, not locals, so any other method using them sees the values left here.
        switch (this.gridShiftX) {
            // Moving toward -x: in each row a new tile for column offset -3 is inserted at the row
            // start and the old eighth entry is removed. Each row keeps 7 tiles.
            case -1:
                this.gridIndex = 0;

                for (this.innerIndex = -3; this.innerIndex < 4; ++this.innerIndex) {
                    // The inner loop runs offsets -3 to 4, one more than a row, because the row
                    // holds 8 tiles between the insert and the removal.
                    for (this.loopIndex = -3; this.loopIndex <= 4; ++this.gridIndex) {
                        if (this.loopIndex == -3) {
                            this.gridObjects.insertElementAt(this.buildTile(), this.gridIndex);
                        }

                        if (this.loopIndex == 4) {
                            this.gridObjects.removeElementAt(this.gridIndex);
                            --this.gridIndex;
                        }

                        ++this.loopIndex;
                    }
                }
                break;
            // Moving toward +x: the first tile of each row is removed, and a new tile for offset 3
            // is inserted at the row end.
            case 1:
                this.gridIndex = 0;

                for (this.innerIndex = -3; this.innerIndex < 4; ++this.innerIndex) {
                    for (this.loopIndex = -3; this.loopIndex < 4; ++this.loopIndex) {
                        if (this.loopIndex == -3) {
                            this.gridObjects.removeElementAt(this.gridIndex);
                        }

                        if (this.loopIndex == 3) {
                            this.gridObjects.insertElementAt(this.buildTile(), this.gridIndex);
                        }

                        ++this.gridIndex;
                    }
                }
        }

        switch (this.gridShiftZ) {
            // Moving toward -z: seven new tiles for row offset -3 go in at the front, and
            // setSize(49) drops the old last row.
            case -1:
                this.gridIndex = 0;

                this.innerIndex = -3;

                // innerIndex stays -3, so every buildTile call here builds the new front row.
                for (this.loopIndex = -3; this.loopIndex < 4; ++this.gridIndex) {
                    if (this.innerIndex == -3) {
                        this.gridObjects.insertElementAt(this.buildTile(), this.gridIndex);
                    }

                    ++this.loopIndex;
                }

                this.gridObjects.setSize(49);
                break;
            case 1:
                this.gridIndex = 0;

                // This runs passes -3 to 4. The first pass sets removeTile on the old first row, and
                // the sweep below removes it. The last pass appends a new row, so the list holds
                // 56 tiles until the sweep.
                for (this.innerIndex = -3; this.innerIndex <= 4; ++this.innerIndex) {
                    for (this.loopIndex = -3; this.loopIndex < 4; ++this.gridIndex) {
                        if (this.innerIndex == -3) {
                            // The old front row is only marked here. The sweep below removes it.
                            this.goalObject = (DisplayObject) this.gridObjects.elementAt(this.gridIndex);
                            this.goalObject.removeTile = true;
                        }

                        if (this.innerIndex == 4) {
                            // innerIndex is set back to 3 only for the buildTile call and then
                            // restored, so the outer loop still ends after this pass.
                            --this.innerIndex;
                            // The new back row is built with row offset 3, the newest row after
                            // the step.
                            this.gridObjects.addElement(this.buildTile());
                            ++this.innerIndex;
                        }

                        ++this.loopIndex;
                    }
                }
        }

        // Attached tiles are removed with the index stepped back so none is skipped. Other tiles
        // are hidden when they are more than 500 away and have a dot below 0.1, which is more than
        // about 84° from cameraLookF.
        for (this.loopIndex = 0; this.loopIndex < this.gridObjects.size(); ++this.loopIndex) {
            // Each tile is either removed if marked, or enabled or disabled by the view-cone test.
            this.goalObject = (DisplayObject) this.gridObjects.elementAt(this.loopIndex);
            if (this.goalObject.removeTile) {
                this.gridObjects.removeElementAt(this.loopIndex);
                --this.loopIndex;
            } else {
                this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                this.tempFloat = GameData.length(this.moveDir);
                GameData.normalize(this.moveDir);
                this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                // Tiles within 500 of the camera stay enabled whatever their direction.
                if (this.heading < 0.1F && this.tempFloat > 500.0F) {
                    this.goalObject.enabled = false;
                } else {
                    this.goalObject.enabled = true;
                }
            }
        }

        for (this.loopIndex = 0; this.loopIndex < this.playerShots.size(); ++this.loopIndex) {
            this.goalObject = (DisplayObject) this.playerShots.elementAt(this.loopIndex);
            // Types 50 and 51 move along forward by speed each frame. They are dropped below ground
            // (y < 0, which adds a type 80 effect) or beyond 5000 from the camera, and their
            // parent is then hidden.
            switch (this.goalObject.objectType) {
                case 50:
                case 51:
                    // Shots move by forward times speed each frame, in world units.
                    this.goalObject.position.x += this.goalObject.forward.x * this.goalObject.speed;
                    this.goalObject.position.y += this.goalObject.forward.y * this.goalObject.speed;
                    this.goalObject.position.z += this.goalObject.forward.z * this.goalObject.speed;
                    // Leaving the ground or going beyond 5000 from the camera ends the shot and
                    // hides its paired object.
                    if (this.goalObject.position.y < 0.0F || GameData.distance(this.goalObject.position, this.cameraPosF) > 5000.0F) {
                        this.playerShots.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }

                        // Only shots that hit the ground leave a type 80 splash.
                        if (this.goalObject.position.y < 0.0F) {
                            this.effectObjects.addElement(new DisplayObject(this.goalObject.position, (byte) 80));
                        }
                    } else {
                        // Shots still flying are culled by the view cone with half their radius as
                        // the near limit.
                        this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                        this.tempFloat = GameData.length(this.moveDir);
                        GameData.normalize(this.moveDir);
                        this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                        // The cull distance is half the radius with integer division, so
                        // radius 1001 gives 500.
                        if (this.heading < 0.1F && this.tempFloat > (float) (this.goalObject.radius / 2)) {
                            this.goalObject.enabled = false;
                        } else {
                            this.goalObject.enabled = true;
                        }
                    }

                    // Type 50 strips turn about their own axis to face the camera. The angle comes
                    // from which side of the shot's right vector the camera lies, with a mirrored
                    // formula when the camera is below the shot.
                    if (this.goalObject.objectType == 50) {
                        this.figurePos.set((int) this.goalObject.position.x, (int) this.goalObject.position.y, (int) this.goalObject.position.z);
                        this.figureAngles.set((int) ((int) this.goalObject.rotation.x * 11.378F),
                                (int) ((int) this.goalObject.rotation.y * 11.378F),
                                (int) ((int) this.goalObject.rotation.z * 11.378F));
                        // The fixed-camera swap gives the shot's model matrix alone, from which
                        // its right vector is read.
                        this.viewPos.set(this.cameraPos);
                        this.viewLook.set(this.cameraLook);
                        this.viewUp.set(this.cameraUp);
                        this.cameraPos.set(0, 0, 0);
                        this.cameraLook.set(0, 0, -4096);
                        this.cameraUp.set(0, 4096, 0);
                        this.tempTrans = this.orientedTransform(this.figurePos, this.figureAngles);
                        this.tempTrans.get(this.matrixValues);
                        this.cameraPos.set(this.viewPos);
                        this.cameraLook.set(this.viewLook);
                        this.cameraUp.set(this.viewUp);
                        this.goalObject.right.x = (float) this.matrixValues[0] / 4096.0F;
                        this.goalObject.right.y = (float) (-this.matrixValues[4]) / 4096.0F;
                        this.goalObject.right.z = (float) (-this.matrixValues[8]) / 4096.0F;
                        this.moveDir = GameData.subtract(this.cameraPosF, this.goalObject.position);
                        GameData.normalize(this.moveDir);
                        this.heading = GameData.dot(this.moveDir, this.goalObject.right);
                        // A camera on the shot's right axis gives 90 degrees from below the shot,
                        // and 90 degrees from the mirrored side above it.
                        if (this.cameraPosF.y < this.goalObject.position.y) {
                            this.speed = this.heading * -90.0F + 180.0F;
                        } else {
                            this.speed = this.heading * 90.0F;
                        }

                        this.goalObject.angle = (int) ((int) this.speed * 11.378F);
                    }
            }
        }

        // Enemy shots move and face the camera exactly as the player's do, with types 52 and 53.
        for (this.loopIndex = 0; this.loopIndex < this.enemyShots.size(); ++this.loopIndex) {
            this.goalObject = (DisplayObject) this.enemyShots.elementAt(this.loopIndex);
            switch (this.goalObject.objectType) {
                case 52:
                case 53:
                    this.goalObject.position.x += this.goalObject.forward.x * this.goalObject.speed;
                    this.goalObject.position.y += this.goalObject.forward.y * this.goalObject.speed;
                    this.goalObject.position.z += this.goalObject.forward.z * this.goalObject.speed;
                    if (this.goalObject.position.y < 0.0F || GameData.distance(this.goalObject.position, this.cameraPosF) > 5000.0F) {
                        this.enemyShots.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }

                        if (this.goalObject.position.y < 0.0F) {
                            this.effectObjects.addElement(new DisplayObject(this.goalObject.position, (byte) 80));
                        }
                    } else {
                        this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                        this.tempFloat = GameData.length(this.moveDir);
                        GameData.normalize(this.moveDir);
                        this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                        if (this.heading < 0.1F && this.tempFloat > (float) (this.goalObject.radius / 2)) {
                            this.goalObject.enabled = false;
                        } else {
                            this.goalObject.enabled = true;
                        }
                    }

                    if (this.goalObject.objectType == 52) {
                        this.figurePos.set((int) this.goalObject.position.x, (int) this.goalObject.position.y, (int) this.goalObject.position.z);
                        this.figureAngles.set((int) ((int) this.goalObject.rotation.x * 11.378F),
                                (int) ((int) this.goalObject.rotation.y * 11.378F),
                                (int) ((int) this.goalObject.rotation.z * 11.378F));
                        this.viewPos.set(this.cameraPos);
                        this.viewLook.set(this.cameraLook);
                        this.viewUp.set(this.cameraUp);
                        this.cameraPos.set(0, 0, 0);
                        this.cameraLook.set(0, 0, -4096);
                        this.cameraUp.set(0, 4096, 0);
                        this.tempTrans = this.orientedTransform(this.figurePos, this.figureAngles);
                        this.tempTrans.get(this.matrixValues);
                        this.cameraPos.set(this.viewPos);
                        this.cameraLook.set(this.viewLook);
                        this.cameraUp.set(this.viewUp);
                        this.goalObject.right.x = (float) this.matrixValues[0] / 4096.0F;
                        this.goalObject.right.y = (float) (-this.matrixValues[4]) / 4096.0F;
                        this.goalObject.right.z = (float) (-this.matrixValues[8]) / 4096.0F;
                        this.moveDir = GameData.subtract(this.cameraPosF, this.goalObject.position);
                        GameData.normalize(this.moveDir);
                        this.heading = GameData.dot(this.moveDir, this.goalObject.right);
                        if (this.cameraPosF.y < this.goalObject.position.y) {
                            this.speed = this.heading * -90.0F + 180.0F;
                        } else {
                            this.speed = this.heading * 90.0F;
                        }

                        this.goalObject.angle = (int) ((int) this.speed * 11.378F);
                    }
            }
        }

        // Actors move before the decals, effects and collision checks, so collisions see this
        // frame's positions.
        this.updateActors();

        // Decals never move. They are dropped beyond 5000 from the camera and culled by view
        // otherwise.
        for (this.loopIndex = 0; this.loopIndex < this.decals.size(); ++this.loopIndex) {
            this.goalObject = (DisplayObject) this.decals.elementAt(this.loopIndex);
            switch (this.goalObject.objectType) {
                case 73:
                    if (GameData.distance(this.goalObject.position, this.cameraPosF) > 5000.0F) {
                        this.decals.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }
                    }

                    this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                    this.tempFloat = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                    if (this.heading < 0.1F && this.tempFloat > (float) (this.goalObject.radius / 2)) {
                        this.goalObject.enabled = false;
                    } else {
                        this.goalObject.enabled = true;
                    }
            }
        }

        this.updateObjects();
        updateCollisions();
        // actionFrame cycles from 0 to cStarMode inclusive, so with 2 it runs 0, 1, 2, 0.
        ++this.actionFrame;
        // The animation advances once per play frame, after all updates.
        if (this.actionFrame > this.cStarMode) {
            this.actionFrame = 0;
        }
    }


    /**
     * Recomputes an actor's forward, up and right vectors from its position, rotation and roll
     * angle, using the same matrix read-out as the player.
     */
    private void applyActorPose(DisplayObject entity) {
        this.figurePos.set((int) entity.position.x, (int) entity.position.y, (int) entity.position.z);
        // Rotation is kept in whole degrees; 11.378 = 4096 / 360 converts to the engine's angle units.
        int rotX = (int) entity.rotation.x;
        int rotY = (int) entity.rotation.y;
        int rotZ = (int) entity.rotation.z;
        this.figureAngles.set((int) (rotX * 11.378f), (int) (rotY * 11.378f), (int) (rotZ * 11.378f));
        // The camera vectors are reset to a neutral view while the actor's transform is built, then restored.
        this.viewPos.set(this.cameraPos);
        this.viewLook.set(this.cameraLook);
        this.viewUp.set(this.cameraUp);
        this.cameraPos.set(0, 0, 0);
        this.cameraLook.set(0, 0, -4096);
        this.cameraUp.set(0, 4096, 0);
        // The roll angle is included, so the axes tilt with the actor's bank.
        this.tempTrans = axisRotatedTransform(this.figurePos, this.figureAngles, this.rollAxis, entity.angle);
        this.tempTrans.get(this.matrixValues);
        this.cameraPos.set(this.viewPos);
        this.cameraLook.set(this.viewLook);
        this.cameraUp.set(this.viewUp);
        // The axes are written straight into the actor's own vectors.
        entity.forward.x = ((float) (-this.matrixValues[2])) / 4096.0f;
        entity.forward.y = ((float) this.matrixValues[6]) / 4096.0f;
        entity.forward.z = ((float) this.matrixValues[10]) / 4096.0f;
        entity.up.x = ((float) this.matrixValues[1]) / 4096.0f;
        entity.up.y = ((float) (-this.matrixValues[5])) / 4096.0f;
        entity.up.z = ((float) (-this.matrixValues[9])) / 4096.0f;
        entity.right.x = ((float) this.matrixValues[0]) / 4096.0f;
        entity.right.y = ((float) (-this.matrixValues[4])) / 4096.0f;
        entity.right.z = ((float) (-this.matrixValues[8])) / 4096.0f;
    }

    /**
     * Advances every actor by one frame according to objectType. Type 1 also runs a movement state
     * machine on flightState (1, 2, 3, 4, 6). Removal decrements liveDrones for type 1 and liveTargets
     * for types 3 to 5, and clears checkpointOnMap for type 30. Other types are removed without
     * bookkeeping.
     */
    private void updateActors() {
        // loopIndex is the shared field, so applyActorPose and the other helpers called in this
        // loop must not change it.
        for (this.loopIndex = 0; this.loopIndex < this.actors.size(); this.loopIndex++) {
            this.goalObject = (DisplayObject) this.actors.elementAt(this.loopIndex);
            switch (this.goalObject.objectType) {
                case (byte) 1:
                    switch (this.goalObject.flightState) {
                        // State 1 is launch: the actor aims at the player, climbs near the camera,
                        // and moves to state 2 once it is level with or above the player.
                        case (byte) 1:
                            this.goalObject.targetPoint.set(this.playerObject.position);
                            // Direction is cleared each frame, so far from the camera the actor
                            // stays where it is.
                            this.goalObject.direction.set(0.0f, 0.0f, 0.0f);
                            // Leaving the map in this state removes the actor at once and skips
                            // the rest of its update.
                            if ((this.goalObject.position.x < LevelMap.minX || this.goalObject.position.x > LevelMap.maxX || this.goalObject.position.z < LevelMap.minZ || this.goalObject.position.z > LevelMap.maxZ) && this.goalObject.flightState == (byte) 1) {
                                this.actors.removeElementAt(this.loopIndex);
                                if (this.goalObject.parent != null) {
                                    this.goalObject.parent.hidden = true;
                                }
                                this.liveDrones--;
                                break;
                            }
                            // Within 4096 of the camera the actor climbs straight up at
                            // playerObject.speed + 10 per frame. The effect is added only while parent is
                            // null.
                            if (GameData.distance(this.goalObject.position, this.cameraPosF) < 4096.0f) {
                                // Climbing straight up at 10 more than the player's speed.
                                this.goalObject.direction.set(0.0f, 1.0f, 0.0f);
                                this.goalObject.speed = this.playerObject.speed + 10.0f;
                                if (this.goalObject.parent == null) {
                                    this.effectObjects.addElement(new DisplayObject(this.goalObject.position, (byte) 60, this.goalObject));
                                }
                            }
                            // A player below 500 needs the actor 200 above them. Otherwise 200
                            // below the player is enough.
                            if (this.playerObject.position.y < 500.0f) {
                                if (this.goalObject.position.y > this.playerObject.position.y + 200.0f) {
                                    this.goalObject.flightState = (byte) 2;
                                    break;
                                }
                            } else if (this.goalObject.position.y > this.playerObject.position.y - 200.0f) {
                                this.goalObject.flightState = (byte) 2;
                                break;
                            }
                            break;
                        // State 2 is pursuit: the target is the player and the speed eases as the
                        // comment below describes.
                        case (byte) 2:
                            this.goalObject.targetPoint.set(this.playerObject.position);
                            // Size is the per-frame speed. When the actor faces against the
                            // player's forward, speed eases by 1 per frame toward a quarter of
                            // playerObject.speed; otherwise it eases toward playerObject.speed + 10. It never
                            // drops below 25. For example, with playerObject.speed 40 the target is 10
                            // (held at 25) or 50.
                            this.distance = GameData.dot(this.playerObject.forward, this.goalObject.forward);
                            if (this.distance < 0.0f) {
                                if (this.goalObject.speed > this.playerObject.speed / 4.0f) {
                                    this.goalObject.speed -= 1.0f;
                                }
                                if (this.goalObject.speed < this.playerObject.speed / 4.0f) {
                                    this.goalObject.speed += 1.0f;
                                }
                                if (this.goalObject.speed < 25.0f) {
                                    this.goalObject.speed = 25.0f;
                                }
                                break;
                            }
                            // When not facing against the player, the target speed is the player's
                            // speed plus 10.
                            if (this.goalObject.speed > this.playerObject.speed + 10.0f) {
                                this.goalObject.speed -= 1.0f;
                            }
                            if (this.goalObject.speed < this.playerObject.speed + 10.0f) {
                                this.goalObject.speed += 1.0f;
                            }
                            if (this.goalObject.speed < 25.0f) {
                                this.goalObject.speed = 25.0f;
                                break;
                            }
                            break;
                        case (byte) 3:
                            // Picks a waypoint 7000 to 8499 away along one randomly chosen axis,
                            // with up to 999 sideways and a height of 200 to 999. Along z it goes
                            // +z while playerRow < LevelMap.tiles.length, else -z. Along x it goes
                            // +x while playerColumn < 3, else -x.
                            this.tempInt = 7000;
                            // A single coin picks the z axis or the x axis for the waypoint.
                            int randomIndex = GameData.random.nextInt(2);
                            if (randomIndex == 0) {
                                if (this.playerRow < LevelMap.tiles.length) {
                                    if (GameData.random.nextInt(100) > 50) {
                                        this.goalObject.targetPoint.set(this.playerObject.position.x - ((float) GameData.random.nextInt(1000)), ((float) GameData.random.nextInt(800)) + 200.0f, this.playerObject.position.z + ((float) this.tempInt) + ((float) GameData.random.nextInt(1500)));
                                    } else {
                                        this.goalObject.targetPoint.set(this.playerObject.position.x + ((float) GameData.random.nextInt(1000)), ((float) GameData.random.nextInt(800)) + 200.0f, this.playerObject.position.z + ((float) this.tempInt) + ((float) GameData.random.nextInt(1500)));
                                    }
                                } else if (GameData.random.nextInt(100) > 50) {
                                    this.goalObject.targetPoint.set(this.playerObject.position.x - ((float) GameData.random.nextInt(1000)), ((float) GameData.random.nextInt(800)) + 200.0f, this.playerObject.position.z - ((float) this.tempInt) - ((float) GameData.random.nextInt(1500)));
                                } else {
                                    this.goalObject.targetPoint.set(this.playerObject.position.x + ((float) GameData.random.nextInt(1000)), ((float) GameData.random.nextInt(800)) + 200.0f, this.playerObject.position.z - ((float) this.tempInt) - ((float) GameData.random.nextInt(1500)));
                                }
                            } else if (this.playerColumn < 3) {
                                if (GameData.random.nextInt(100) > 50) {
                                    this.goalObject.targetPoint.set(this.playerObject.position.x + ((float) this.tempInt) + ((float) GameData.random.nextInt(1500)), ((float) GameData.random.nextInt(800)) + 200.0f, this.playerObject.position.z - ((float) GameData.random.nextInt(1000)));
                                } else {
                                    this.goalObject.targetPoint.set(this.playerObject.position.x + ((float) this.tempInt) + ((float) GameData.random.nextInt(1500)), ((float) GameData.random.nextInt(800)) + 200.0f, this.playerObject.position.z + ((float) GameData.random.nextInt(1000)));
                                }
                            } else if (GameData.random.nextInt(100) > 50) {
                                this.goalObject.targetPoint.set(this.playerObject.position.x - ((float) this.tempInt) - ((float) GameData.random.nextInt(1500)), ((float) GameData.random.nextInt(800)) + 200.0f, this.playerObject.position.z - ((float) GameData.random.nextInt(1000)));
                            } else {
                                this.goalObject.targetPoint.set(this.playerObject.position.x - ((float) this.tempInt) - ((float) GameData.random.nextInt(1500)), ((float) GameData.random.nextInt(800)) + 200.0f, this.playerObject.position.z + ((float) GameData.random.nextInt(1000)));
                            }
                            // A waypoint is set only once per visit to state 3, which always hands
                            // over to state 4.
                            this.goalObject.flightState = (byte) 4;
                            break;
                        // State 4 flies to the waypoint.
                        case (byte) 4:
                            // Same easing as shape 2, but toward playerObject.speed + 20 and with no
                            // floor.
                            if (this.goalObject.speed > this.playerObject.speed + 20.0f) {
                                this.goalObject.speed -= 1.0f;
                            }
                            if (this.goalObject.speed < this.playerObject.speed + 20.0f) {
                                this.goalObject.speed += 1.0f;
                            }
                            // The trail is added only while parent is null. When the trail expires
                            // it clears the link back, so the actor then gets a new one.
                            if (this.goalObject.parent == null) {
                                this.effectObjects.addElement(new DisplayObject(this.goalObject.position, (byte) 60, this.goalObject));
                                break;
                            }
                            break;
                        // State 6 is falling.
                        case (byte) 6:
                            // Falling state: the actor drops straight down at speed per frame while
                            // spinning by spinSpeed degrees on y and z.
                            this.goalObject.direction.set(0.0f, -1.0f, 0.0f);
                            this.goalObject.rotation.y += (float) this.goalObject.spinSpeed;
                            this.goalObject.rotation.z += (float) this.goalObject.spinSpeed;
                            break;
                        default:
                            break;
                    }
                    // The arrival radius is 1250 when the actor faces against the player's forward
                    // and 750 otherwise.
                    this.distance = GameData.dot(this.playerObject.forward, this.goalObject.forward);
                    if (this.distance < 0.0f) {
                        this.distance = 250.0f;
                    } else {
                        this.distance = -250.0f;
                    }
                    // On arrival, state 2 goes to state 3 for a new waypoint. State 4 goes to
                    // state 3 when the player is within 3500 and back to state 2 otherwise.
                    if (GameData.distance(this.goalObject.position, this.goalObject.targetPoint) < 1000.0f + this.distance) {
                        if (this.goalObject.flightState == (byte) 2) {
                            this.goalObject.flightState = (byte) 3;
                        }
                        if (this.goalObject.flightState == (byte) 4) {
                            if (GameData.distance(this.goalObject.position, this.playerObject.position) < 3500.0f) {
                                this.goalObject.flightState = (byte) 3;
                            } else {
                                this.goalObject.flightState = (byte) 2;
                            }
                        }
                    }
                    // State 4 also returns to pursuit whenever the player is more than 3500 away.
                    if (GameData.distance(this.goalObject.position, this.playerObject.position) > 3500.0f && this.goalObject.flightState == (byte) 4) {
                        this.goalObject.flightState = (byte) 2;
                    }
                    // The pose is refreshed here so the turn uses this frame's axes, and again
                    // after the turn so firing and movement use the new heading.
                    applyActorPose(this.goalObject);
                    // Falling actors do not steer.
                    if (this.goalObject.flightState != (byte) 6) {
                        this.forward = GameData.normalize(GameData.subtract(this.goalObject.targetPoint, this.goalObject.position));
                        this.distance = GameData.dot(this.forward, this.goalObject.forward);
                        // The actor turns 15 degrees per frame when |dot| is under 0.9, about 26
                        // degrees off the target line either way, and 1 degree otherwise.
                        if (Math.abs(this.distance) < 0.9f) {
                            this.deltaX = 15.0f;
                        } else {
                            this.deltaX = 1.0f;
                        }
                        this.forward = GameData.normalize(GameData.subtract(this.goalObject.targetPoint, this.goalObject.position));
                        this.distance = GameData.dot(this.forward, this.goalObject.right);
                        // The sign of the dot with the right vector picks the direction of the yaw
                        // step.
                        if (this.distance < 0.0f) {
                            this.distance = this.deltaX;
                        } else {
                            this.distance = -this.deltaX;
                        }
                        this.goalObject.rotation.y += this.distance;
                        if (this.goalObject.rotation.y > 360.0f) {
                            this.goalObject.rotation.y -= 360.0f;
                        }
                        if (this.goalObject.rotation.y < -360.0f) {
                            this.goalObject.rotation.y += 360.0f;
                        }
                        // Pitch steps 2 degrees toward the target, but below 250 it always steps
                        // +5. Launching actors skip pitch.
                        if (this.goalObject.flightState != (byte) 1) {
                            this.distance = GameData.dot(this.forward, this.goalObject.up);
                            if (this.distance < 0.0f) {
                                this.distance = -2.0f;
                            } else {
                                this.distance = 2.0f;
                            }
                            if (this.goalObject.position.y < 250.0f && this.goalObject.flightState != (byte) 1) {
                                this.distance = 5.0f;
                            }
                            // Pitch wraps within -360 to 360 like yaw.
                            this.goalObject.rotation.x += this.distance;
                            if (this.goalObject.rotation.x > 360.0f) {
                                this.goalObject.rotation.x -= 360.0f;
                            }
                            if (this.goalObject.rotation.x < -360.0f) {
                                this.goalObject.rotation.x += 360.0f;
                            }
                        }
                    }
                    applyActorPose(this.goalObject);
                    // forward still points at the target, so this dot is the aim quality after the
                    // turn.
                    this.heading = GameData.dot(this.forward, this.goalObject.forward);
                    // Only pursuing actors lined up within a dot of 0.9 fire. The cooldown also
                    // only counts down while they stay lined up.
                    if (this.heading > 0.9f && this.goalObject.flightState == (byte) 2) {
                        if (this.goalObject.shotCooldown > 0) {
                            this.goalObject.shotCooldown = (byte) (this.goalObject.shotCooldown - 1);
                        }
                        if (this.goalObject.shotCooldown == 0) {
                            // Model 12 fires a type 53 shot paired with a type 54 beam and waits
                            // 20 frames. The others fire a type 53 with a muzzle flash 150 ahead
                            // and wait 5.
                            if (this.goalObject.modelId == (byte) 12) {
                                this.shadowObject = new DisplayObject(this.goalObject.position, this.goalObject.forward, this.goalObject.rotation, (byte) 53);
                                this.markerObject = new DisplayObject(this.goalObject.position, this.goalObject.forward, this.goalObject.rotation, (byte) 54);
                                this.shadowObject.parent = this.markerObject;
                                this.markerObject.parent = this.shadowObject;
                                this.enemyShots.addElement(this.shadowObject);
                                this.effectObjects.addElement(this.markerObject);
                                this.goalObject.shotCooldown = (byte) 20;
                            } else {
                                this.enemyShots.addElement(new DisplayObject(this.goalObject.position, this.goalObject.forward, this.goalObject.rotation, (byte) 53));
                                this.goalObject.shotCooldown = (byte) 5;
                                this.sideDir = GameData.add(this.goalObject.position, GameData.scale(this.goalObject.forward, 150.0f));
                                this.effectObjects.addElement(new DisplayObject(this.sideDir, (byte) 74));
                            }
                        }
                    }
                    // In states 2 and 4, direction moves halfway toward forward each frame. States
                    // 1 and 6 keep the direction set above.
                    if (this.goalObject.flightState == (byte) 2 || this.goalObject.flightState == (byte) 4) {
                        this.goalObject.direction.x = (this.goalObject.direction.x / 2.0f) + (this.goalObject.forward.x / 2.0f);
                        this.goalObject.direction.y = (this.goalObject.direction.y / 2.0f) + (this.goalObject.forward.y / 2.0f);
                        this.goalObject.direction.z = (this.goalObject.direction.z / 2.0f) + (this.goalObject.forward.z / 2.0f);
                    }
                    // Position advances by direction times speed, so speed is the distance in world
                    // units per frame.
                    this.goalObject.position.x += this.goalObject.direction.x * this.goalObject.speed;
                    this.goalObject.position.y += this.goalObject.direction.y * this.goalObject.speed;
                    this.goalObject.position.z += this.goalObject.direction.z * this.goalObject.speed;
                    // Actors more than 8192 from the camera are removed and liveDrones is
                    // decremented.
                    if (GameData.distance(this.goalObject.position, this.cameraPosF) > 8192.0f) {
                        this.actors.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }
                        this.liveDrones--;
                        break;
                    }
                    // Leaving the map outside state 6 starts a fall: an explosion, then a fire or
                    // smoke trail with a fall speed of 30 or 25.
                    if ((this.goalObject.position.x < LevelMap.minX || this.goalObject.position.x > LevelMap.maxX || this.goalObject.position.z < LevelMap.minZ || this.goalObject.position.z > LevelMap.maxZ) && this.goalObject.flightState != (byte) 6) {
                        this.markerObject = new DisplayObject(this.goalObject.position, (byte) 78);
                        this.effectObjects.addElement(this.markerObject);
                        this.goalObject.flightState = (byte) 6;
                        int nextInt = GameData.random.nextInt(2);
                        if (nextInt == 0) {
                            this.effectObjects.addElement(new DisplayObject(this.goalObject.position, (byte) 62, this.goalObject));
                            this.goalObject.speed = 30.0f;
                        } else {
                            this.effectObjects.addElement(new DisplayObject(this.goalObject.position, (byte) 60, this.goalObject));
                            this.goalObject.speed = 25.0f;
                        }
                    }
                    // Reaching y below 0 ends the actor. It spawns effects 78 and 66 and a 73 in
                    // decals, then the actor is removed. The tile at [mapRow][mapColumn] is set to
                    // 25 unless either id is -1. The break skips the visibility test below.
                    if (this.goalObject.position.y < 0.0f) {
                        this.effectObjects.addElement(new DisplayObject(this.goalObject.position, (byte) 78));
                        this.decals.addElement(new DisplayObject(this.goalObject.position, (byte) 73));
                        this.effectObjects.addElement(new DisplayObject(this.goalObject.position, (byte) 66));
                        this.actors.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }
                        this.liveDrones--;
                        // Only actors built from inside the map carry valid map indices. Others
                        // keep -1 and leave the map untouched.
                        if (!(this.goalObject.mapRow == -1 || this.goalObject.mapColumn == -1)) {
                            LevelMap.tiles[this.goalObject.mapRow][this.goalObject.mapColumn] = 25;
                        }
                        // Each crash may be the last kill, so the stage test runs at once.
                        checkStageComplete();
                        break;
                    }
                    // Actors behind the camera and farther than half their path length are not drawn.
                    this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                    this.tempFloat = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                    // A dot of 0.1 is about 84 degrees from the camera's forward. Only actors
                    // outside that cone and farther than radius / 2 are hidden; this is
                    // integer division, so 3000 gives 1500.
                    if (this.heading < 0.1f && this.tempFloat > ((float) (this.goalObject.radius / 2))) {
                        this.goalObject.enabled = false;
                        break;
                    }
                    this.goalObject.enabled = true;
                    break;
                // Type 2 near the player (under 1500) moves along direction at the player's speed,
                // never above the player's height. Farther out it moves backward at a quarter of
                // that speed, never below the ground.
                case (byte) 2:
                    if (GameData.distance(this.goalObject.position, this.playerObject.position) < 1500.0f) {
                        this.goalObject.speed = this.playerObject.speed;
                        this.goalObject.position.x += this.goalObject.direction.x * this.goalObject.speed;
                        this.goalObject.position.y += this.goalObject.direction.y * this.goalObject.speed;
                        this.goalObject.position.z += this.goalObject.direction.z * this.goalObject.speed;
                        if (this.goalObject.position.y > this.playerObject.position.y) {
                            this.goalObject.position.y = this.playerObject.position.y;
                        }
                    } else {
                        this.goalObject.speed = (-this.playerObject.speed) / 4.0f;
                        this.goalObject.position.x += this.goalObject.direction.x * this.goalObject.speed;
                        this.goalObject.position.y += this.goalObject.direction.y * this.goalObject.speed;
                        this.goalObject.position.z += this.goalObject.direction.z * this.goalObject.speed;
                        if (this.goalObject.position.y < 0.0f) {
                            this.goalObject.position.y = 0.0f;
                        }
                    }
                    // Removed past 5000 from the camera without touching liveDrones.
                    if (GameData.distance(this.goalObject.position, this.cameraPosF) > 5000.0f) {
                        this.actors.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }
                    }
                    // Type 2 is culled like the other types.
                    this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                    this.tempFloat = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                    if (this.heading < 0.1f && this.tempFloat > ((float) (this.goalObject.radius / 2))) {
                        this.goalObject.enabled = false;
                        break;
                    }
                    this.goalObject.enabled = true;
                    break;
                case (byte) 3:
                case (byte) 4:
                case (byte) 5:
                    // Active only within 3500 of the camera or once playerObject.speed exceeds 30. These
                    // types aim at GameData.leadAimPoint and never change their position.
                    if (GameData.distance(this.goalObject.position, this.cameraPosF) < 3500.0f || this.playerObject.speed > 30.0f) {
                        // The pose is refreshed so the turn uses current axes.
                        applyActorPose(this.goalObject);
                        // leadAimPoint lies 25 frames ahead of the player, so these types aim
                        // where the player is heading.
                        this.goalObject.targetPoint.set(GameData.leadAimPoint);
                        this.forward = GameData.normalize(GameData.subtract(this.goalObject.targetPoint, this.goalObject.position));
                        this.distance = GameData.dot(this.forward, this.goalObject.forward);
                        if (Math.abs(this.distance) < 0.9f) {
                            this.deltaX = 15.0f;
                        } else {
                            this.deltaX = 1.0f;
                        }
                        this.forward = GameData.normalize(GameData.subtract(this.goalObject.targetPoint, this.goalObject.position));
                        this.distance = GameData.dot(this.forward, this.goalObject.right);
                        if (this.distance < 0.0f) {
                            this.distance = this.deltaX;
                        } else {
                            this.distance = -this.deltaX;
                        }
                        this.goalObject.rotation.y += this.distance;
                        if (this.goalObject.rotation.y > 360.0f) {
                            this.goalObject.rotation.y -= 360.0f;
                        }
                        if (this.goalObject.rotation.y < -360.0f) {
                            this.goalObject.rotation.y += 360.0f;
                        }
                        // Pitch steps 1 degree per frame here, with no ground rule.
                        this.distance = GameData.dot(this.forward, this.goalObject.up);
                        if (this.distance < 0.0f) {
                            this.distance = -1.0f;
                        } else {
                            this.distance = 1.0f;
                        }
                        this.goalObject.rotation.x += this.distance;
                        if (this.goalObject.rotation.x > 360.0f) {
                            this.goalObject.rotation.x -= 360.0f;
                        }
                        if (this.goalObject.rotation.x < -360.0f) {
                            this.goalObject.rotation.x += 360.0f;
                        }
                        // The axes are refreshed after the turn so the aim test below uses the new
                        // heading.
                        applyActorPose(this.goalObject);
                        this.heading = GameData.dot(this.forward, this.goalObject.forward);
                        // Within a dot of 0.9 the cooldown counts down, and at 0 a type 53 shot
                        // and a muzzle flash are fired.
                        if (this.heading > 0.9f) {
                            if (this.goalObject.shotCooldown > 0) {
                                this.goalObject.shotCooldown = (byte) (this.goalObject.shotCooldown - 1);
                            }
                            if (this.goalObject.shotCooldown == 0) {
                                this.enemyShots.addElement(new DisplayObject(this.goalObject.position, this.goalObject.forward, this.goalObject.rotation, (byte) 53));
                                this.goalObject.shotCooldown = (byte) 5;
                                this.sideDir = GameData.add(this.goalObject.position, GameData.scale(this.goalObject.forward, 150.0f));
                                this.effectObjects.addElement(new DisplayObject(this.sideDir, (byte) 74));
                            }
                        }
                    }
                    // Targets beyond 5000 from the camera are removed.
                    if (GameData.distance(this.goalObject.position, this.cameraPosF) > 5000.0f) {
                        this.actors.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }
                        // Losing one of these types decrements liveTargets rather than liveDrones.
                        this.liveTargets--;
                    }
                    this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                    this.tempFloat = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                    if (this.heading < 0.1f && this.tempFloat > ((float) (this.goalObject.radius / 2))) {
                        this.goalObject.enabled = false;
                        break;
                    }
                    this.goalObject.enabled = true;
                    break;
                // Type 6 is static and only removed or culled.
                case (byte) 6:
                    if (GameData.distance(this.goalObject.position, this.cameraPosF) > 5000.0f) {
                        this.actors.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }
                    }
                    this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                    this.tempFloat = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                    if (this.heading < 0.1f && this.tempFloat > ((float) (this.goalObject.radius / 2))) {
                        this.goalObject.enabled = false;
                        break;
                    }
                    this.goalObject.enabled = true;
                    break;
                // Type 7 is never removed. It is hidden beyond 8200 from the camera as well as by
                // the view cone.
                case (byte) 7:
                    this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                    this.tempFloat = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                    if (this.heading < 0.1f && this.tempFloat > ((float) (this.goalObject.radius / 2))) {
                        this.goalObject.enabled = false;
                    } else {
                        this.goalObject.enabled = true;
                    }
                    if (this.tempFloat > 8200.0f) {
                        this.goalObject.enabled = false;
                        break;
                    }
                    break;
                // Type 8 is static and only removed or culled.
                case (byte) 8:
                    if (GameData.distance(this.goalObject.position, this.cameraPosF) > 5000.0f) {
                        this.actors.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }
                    }
                    this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                    this.tempFloat = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                    if (this.heading < 0.1f && this.tempFloat > ((float) (this.goalObject.radius / 2))) {
                        this.goalObject.enabled = false;
                        break;
                    }
                    this.goalObject.enabled = true;
                    break;
                // Type 9 floats at the player's height, never below 200.
                case (byte) 9:
                    this.goalObject.position.y = this.playerObject.position.y;
                    if (this.goalObject.position.y < 200.0f) {
                        this.goalObject.position.y = 200.0f;
                    }
                    if (GameData.distance(this.goalObject.position, this.cameraPosF) > 5000.0f) {
                        this.actors.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }
                    }
                    this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                    this.tempFloat = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                    if (this.heading < 0.1f && this.tempFloat > ((float) (this.goalObject.radius / 2))) {
                        this.goalObject.enabled = false;
                        break;
                    }
                    this.goalObject.enabled = true;
                    break;
                // Type 30 is the checkpoint and is static.
                case (byte) 30:
                    if (GameData.distance(this.goalObject.position, this.cameraPosF) > 5000.0f) {
                        this.actors.removeElementAt(this.loopIndex);
                        if (this.goalObject.parent != null) {
                            this.goalObject.parent.hidden = true;
                        }
                        // Losing the type 30 actor clears checkpointOnMap.
                        this.checkpointOnMap = false;
                    }
                    this.moveDir = GameData.subtract(this.goalObject.position, this.cameraPosF);
                    this.tempFloat = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.heading = GameData.dot(this.moveDir, this.cameraLookF);
                    if (this.heading < 0.1f && this.tempFloat > ((float) (this.goalObject.radius / 2))) {
                        this.goalObject.enabled = false;
                        break;
                    }
                    this.goalObject.enabled = true;
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * @brief 更新显示对象列表中每个对象的状态，并移除过期或不可见的对象
     */
    private void updateObjects()
    {
        // loopIndex is a field rather than a local, so any code that also sets it changes where
        // this loop resumes.
        loopIndex = 0;
        // Objects appended during this loop are reached in the same pass, because size() is read
        // on each test.
        while(loopIndex < effectObjects.size())
        {
            // goalObject is reused, so the spawns below use the values read from this element.
            goalObject = (DisplayObject)effectObjects.elementAt(loopIndex);
            switch(goalObject.objectType)
            {
                // Type 45 is debris: it moves along forward by speed and tumbles by its offsets
                // each frame.
                case 45:
                    goalObject.position.x = goalObject.position.x + (goalObject.forward.x * goalObject.speed);
                    goalObject.position.y = goalObject.position.y + (goalObject.forward.y * goalObject.speed);
                    goalObject.position.z = goalObject.position.z + (goalObject.forward.z * goalObject.speed);
                    goalObject.rotation.x = goalObject.rotation.x + goalObject.offsetX;
                    goalObject.rotation.y = goalObject.rotation.y + goalObject.offsetY;
                    goalObject.rotation.z = goalObject.rotation.z + goalObject.offsetZ;
                    // The object is dropped when it goes below y = 0, rises above 1.5 times
                    // maxAltitude, or gets more than 5000 units from the viewer. On removal its parent
                    // is marked hidden.
                    if (goalObject.position.y < 0 || goalObject.position.y > goalObject.maxAltitude * 1.5f || GameData.distance(goalObject.position, cameraPosF) > 5000.0f)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        if (goalObject.parent != null)
                        {
                            goalObject.parent.hidden = true;
                        }
                    }
                    else
                    {
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        // A dot below 0.1 means the object lies more than about 84 degrees off the
                        // view direction. It is only switched off when it is also farther than
                        // half its radius, so near objects that overlap the view edge stay
                        // enabled. This type is disabled rather than removed.
                        if (heading < 0.1f && tempFloat > goalObject.radius / 2)
                        {
                            goalObject.enabled = false;
                        }
                        else
                        {
                            goalObject.enabled = true;
                        }
                    }
                    break;

                // Type 54 is the beam behind a shot. It follows its parent 100 units back, grows
                // scale.y to 500 and stretches scale.z. Once hidden it narrows and is removed.
                case 54:
                    // lifetime counts down. Going below 0 starts the narrowing.
                    if (-- goalObject.lifetime < 0)
                    {
                        goalObject.hidden = true;
                    }
                    if (goalObject.hidden)
                    {
                        // Narrowing takes 1 from scale.x per frame, and the beam is removed once
                        // scale.x drops below 1.
                        goalObject.scale.x -= 1.0f;
                        if (goalObject.scale.x < 1.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                            if (goalObject.parent != null)
                            {
                                // Clearing the partner's parent ends the pairing made when the
                                // shot was fired.
                                goalObject.parent.parent = null;
                            }
                        }
                    }
                    else
                    {
                        // While visible the beam is placed 100 behind its parent along its own
                        // forward.
                        forward = GameData.add(goalObject.parent.position, GameData.scale(goalObject.forward, - 100.0f));
                        goalObject.position.set(forward);
                        // scale.y grows 100 per frame up to 500.
                        if (goalObject.scale.y < 500.0f)
                        {
                            goalObject.scale.y += 100.0f;
                        }
                        // scale.z is the length: the distance from startPosition plus scale.y. For
                        // example, 800 travelled with scale.y 500 gives 1300.
                        goalObject.scale.z = GameData.distance(goalObject.startPosition, goalObject.position) + goalObject.scale.y;
                    }
                    figurePos.set((int)goalObject.position.x, (int)goalObject.position.y, (int)goalObject.position.z);
                    int rotX;
                    int rotY;
                    int rotZ;
                    // 角度(0~360)转换为4096制单位
                    figureAngles.set((int)((rotX = (int)goalObject.rotation.x) * 11.378f), (int)((rotY = (int)goalObject.rotation.y) * 11.378f), (int)((rotZ = (int)goalObject.rotation.z) * 11.378f));
                    // The camera fields are swapped for a fixed pose (eye at the origin, looking
                    // down -Z with +Y up) around the orientedTransform call. They are restored
                    // right after tempTrans.get, so the rest of the frame still works from the real
                    // camera. Keep the restore after the get and before any other use of these
                    // fields.
                    viewPos.set(cameraPos);
                    viewLook.set(cameraLook);
                    viewUp.set(cameraUp);
                    cameraPos.set(0, 0, 0);
                    cameraLook.set(0, 0, - 4096);
                    cameraUp.set(0, 4096, 0);
                    // orientedTransform gives the beam's model matrix, from which its right vector
                    // is read.
                    tempTrans = orientedTransform(figurePos, figureAngles);
                    tempTrans.get(matrixValues);
                    cameraPos.set(viewPos);
                    cameraLook.set(viewLook);
                    cameraUp.set(viewUp);
                    goalObject.right.x = matrixValues[0] / 4096.0f;
                    goalObject.right.y = - matrixValues[4] / 4096.0f;
                    goalObject.right.z = - matrixValues[8] / 4096.0f;
                    // The facing angle is found as for type 50 shots in updateGame.
                    moveDir = GameData.subtract(cameraPosF, goalObject.position);
                    GameData.normalize(moveDir);
                    heading = GameData.dot(moveDir, goalObject.right);
                    if (cameraPosF.y < goalObject.position.y)
                    {
                        speed = heading * - 90.0f + 180.0f;
                    }
                    else
                    {
                        speed = heading * 90.0f;
                    }
                    int angleDegrees;
                    goalObject.angle = (int)((angleDegrees = (int)speed) * 11.378f);
                    break;
                
                // Type 55 streaks only count down their lifetime. Their shape was fixed when they
                // were made.
                case 55:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    break;
                
                // Type 56 is a trail emitter. Each time its source moves more than 30 units, it
                // adds a type 55 streak from the last point and then moves the last point.
                case 56:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        // The owner's parent is cleared when the trail ends, which lets the owner
                        // get a new trail.
                        if (goalObject.parent != null)
                        {
                            goalObject.parent.parent = null;
                        }
                    }
                    else
                    {
                        // With trailOffset.x zero the source is the owner's position itself.
                        if (goalObject.trailOffset.x == 0.0f)
                        {
                            tempFloat = GameData.distance(goalObject.parent.position, goalObject.previousPosition);
                            if (tempFloat > 30.0f)
                            {
                                // The streak is made at previousPosition. Its position is then
                                // overwritten with the step vector, which paint adds to
                                // previousPosition.
                                markerObject = new DisplayObject(goalObject.previousPosition, (byte)55, goalObject.parent, (byte)0);
                                forward = GameData.subtract(goalObject.parent.position, goalObject.previousPosition);
                                markerObject.position.set(forward);
                                // forward is the step direction, which paint uses to choose the
                                // quad's orientation.
                                markerObject.forward = GameData.normalize(forward);
                                effectObjects.addElement(markerObject);
                                goalObject.previousPosition.set(goalObject.parent.position);
                            }
                        }
                        if (goalObject.trailOffset.x != 0.0f)
                        {
                            // A non-zero trailOffset.x offsets the emitter from the owner along its
                            // right, up and forward axes by trailOffset.x, .y and .z. When trailOffset.x
                            // is zero the trail follows the owner's position directly.
                            sideDir = GameData.add(goalObject.parent.position, GameData.scale(goalObject.parent.right, goalObject.trailOffset.x));
                            sideDir = GameData.add(sideDir, GameData.scale(goalObject.parent.up, goalObject.trailOffset.y));
                            sideDir = GameData.add(sideDir, GameData.scale(goalObject.parent.forward, goalObject.trailOffset.z));
                            // An offset source uses the same 30-unit spacing.
                            tempFloat = GameData.distance(sideDir, goalObject.previousPosition);
                            if (tempFloat > 30.0f)
                            {
                                markerObject = new DisplayObject(goalObject.previousPosition, (byte)55, goalObject.parent, (byte)0);
                                forward = GameData.subtract(sideDir, goalObject.previousPosition);
                                markerObject.position.set(forward);
                                markerObject.forward = GameData.normalize(forward);
                                effectObjects.addElement(markerObject);
                                goalObject.previousPosition.set(sideDir);
                            }
                        }
                    }
                    break;
                
                // Type 57 is a spinning puff. On expiry it becomes a type 59 at the same place.
                case 57:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        effectObjects.addElement(new DisplayObject(goalObject.position, (byte)59, goalObject.parent, (byte)0));
                    }
                    else
                    {
                        // Spins by spinSpeed per frame and is removed when out of view.
                        goalObject.rotation.z += goalObject.spinSpeed;
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;
                
                // Type 58 fills the owner's path with type 57 puffs spaced half a puff width
                // apart. With scale.x 40, a move of 100 gives five puffs at fractions 0, 0.2, 0.4,
                // 0.6 and 0.8.
                case 58:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        if (goalObject.parent != null)
                        {
                            goalObject.parent.parent = null;
                        }
                    }
                    else
                    {
                        tempFloat = GameData.distance(goalObject.parent.position, goalObject.previousPosition);
                        if (tempFloat > goalObject.scale.x / 2.0f)
                        {
                            // deltaZ is how many half-widths the owner moved. One puff is placed
                            // per whole step.
                            deltaZ = tempFloat / (goalObject.scale.x / 2.0f);
                            deltaX = 0.0f;
                            while (deltaX < deltaZ)
                            {
                                forward = GameData.lerp(goalObject.parent.position, goalObject.previousPosition, deltaX / deltaZ);
                                effectObjects.addElement(new DisplayObject(forward, (byte)57, goalObject.parent, (byte)0));
                                deltaX++;
                            }
                            // The last point moves to the owner, so the next frame only fills the
                            // new gap.
                            goalObject.previousPosition.set(goalObject.parent.position);
                        }
                    }
                    break;
                
                // Type 59 is a spinning puff that simply expires.
                case 59:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    else
                    {
                        goalObject.rotation.z += goalObject.spinSpeed;
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;
                
                // Type 60 is a smoke trail that emits type 59 puffs.
                case 60:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        if (goalObject.parent != null)
                        {
                            goalObject.parent.parent = null;
                        }
                    }
                    else
                    {
                        // An exhaustOffset.x of zero means the trail follows the owner's own
                        // position. Any other value offsets the emitter along the owner's right,
                        // up and forward axes by exhaustOffset.x, .y and .z.
                        if (goalObject.exhaustOffset.x == 0.0f)
                        {
                            tempFloat = GameData.distance(goalObject.parent.position, goalObject.previousPosition);
                            if (tempFloat > goalObject.scale.x / 2.0f)
                            {
                                // With scale.x 30 and a move of 45, deltaZ is 3 and three puffs
                                // are placed.
                                deltaZ = tempFloat / (goalObject.scale.x / 2.0f);
                                deltaX = 0.0f;
                                while (deltaX < deltaZ)
                                {
                                    forward = GameData.lerp(goalObject.parent.position, goalObject.previousPosition, deltaX / deltaZ);
                                    effectObjects.addElement(new DisplayObject(forward, (byte)59, goalObject.parent, (byte)0));
                                    deltaX++;
                                }
                                goalObject.previousPosition.set(goalObject.parent.position);
                            }
                        }
                        if (goalObject.exhaustOffset.x != 0.0f)
                        {
                            sideDir = GameData.add(goalObject.parent.position, GameData.scale(goalObject.parent.right, goalObject.exhaustOffset.x));
                            sideDir = GameData.add(sideDir, GameData.scale(goalObject.parent.up, goalObject.exhaustOffset.y));
                            sideDir = GameData.add(sideDir, GameData.scale(goalObject.parent.forward, goalObject.exhaustOffset.z));
                            tempFloat = GameData.distance(sideDir, goalObject.previousPosition);
                            if (tempFloat > goalObject.scale.x / 2.0f)
                            {
                                deltaZ = tempFloat / (goalObject.scale.x / 2.0f);
                                deltaX = 0.0f;
                                while (deltaX < deltaZ)
                                {
                                    forward = GameData.lerp(sideDir, goalObject.previousPosition, deltaX / deltaZ);
                                    markerObject = new DisplayObject(forward, (byte)59, goalObject.parent, (byte)0);
                                    effectObjects.addElement(markerObject);
                                    deltaX++;
                                }
                                goalObject.previousPosition.set(sideDir);
                            }
                        }
                    }
                    break;
                
                // Type 61 is a flickering fire sprite.
                case 61:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        // Only a fire with castsShadow set leaves a type 59 puff when it expires.
                        // The sparks made on a hit have it cleared.
                        if (goalObject.castsShadow)
                        {
                            effectObjects.addElement(new DisplayObject(goalObject.position, (byte)59, goalObject.parent, (byte)0));
                        }
                    }
                    else
                    {
                        // A random angle every update gives the flicker. On expiry a type 59
                        // follows only when castsShadow is set.
                        goalObject.rotation.z = GameData.random.nextInt(360);
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;
                
                // Type 62 is a fire trail that emits type 61 sprites along the owner's path.
                case 62:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        if (goalObject.parent != null)
                        {
                            goalObject.parent.parent = null;
                        }
                    }
                    else
                    {
                        tempFloat = GameData.distance(goalObject.parent.position, goalObject.previousPosition);
                        if (tempFloat > goalObject.scale.x / 2.0f)
                        {
                            deltaZ = tempFloat / (goalObject.scale.x / 2.0f);
                            deltaX = 0.0f;
                            while (deltaX < deltaZ)
                            {
                                forward = GameData.lerp(goalObject.parent.position, goalObject.previousPosition, deltaX / deltaZ);
                                effectObjects.addElement(new DisplayObject(forward, (byte)61, goalObject.parent, (byte)0));
                                deltaX++;
                            }
                            goalObject.previousPosition.set(goalObject.parent.position);
                        }
                    }
                    break;
                
                // Type 63 is a spinning puff that simply expires.
                case 63:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    else
                    {
                        goalObject.rotation.z += goalObject.spinSpeed;
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;
                
                // Type 64 is a trail that emits type 63 puffs along the owner's path.
                case 64:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        if (goalObject.parent != null)
                        {
                            goalObject.parent.parent = null;
                        }
                    }
                    else
                    {
                        tempFloat = GameData.distance(goalObject.parent.position, goalObject.previousPosition);
                        if (tempFloat > goalObject.scale.x / 2.0f)
                        {
                            deltaZ = tempFloat / (goalObject.scale.x / 2.0f);
                            deltaX = 0.0f;
                            while (deltaX < deltaZ)
                            {
                                forward = GameData.lerp(goalObject.parent.position, goalObject.previousPosition, deltaX / deltaZ);
                                effectObjects.addElement(new DisplayObject(forward, (byte)63, goalObject.parent, (byte)0));
                                deltaX++;
                            }
                            goalObject.previousPosition.set(goalObject.parent.position);
                        }
                    }
                    break;
                
                // Type 65 expires at once within 300 of the camera. Otherwise it drifts along
                // forward, spins and shrinks 1 per frame.
                case 65:
                    tempFloat = GameData.distance(goalObject.position, cameraPosF);
                    if (tempFloat < 300.0f)
                    {
                        goalObject.lifetime = 0;
                    }
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    else
                    {
                        goalObject.position.x = goalObject.position.x + (goalObject.forward.x * goalObject.speed);
                        goalObject.position.y = goalObject.position.y + (goalObject.forward.y * goalObject.speed);
                        goalObject.position.z = goalObject.position.z + (goalObject.forward.z * goalObject.speed);
                        goalObject.rotation.z += goalObject.spinSpeed;
                        goalObject.scale.x -= 1.0f;
                        goalObject.scale.y -= 1.0f;
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;
                
                // Type 66 is a smoke source. It ends within 500 of the camera or when its lifetime
                // runs out, and otherwise emits a type 65 every scale.z frames, plus or minus one.
                case 66:
                    tempFloat = GameData.distance(goalObject.position, cameraPosF);
                    if (tempFloat < 500.0f)
                    {
                        goalObject.lifetime = 0;
                    }
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        if (goalObject.parent != null)
                        {
                            goalObject.parent.parent = null;
                        }
                    }
                    else if (goalObject.countdown > 0)
                    {
                        // The countdown is the wait before the next puff.
                        goalObject.countdown --;
                    }
                    else
                    {
                        effectObjects.addElement(new DisplayObject(goalObject.position, (byte)65));
                        // The next wait is scale.z plus or minus one, chosen at random, so the
                        // puffs are not evenly timed.
                        goalObject.countdown = (int)goalObject.scale.z;
                        if (GameData.random.nextInt(180) < 90)
                        {
                            goalObject.countdown --;
                        }
                        else
                        {
                            goalObject.countdown ++;
                        }
                    }
                    break;
                
                // Type 67 lines only count down their lifetime.
                case 67:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    break;
                
                // Type 68 is a trail that adds a type 67 line each time the owner moves more than
                // 50.
                case 68:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                        if (goalObject.parent != null)
                        {
                            goalObject.parent.parent = null;
                        }
                    }
                    else
                    {
                        tempFloat = GameData.distance(goalObject.parent.position, goalObject.previousPosition);
                        if (tempFloat > 50.0f)
                        {
                            // The line's position holds the step vector, drawn from
                            // previousPosition in paint.
                            markerObject = new DisplayObject(goalObject.previousPosition, (byte)67, goalObject.parent, (byte)0);
                            forward = GameData.subtract(goalObject.parent.position, goalObject.previousPosition);
                            markerObject.position.set(forward);
                            effectObjects.addElement(markerObject);
                            goalObject.previousPosition.set(goalObject.parent.position);
                        }
                    }
                    break;
                
                // Type 69 animates through a 3-wide grid of 64-pixel cells, variants 1 to 8 after
                // the first step, and is then removed. Variant 4 gives the cell 64,64 to 127,127.
                case 69:
                    if (goalObject.variant < 8)
                    {
                        goalObject.variant ++;
                        // Columns come from variant mod 3 and rows from variant divided by 3.
                        goalObject.cellLeft = 64 * (goalObject.variant % 3);
                        goalObject.cellTop = 64 * (goalObject.variant / 3);
                        goalObject.cellRight = goalObject.cellLeft + 63;
                        goalObject.cellBottom = goalObject.cellTop + 63;
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    else
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    break;
                
                // Type 70 animates like type 69, with its own texture.
                case 70:
                    if (goalObject.variant < 8)
                    {
                        goalObject.variant ++;
                        goalObject.cellLeft = 64 * (goalObject.variant % 3);
                        goalObject.cellTop = 64 * (goalObject.variant / 3);
                        goalObject.cellRight = goalObject.cellLeft + 63;
                        goalObject.cellBottom = goalObject.cellTop + 63;
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    else
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    break;
                
                // Type 71 with countdown 0 adds a type 69 and starts a 10-frame count. When a
                // count reaches 0, it is replaced by a type 70.
                case 71:
                    if (goalObject.countdown > 0)
                    {
                        goalObject.countdown --;
                        if (goalObject.countdown == 0)
                        {
                            effectObjects.removeElementAt(loopIndex);
                            markerObject = new DisplayObject(goalObject.position, (byte)70);
                            effectObjects.addElement(markerObject);
                        }
                    }
                    else
                    {
                        markerObject = new DisplayObject(goalObject.position, (byte)69);
                        effectObjects.addElement(markerObject);
                        goalObject.countdown = 10;
                    }
                    break;
                
                // Type 72 pulses. It grows by spread until endScale.x, then reverses and shrinks
                // to startScale.x, where it is removed. A zero spread leaves it unchanged.
                case 72:
                    if (goalObject.spread > 0.0f)
                    {
                        if (goalObject.scale.x < goalObject.endScale.x)
                        {
                            goalObject.scale.x += goalObject.spread;
                            goalObject.scale.y += goalObject.spread;
                            goalObject.rotation.z = GameData.random.nextInt(360);
                            moveDir = GameData.subtract(goalObject.position, cameraPosF);
                            tempFloat = GameData.length(moveDir);
                            GameData.normalize(moveDir);
                            heading = GameData.dot(moveDir, cameraLookF);
                            if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                            {
                                effectObjects.removeElementAt(loopIndex);
                            }
                        }
                        else
                        {
                            // Flipping the sign lets the shrinking branch below run in this same
                            // frame.
                            goalObject.spread = - goalObject.spread;
                        }
                    }
                    if (goalObject.spread < 0.0f)
                    {
                        if (goalObject.scale.x > goalObject.startScale.x)
                        {
                            goalObject.scale.x += goalObject.spread;
                            goalObject.scale.y += goalObject.spread;
                            goalObject.rotation.z = GameData.random.nextInt(360);
                            moveDir = GameData.subtract(goalObject.position, cameraPosF);
                            tempFloat = GameData.length(moveDir);
                            GameData.normalize(moveDir);
                            heading = GameData.dot(moveDir, cameraLookF);
                            if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                            {
                                effectObjects.removeElementAt(loopIndex);
                            }
                        }
                        else
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;
                
                // Types 74 and 75 flicker at a random angle and end when out of view or when their
                // lifetime runs out.
                case 74:
                    goalObject.rotation.z = GameData.random.nextInt(360);
                    moveDir = GameData.subtract(goalObject.position, cameraPosF);
                    tempFloat = GameData.length(moveDir);
                    GameData.normalize(moveDir);
                    heading = GameData.dot(moveDir, cameraLookF);
                    if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    else
                    {
                        // The cull test comes first, so a flash out of view ends whatever lifetime
                        // it has left.
                        if (-- goalObject.lifetime < 0)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;
                
                case 75:
                    goalObject.rotation.z = GameData.random.nextInt(360);
                    moveDir = GameData.subtract(goalObject.position, cameraPosF);
                    tempFloat = GameData.length(moveDir);
                    GameData.normalize(moveDir);
                    heading = GameData.dot(moveDir, cameraLookF);
                    if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    else
                    {
                        if (-- goalObject.lifetime < 0)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;
                
                // Type 78 is an explosion. On its first update, one out of view is removed without
                // effects.
                case 78:
                    if (!goalObject.firstUpdateDone)
                    {
                        goalObject.firstUpdateDone = true;
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            goalObject.enabled = false;
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    if (goalObject.enabled)
                    {
                        // A positive countdown counts down to a final removal. On reaching 0, the
                        // object is replaced by a type 72 if it is more than 2800 units from the
                        // viewer, and by a type 69 otherwise.
                        if (goalObject.countdown > 0)
                        {
                            goalObject.countdown --;
                            if (goalObject.countdown == 0)
                            {
                                // Removed and replaced by a single follow-up sprite chosen by
                                // distance.
                                effectObjects.removeElementAt(loopIndex);
                                if (GameData.distance(cameraPosF, goalObject.position) > 2800.0f)
                                {
                                    effectObjects.addElement(new DisplayObject(goalObject.position, (byte)72));
                                }
                                else
                                {
                                    effectObjects.addElement(new DisplayObject(goalObject.position, (byte)69));
                                }
                            }
                        }
                        else if (goalObject.countdown < 0)
                        {
                            // A negative countdown is a start delay. It rises by 1 per frame, so
                            // -30 bursts after 30 frames.
                            goalObject.countdown ++;
                        }
                        else
                        {
                            // Countdown 0 starts the burst: a type 75 flash, debris and a sound if
                            // the gate allows. The countdown of 3 then replaces the explosion
                            // three frames later.
                            markerObject = new DisplayObject(goalObject.position, (byte)75);
                            effectObjects.addElement(markerObject);
                            goalObject.countdown = 3;
                            // With explosionSoundGate at 0, three type 45 objects are spawned and only
                            // the first gets a type 56 trail. Otherwise a single type 45 is
                            // spawned with no trail.
                            if (explosionSoundGate == 0L)
                            {
                                int fragment = 0;
                                while(fragment < 3)
                                {
                                    markerObject = new DisplayObject(goalObject.position, (byte)45);
                                    effectObjects.addElement(markerObject);
                                    if (fragment == 0)
                                    {
                                        effectObjects.addElement(new DisplayObject(goalObject.position, (byte)56, markerObject, (byte)0));
                                    }
                                    fragment++;
                                }
                            }
                            else
                            {
                                effectObjects.addElement(new DisplayObject(goalObject.position, (byte)45));
                            }
                            // Explosion sounds only play when the gate is under 2500. Impacts and
                            // near misses need their gates at 0 as well.
                            if (explosionSoundGate < 2500L)
                            {
                                // One of clips 9, 10 or 11 at random.
                                this.currentSound = (byte)(9 + GameData.random.nextInt(3));
                                soundClips[this.currentSound].wake();
                                // Setting all three timers to 3500 keeps this sound branch closed
                                // until explosionSoundGate is below 2500 again.
                                this.explosionSoundGate = 3500L;
                                this.impactSoundGate = 3500L;
                                this.nearMissSoundGate = 3500L;
                            }
                        }
                    }
                    break;
                
                // Type 79 flickers and expires.
                case 79:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    else
                    {
                        goalObject.rotation.z = GameData.random.nextInt(360);
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;
                
                // Type 80 is the ground splash of a shot.
                case 80:
                    if (-- goalObject.lifetime < 0)
                    {
                        effectObjects.removeElementAt(loopIndex);
                    }
                    else
                    {
                        // The angle stays between -45 and 44 degrees, a smaller wobble than the
                        // full turns of the other sprites.
                        goalObject.rotation.z = GameData.random.nextInt(90) - 45;
                        moveDir = GameData.subtract(goalObject.position, cameraPosF);
                        tempFloat = GameData.length(moveDir);
                        GameData.normalize(moveDir);
                        heading = GameData.dot(moveDir, cameraLookF);
                        if (heading < 0.1f && tempFloat > goalObject.scale.x / 2.0f)
                        {
                            effectObjects.removeElementAt(loopIndex);
                        }
                    }
                    break;

                default:
                    break;
            }
            // Runs for every element, including right after a removal in the switch.
            loopIndex++;
        }
    }

    
    /**
     * Builds the tile at map row playerRow + innerIndex and column playerColumn + loopIndex. Inside the
     * map the type comes from LevelMap.tiles; outside it, a ring of border types and rare random
     * spawns.
     */
    private DisplayObject buildTile() {
        // Tiles beyond the map's boundaries get border tile types
        
        buildRow = playerRow + innerIndex;
        
        // Bound checking for array access
        if (buildRow < 0) {
            // The clamped row and column only serve the map read below. Cells outside the map have
            // their type replaced afterwards.
            buildRow = 0;
        }
        if (buildRow > this.lastRow) {
            buildRow = this.lastRow;
        }
        buildColumn = playerColumn + loopIndex;
        
        // Bound checking for array access
        if (buildColumn < 0) {
            buildColumn = 0;
        }
        if (buildColumn > lastColumn) {
            buildColumn = lastColumn;
        }
        // Reading with clamped indices always finds a valid cell, even far outside the map.
        buildTileType = LevelMap.tiles[buildRow][buildColumn];
        
        if (playerRow + innerIndex < 0 || playerRow + innerIndex > this.lastRow 
            || playerColumn + loopIndex < 0 || playerColumn + loopIndex > lastColumn) {
            
            // Cells outside the map default to type 23 filler.
            buildTileType = 23;
            
            // A 1-in-10 roll, skipped while initializing. Spawn types 101-105 are tried only when
            // there are no enemies and liveTargets is 0 or less, so a live enemy or liveTargets blocks further
            // random spawns.
            if (GameData.random.nextInt(10) == 5 && !buildingFirstGrid) {
                // When nothing is alive, a 1-in-2 pick chooses a drone type 101 to 105, and
                // otherwise a target type 3 to 5.
                lineCount = GameData.random.nextInt(2);
                if (liveDrones <= 0 && lineCount == 0 && liveTargets <=0) {
                    lineCount = GameData.random.nextInt(5);
                    switch(lineCount) {
                        case 0:
                            buildTileType = 101;
                            break;
                        case 1:
                            buildTileType = 102;
                            break;
                        case 2:
                           buildTileType = 103;
                           break;
                        case 3:
                           buildTileType = 104;
                           break;
                        case 4:
                           buildTileType = 105;
                           break;
                    }
                } else {
                    // If anything is alive, no random spawn happens.
                    if(liveTargets <=0 && liveDrones <= 0){
                        lineCount = GameData.random.nextInt(3);
                        switch(lineCount) {
                            case 0:
                                buildTileType = 3;
                                break;
                            case 1:
                                buildTileType = 4;
                                break;
                            case 2:
                                buildTileType = 5;
                                break;
                        }
                    }
                }      
            }
            
            // Once damage passes 80% of maxDamage (maxDamage 100 gives a threshold of 80), a
            // type-30 tile becomes a 1-in-10 roll instead of 1-in-400. The roll stops once
            // checkpointOnMap is set.
            if (playerObject.damage > (int)(playerObject.maxDamage * 0.8f) && !checkpointOnMap) {
                // In the late phase the checkpoint roll is 1 in 10 instead of 1 in 400.
                lineCount = GameData.random.nextInt(10);
                if (lineCount == 5) {
                    buildTileType = 30;
                 }
                
            } else {
                if(!checkpointOnMap){
                    lineCount = GameData.random.nextInt(400);
                    if (lineCount == 200) {
                        buildTileType = 30;
                    }
                    
                }
                
            }
        }
        
        // Columns just outside the map, in rows inside it, get border pieces: type 34 one column
        // out on each side, and 28 or 29 two columns out.
        if(playerColumn + loopIndex == -1 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow){
            buildTileType = 34;
        }
        
        if(playerColumn + loopIndex == lastColumn + 1 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow){
            buildTileType = 34;
        }
        
        
        if(playerColumn + loopIndex == -2 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow){
            buildTileType = 28;
        }
        
        if(playerColumn + loopIndex == lastColumn + 2 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow){
            buildTileType = 29;
        }
        
         // Every third row also gets a type 28 piece at 5, 8 and 11 columns to the left. The right
         // side mirrors this with 29.
         if(playerColumn + loopIndex == -5 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow && (playerRow + innerIndex)%3 == 0){
            buildTileType = 28;
        }
        
         if(playerColumn + loopIndex == -8 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow && (playerRow + innerIndex)%3 == 0 ){
            buildTileType = 28;
        }
         
          if(playerColumn + loopIndex == -11 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow && (playerRow + innerIndex)%3 == 0){
            buildTileType = 28;
        }
    
         
        if(playerColumn + loopIndex == lastColumn + 5 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow && (playerRow + innerIndex)%3 == 0){
            buildTileType = 29;
        }
        
        if(playerColumn + loopIndex == lastColumn + 8 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow && (playerRow + innerIndex)%3 == 0){
            buildTileType = 29;
        }
         if(playerColumn + loopIndex == lastColumn + 11 && playerRow + innerIndex >=0 && playerRow + innerIndex <= this.lastRow && (playerRow + innerIndex)%3 == 0){
            buildTileType = 29;
        }
         
        // An outer ring at 15 and 16 columns out spans rows -9 to lastRow + 9: type 31 or 32 at 15
        // and type 33 at 16.
        if(playerColumn + loopIndex == -15 && playerRow + innerIndex > -10 && playerRow + innerIndex < this.lastRow + 10){
            buildTileType = 31;
        }
        
        
        if(playerColumn + loopIndex == this.lastColumn + 15 && playerRow + innerIndex > -10 && playerRow + innerIndex < this.lastRow + 10 ){
            buildTileType = 32;
        }
        
        if(playerColumn + loopIndex == -16 && playerRow + innerIndex > -10 && playerRow + innerIndex < this.lastRow + 10 ){
            buildTileType = 33;
        }
        
        if(playerColumn + loopIndex == this.lastColumn + 16 && playerRow + innerIndex > -10 && playerRow + innerIndex < this.lastRow + 10 ){
            buildTileType = 33;
        }
        
        // Corners of the outer ring at rows -10 and lastRow + 10 get types 37 to 40.
        if(playerColumn + loopIndex == this.lastColumn + 16 && playerRow + innerIndex == -10 ){
            buildTileType = 39;
        }
        
        
        if(playerColumn + loopIndex == this.lastColumn + 16 && playerRow + innerIndex == this.lastRow + 10 ){
            buildTileType = 37;
        }
        
         if(playerColumn + loopIndex == -16 && playerRow + innerIndex == -10 ){
            buildTileType = 40;
        }
            
        if(playerColumn + loopIndex == -16 && playerRow + innerIndex == this.lastRow + 10 ){
            buildTileType = 38;
        }
        
        // Rows just above and below the map get type 36 across its width.
        if(playerRow + innerIndex == -1 && playerColumn + loopIndex >= 0 && playerColumn + loopIndex  <= this.lastColumn ){
            buildTileType = 36;
        }
        
        if(playerRow + innerIndex == this.lastRow + 1 && playerColumn + loopIndex >= 0 && playerColumn + loopIndex  <= this.lastColumn ){
            buildTileType = 36;
        }
        
        
        // The four diagonal cells just outside the map's corners get types 41 to 44.
        if(playerRow + innerIndex == -1 && playerColumn + loopIndex == -1){
            buildTileType = 44;
        }
        
        
        if(playerRow + innerIndex == -1 && playerColumn + loopIndex == this.lastColumn + 1){
            buildTileType = 43;
        }
        
        if(playerRow + innerIndex == this.lastRow + 1 && playerColumn + loopIndex == -1){
            buildTileType = 42;
        }
        
        if(playerRow + innerIndex == this.lastRow + 1 && playerColumn + loopIndex == this.lastColumn + 1){
            buildTileType = 41;
        }
         
        // Rows 9 and 10 beyond the map, between the outer columns, get types 27, 26 and 35. Later
        // checks win, so these replace the column rules where they meet.
        if(playerRow + innerIndex == -9 && playerColumn + loopIndex > -16 && playerColumn + loopIndex < this.lastColumn + 16){
            buildTileType = 27;
        }
        
        if(playerRow + innerIndex == this.lastRow + 9 && playerColumn + loopIndex > -16 && playerColumn + loopIndex < this.lastColumn + 16){
            buildTileType = 26;
        }
        
        if(playerRow + innerIndex == -10 && playerColumn + loopIndex > -16 && playerColumn + loopIndex < this.lastColumn + 16){
            buildTileType = 35;
        }
        
        if(playerRow + innerIndex == this.lastRow + 10 && playerColumn + loopIndex > -16 && playerColumn + loopIndex < this.lastColumn + 16){
            buildTileType = 35;
        }
        
        // A buildTileType value not listed here leaves spawnAsActor at whatever the previous call set, because
        // spawnAsActor is a field that is not reset on entry.
        switch (buildTileType) {
            // Types that become actors.
            case 2:
                spawnAsActor = true;
                break;
                
            case 30:
                spawnAsActor = true;
                break;
                
            // Only the first type 7 tile of a game spawns, as recorded in hqPlaced.
            case 7:
                if(!hqPlaced) {
                    hqPlaced = true;
                    spawnAsActor = true;
                } else {
                    buildTileType = 25;
                    spawnAsActor = false;
                }
                break;
        
            case 3:
            case 4:
            case 5:
                // Each of these raises liveTargets, which turns off the random spawns above while it
                // stays above 0.
                liveTargets++;
                spawnAsActor = true;
                break;
                
            case 6:
            case 8:         
            case 9:
                spawnAsActor = true;
                break;
                
            // Border and filler types stay as tiles.
            case 27:
            case 26:
            case 25:
            case 28:
            case 29:
            case 23:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:                
            case 36:                
            case 37:
            case 39:
            case 38:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:               
                spawnAsActor = false;
                break;
                
            // Type 73 makes a scorch decal instead of an actor.
            case 73:
                spawnAsActor = true;
                break;
                
            // Types 101-105 all become type 1 and choose nextDroneModel 0, 3, 6, 9 or 12.
            case 101:
                // Types 101 to 105 each become a type 1 drone with a fixed model.
                buildTileType = 1;
                GameData.nextDroneModel = 0;
                spawnAsActor = true;
                break;
            case 102:
                buildTileType = 1;
                GameData.nextDroneModel = 3;
                spawnAsActor = true;
                break;

            case 103:
                buildTileType = 1;
                GameData.nextDroneModel = 6;
                spawnAsActor = true;
                break;

            case 104:
                buildTileType = 1;
                GameData.nextDroneModel = 9;
                spawnAsActor = true;
                break;
                
            // Type 106 becomes a drone with one of the five models picked at random.
            case 106:
                // Randomly select the next view mode
                buildTileType = 1;
                tempInt = GameData.random.nextInt(5);
                
                    if(tempInt == 0) {
                        GameData.nextDroneModel = 0;
                    } 

                    if(tempInt == 1) {
                       GameData.nextDroneModel = 3;
                    } 

                    if(tempInt == 2) {
                        GameData.nextDroneModel = 6;
                    }



                    if(tempInt == 3) {
                        GameData.nextDroneModel = 9;
                    }

                    if(tempInt == 4) {
                        GameData.nextDroneModel = 12;
                    }

                spawnAsActor = true;
                break;

            case 105:
                buildTileType = 1;
                GameData.nextDroneModel = 12;

                spawnAsActor = true;
                break;
    
    
        }
     
         
        
        // Every drone built counts as live until it is removed or crashes.
        if (buildTileType == 1) {
            liveDrones++;    
        }
        
        // A second enemy is turned into type 8, 9 or 2 and the count is lowered again, so this
        // method never leaves liveDrones above 1.
        if (liveDrones > 1) {
                    // The replacement is a type 8, 9 or 2 ground piece with one chance in three
                    // each.
                    lineCount = GameData.random.nextInt(3);
                    switch(lineCount) {
                        case 0:
                            buildTileType = 8;
                            spawnAsActor = true;
                            break;
                        case 1:
                            buildTileType = 9;
                            spawnAsActor = true;
                            break;
         
                        case 2:
                            buildTileType = 2;
                            spawnAsActor = true;
                            break;
                    }
            liveDrones--;
        }
        
         // checkpointOnMap makes the first surviving type-30 tile the last random one. The warning shows
         // only in the late phase that the 80% threshold marks.
         if (buildTileType == 30) {
            // Marking the checkpoint here blocks more random checkpoints until this one is
            // collected or removed.
            checkpointOnMap = true;
            if (playerObject.damage > (int)(playerObject.maxDamage * 0.8f)) {
               showWarning("Find Checkpoint!", 3000L);
            }
        }
         
        // Spawned types become an object in actors, or in decals for type 73. The tile returned to
        // the grid is a type 25 ground piece under types 1, 7, 8 and 9, and an empty placeholder
        // otherwise.
        if (spawnAsActor) {
            // Create display object with dynamic position
           
            goalObject = new DisplayObject(
                new Vector3(gridCenterX + loopIndex * 1000, 0.0f, gridCenterZ + innerIndex * 1000), 
                buildTileType
            );
            
            // A type 73 decal is a separate new object. goalObject, made above, is not added to
            // any list.
            if (buildTileType == 73) {
              decals.addElement(new DisplayObject(
                 new Vector3(gridCenterX + loopIndex * 1000, 0.0f, gridCenterZ + innerIndex * 1000), (byte)73));
            } else {
              this.actors.addElement(goalObject);
            }
            
              // One type 73 decal in five also gets a smoke source.
              if (buildTileType == 73 && GameData.random.nextInt(5) == 3) {
                effectObjects.addElement(new DisplayObject(goalObject.position, (byte)66));
            }
             // mapRow and mapColumn are set on the actor-list object only; for type 73 the copy put
             // in decals does not get them.
             buildRow = playerRow + innerIndex;
                
                // Only indices inside the map are stored
                if (buildRow >= 0 && buildRow <= this.lastRow) {
                    // A cell outside the map leaves mapRow or mapColumn at the default, so a kill
                    // there does not change the map.
                    goalObject.mapRow = buildRow;
                }
                    buildColumn = playerColumn + loopIndex;
                    
                    // Only indices inside the map are stored
                    if (buildColumn >= 0 && buildColumn <= lastColumn) {
                        goalObject.mapColumn = buildColumn;
                    }
             
            // Types 1, 7, 8 and 9 stand on a visible type 25 ground piece.
            if (buildTileType == 1 || buildTileType == 7 || buildTileType == 8 || buildTileType == 9) {
                goalObject = new DisplayObject(
                    new Vector3(gridCenterX + loopIndex * 1000, 0.0f, gridCenterZ + innerIndex * 1000), 
                    (byte)25
                );
                
               
               goalObject.emptyTile = false;
            } else{
               // Other spawned cells return an empty placeholder, which paint and the shadow pass
               // skip.
               goalObject = new DisplayObject();
               goalObject.emptyTile = true;
            }
            
        } else {
            // Tiles that are not spawned are returned directly with their own type; nothing is
            // added to actors or decals on this path.
            goalObject = new DisplayObject(
                new Vector3(gridCenterX + loopIndex * 1000, 0.0f, gridCenterZ + innerIndex * 1000), 
                buildTileType
            );
            
            
            // Add random position offset for filler tiles
            if (buildTileType == 23) {
                // Filler tiles are shifted by -200 to 199 on x and z.
                goalObject.position.x += GameData.random.nextInt(400) - 200.0f;
                goalObject.position.z += GameData.random.nextInt(400) - 200.0f;
            }
        }
        
        return goalObject;
    }
   
    /**
     * Vehicles 1-5 set the player's model, texture, vehicle and motion. Any other value leaves
     * those unchanged but still applies the shared settings at the end.
     */
    private void applyVehicle(byte vehicle) {
        // Each vehicle sets its model, shadow texture and the offsets for the two wing trails and
        // the exhaust dust.
        switch(vehicle) {
	    case 1:	
                    playerObject.vehicle = 1; 
                    playerObject.modelId = 0; 
                    playerObject.textureId = 3;
                    playerObject.trailOffset.set(140.0f, 1.0f, -140.0f); 
                    playerObject.exhaustOffset.set(1.0f, 1.0f, -150.0f);
	            break;
            case 2:	
                playerObject.vehicle = 2; 
                playerObject.modelId = 3; 
                playerObject.textureId = 4;
                playerObject.trailOffset.set(140.0f, 10.0f, -80.0f); 
                playerObject.exhaustOffset.set( 1.0f, 20.0f, -100.0f);
	        break;
            case 3:	
                playerObject.vehicle = 3;
                playerObject.modelId = 6;
                playerObject.textureId = 5;     
                playerObject.trailOffset.set(160.0f, 1.0f, -80.0f); 
		playerObject.exhaustOffset.set(1.0f, 1.0f, -20.0f);
	        break;
             case 4:	
                playerObject.vehicle = 4;
                playerObject.modelId =9; 
                playerObject.textureId = 6;
                playerObject.trailOffset.set(160.0f, 20.0f, 20.0f); 
                playerObject.exhaustOffset.set( 1.0f, 20.0f, -100.0f);	
	        break;
             case 5:	
                playerObject.vehicle = 5;
                playerObject.modelId = 12; 
                playerObject.textureId = 7;
                playerObject.trailOffset.set(80.0f, 10.0f, 50.0f);
		playerObject.exhaustOffset.set(1.0f, 40.0f, -100.0f);	
	        break;
            }
        // Every call sets flightState 2, the flying state that updateGame moves and
        // handlePlayerInput fires in.
        playerObject.flightState = 2; 
        playerObject.castsShadow = true; 
        playerObject.shadowTurns = true;    
        // The shadow half sizes are 100 by 100 for every vehicle.
        playerObject.shadowSize.set(100, 0, 100);
    }


    /**
     * Runs four checks after movement: the player against actors, drones against each other near
     * the camera, player shots against actors, and enemy shots against the player.
     */
    private void updateCollisions() {
// check the player against all actors
        for (innerIndex = 0; innerIndex < actors.size(); innerIndex++) {
            startObject = (DisplayObject) actors.elementAt(innerIndex);
            // Collision test for spheres: centre distance minus both radius radii. For
            // example, a distance of 150 with radii 100 and 80 gives -30, which counts as a hit.
            // Exactly touching (0) does not.
            tileRow = (int) GameData.distance(playerObject.position, startObject.position);
            tileRow -= playerObject.radius;
            tileRow -= startObject.radius;
// is it a collision
            if (tileRow < 0) {
                // Ground objects 2 to 6, 8 and 9 explode on contact and cost 10 damage. Type 7
                // sets damage to the maximum, and type 30 is a checkpoint.
                switch (startObject.objectType) {
// collision check for objects to destroy
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        // first create the explosion object
                        upDir.set(startObject.position.x, startObject.position.y + 20.0f, startObject.position.z);
                        // Type 6 explodes 80 units higher than the others.
                        if (startObject.objectType == 6) {
                            upDir.y += 80.0f;
                        }
                        markerObject = new DisplayObject(upDir, (byte) 78);
                        effectObjects.addElement(markerObject);
                        selectedObject = new DisplayObject(startObject.position, (byte) 73);
                        decals.addElement(selectedObject);
                        markerObject = new DisplayObject(startObject.position, (byte) 66);
                        effectObjects.addElement(markerObject);
                        // remove the actor
                        actors.removeElementAt(innerIndex);
// instant hide of main object for this collateral collision
                        if (startObject.parent != null) {
                            startObject.parent.hidden = true;
                        }
// add damage to player
                        if (playerObject.damage < playerObject.maxDamage) {
                            playerObject.damage += 10;
                        }
                        // A message is shown only while the player is still under maximum damage.
                        if (playerObject.damage < playerObject.maxDamage) {
                            showMessage("Damage: " + playerObject.damage + "%", 3000L);
                        }
// start fleeing before it is too late
                        if ((playerObject.damage > (int) (playerObject.maxDamage * 0.8f)) && (findCheckpointShown == false) && (gameOver == false)) {
                            showWarning("Find Checkpoint!", 3000L);
                            findCheckpointShown = true;
                        }
// decrease the active enemy counter for these object types
                        if ((startObject.objectType == 3) ||
                                (startObject.objectType == 4) ||
                                (startObject.objectType == 5)) {
                            // liveTargets counts the live enemies of types 3 to 5. It must reach zero
                            // before checkStageComplete can report the area clear.
                            liveTargets--;
                        }
// mark map position of the destroyed object if it has one
                        if ((startObject.mapRow != -1) && (startObject.mapColumn != -1)) {
                            LevelMap.tiles[startObject.mapRow][startObject.mapColumn] = 73;
                        }
// check if destroyed all enemies
                        checkStageComplete();
                        break;
                    case 7:
                        // Touching type 7 sets damage to maxDamage. The next updateGame turns that
                        // into a crash.
                        playerObject.damage = playerObject.maxDamage;
                        break;
// collision test for bonus checkpoint
                    case 30:
                        // Collecting a checkpoint repairs all damage, adds 50% bonus power and
                        // shows both texts for 3 seconds.
                        messageVisible = true;
                        messageTime = 3000L;
                        message = "Repair + Bonus Power!";
                        infoVisible = true;
                        infoTime = 3000L;
                        infoText = "CHECKPOINT!";
                        // remove actor object
                        actors.removeElementAt(innerIndex);
                        findCheckpointShown = false;
                        checkpointOnMap = false;
// play checkpoint sound
                        soundClips[13].wake();
                        // reset player damage level
                        playerObject.damage = 0;
                        // add extra bonus power
                        bonusPower += 50;
// mark on map the check point
                        if ((playerRow > 0) && (playerRow < lastRow) &&
                                (playerColumn > 0) && (playerColumn < lastColumn)) {
                            LevelMap.tiles[playerRow][playerColumn] = 25;
                        }
// check if destroyed all enemies
                        checkStageComplete();
                        // Counted after the stage test, so the message above has already been
                        // chosen.
                        checkpointsTaken++;
                        break;
                    default:
                        break;
                }
            }
        }
// check the drones colliding with each other
        for (loopIndex = 0; loopIndex < actors.size(); loopIndex++) {
            goalObject = (DisplayObject) actors.elementAt(loopIndex);
            // only drones near the camera that are not exploding
            if (goalObject.objectType == 1 && GameData.distance(cameraPosF, goalObject.position) < 1500.0f
                    && goalObject.flightState != 6) {
                // Every other drone is tested, so one pair can be caught twice in a frame. The
                // flightState check skips drones already falling.
                for (innerIndex = 0; innerIndex < actors.size(); innerIndex++) {
                    startObject = (DisplayObject) actors.elementAt(innerIndex);
                    // do not check itself and exploding drones
                    if (startObject.objectType == 1 && startObject != goalObject && startObject.flightState != 6) {
                        // Both drones are tested with the same sphere gap as the player.
                        tileRow = (int) GameData.distance(goalObject.position, startObject.position);
                        tileRow -= goalObject.radius;
                        tileRow -= startObject.radius;
                        // is it a collision
                        if (tileRow < 0) {
                            markerObject = new DisplayObject(startObject.position, (byte) 78);
                            effectObjects.addElement(markerObject);
                            // mark the object as exploding
                            startObject.flightState = 6;
                            // add fire particle from explosion
                            if (GameData.random.nextInt(2) == 0) {
                                effectObjects.addElement(new DisplayObject(startObject.position, (byte) 62, startObject));
                                startObject.speed = 30.0f;
                            } else {
                                effectObjects.addElement(new DisplayObject(startObject.position, (byte) 60, startObject));
                                startObject.speed = 25.0f;
                            }
                        }
                    }
                }
            }
        }
// check the missile collision
        for (loopIndex = 0; loopIndex < playerShots.size(); loopIndex++) {
            goalObject = (DisplayObject) playerShots.elementAt(loopIndex);
            // Only shot types 50 and 51 are tested against actors.
            switch (goalObject.objectType) {
                case 50:
                case 51:
                    for (innerIndex = 0; innerIndex < actors.size(); innerIndex++) {
                        startObject = (DisplayObject) actors.elementAt(innerIndex);
                        // check for collision
                        tileRow = (int) GameData.distance(goalObject.position, startObject.position);
                        tileRow -= goalObject.radius;
                        tileRow -= startObject.radius;
                        if (tileRow < 0) {
                            // The inner switch repeats the outer type test, so every hit by a type
                            // 50 or 51 marks the shot for removal.
                            switch (goalObject.objectType) {
                                case 50:
                                case 51:
                                    // remove the missile afterwards
                                    removeShot = true;
// destroy or reduce hitPoints
                                    switch (startObject.objectType) {
                                        case 1:
                                            // Each missile hit takes
                                            // away shotDamage (30 at start), and the actor is
                                            // destroyed once hitPoints goes below zero.
                                            startObject.hitPoints -= shotDamage;
                                            effectObjects.addElement(new DisplayObject(goalObject.position, (byte) 74));
                                            // A drone already falling is not scored again.
                                            if ((startObject.hitPoints < 0) && (startObject.flightState != 6)) {
                                                if ((startObject.mapRow != -1) && (startObject.mapColumn != -1)) {
                                                    LevelMap.tiles[startObject.mapRow][startObject.mapColumn] = 25;
                                                }
                                                markerObject = new DisplayObject(startObject.position, (byte) 78);
                                                effectObjects.addElement(markerObject);
                                                startObject.flightState = 6;
                                                // add fire particle from explosion
                                                if (GameData.random.nextInt(2) == 0) {
                                                    effectObjects.addElement(new DisplayObject(startObject.position, (byte) 62, startObject));
                                                    startObject.speed = 30.0f;
                                                } else {
                                                    effectObjects.addElement(new DisplayObject(startObject.position, (byte) 60, startObject));
                                                    startObject.speed = 25.0f;
                                                }
                                                // 10 points per drone.
                                                score += 10;
                                                messageVisible = true;
                                                messageTime = 3000L;
                                                message = "Score: " + score;
                                            }
                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            // Ground objects and type 7 take shotDamage per hit,
                                            // with a spark at the shot.
                                            startObject.hitPoints -= shotDamage;
                                            effectObjects.addElement(new DisplayObject(goalObject.position, (byte) 74));
                                            // headquarters
                                            if (startObject.objectType == 7) {
                                                // Each hit on type 7 shows this prompt.
                                                showMessage("Destroy the Headquarters!", 3000L);
                                                if (startObject.hitPoints < 0) {
                                                    // The H.Q. can only be brought down from within 4096
                                                    // of the camera point. Farther away, its hitPoints are
                                                    // pinned at 30 and then given the missile's damage
                                                    // back, so it never drops below zero.
                                                    if (GameData.distance(cameraPosF, startObject.position) < 4096.0f) {
                                                        // Within range, a hit that would go below zero is
                                                        // set to 0 and then counts as destroyed below.
                                                        startObject.hitPoints = 0;
                                                    } else {
                                                        startObject.hitPoints = 30;
                                                    }
                                                }
                                                // display headquarters status
                                                if (GameData.distance(cameraPosF, startObject.position) < 4096.0f) {
                                                    // The percentage assumes a full H.Q. hitPoints of 3000.
                                                    // For example, 1500 left shows 50%.
                                                    showWarning("H.Q. Status: " + (int) (startObject.hitPoints / 3000.0f * 100.0f) + "%", 1500L);
                                                } else {
                                                    showWarning("H.Q. is too far away!", 1500L);
                                                    startObject.hitPoints += shotDamage;
                                                }
                                                // A hit that leaves exactly 0 counts as destroyed: 0
                                                // becomes -1, which the check below treats as below
                                                // zero.
                                                if (startObject.hitPoints == 0) {
                                                    startObject.hitPoints = -1;
                                                }
                                                // Each hit on type 7 also throws debris.
                                                effectObjects.addElement(new DisplayObject(goalObject.position, (byte) 45));
                                            }
                                            // Any destroyed ground object or type 7 leaves an
                                            // explosion, a scorch decal and smoke.
                                            if (startObject.hitPoints < 0) {
                                                markerObject = new DisplayObject(startObject.position, (byte) 78);
                                                effectObjects.addElement(markerObject);
                                                // add big explosions for the headquarters destruction
                                                if (startObject.objectType == 7) {
                                                    // Five more delayed explosions go around the
                                                    // headquarters.
                                                    upDir.set(startObject.position.x, startObject.position.y + 100.0f, startObject.position.z - 100.0f);
                                                    markerObject = new DisplayObject(upDir, (byte) 78);
                                                    // Each of the five extra H.Q. explosions gets a
                                                    // different countdown, from -10 down to -50.
                                                    markerObject.countdown = -10;
                                                    effectObjects.addElement(markerObject);
                                                    upDir.set(startObject.position.x + 100.0f, startObject.position.y - 100.0f, startObject.position.z);
                                                    markerObject = new DisplayObject(upDir, (byte) 78);
                                                    markerObject.countdown = -20;
                                                    effectObjects.addElement(markerObject);
                                                    upDir.set(startObject.position.x, startObject.position.y, startObject.position.z + 100.0f);
                                                    markerObject = new DisplayObject(upDir, (byte) 78);
                                                    markerObject.countdown = -30;
                                                    effectObjects.addElement(markerObject);
                                                    upDir.set(startObject.position.x + 100.0f, startObject.position.y + 100.0f, startObject.position.z);
                                                    markerObject = new DisplayObject(upDir, (byte) 78);
                                                    markerObject.countdown = -40;
                                                    effectObjects.addElement(markerObject);
                                                    upDir.set(startObject.position.x, startObject.position.y - 100.0f, startObject.position.z + 100.0f);
                                                    markerObject = new DisplayObject(upDir, (byte) 78);
                                                    markerObject.countdown = -50;
                                                    effectObjects.addElement(markerObject);
                                                }
                                                // The scorch decal marks the kill spot.
                                                selectedObject = new DisplayObject(startObject.position, (byte) 73);
                                                decals.addElement(selectedObject);
                                                markerObject = new DisplayObject(startObject.position, (byte) 66);
                                                effectObjects.addElement(markerObject);
                                                // remove the actor
                                                actors.removeElementAt(innerIndex);
                                                // instant hide of main object for this collateral collision
                                                if (goalObject.parent != null) {
                                                    goalObject.parent.hidden = true;
                                                }
                                                // The headquarters is worth 1000 and anything else
                                                // 10.
                                                if (startObject.objectType == 7) {
                                                    score += 1000;
                                                    showWarning("H.Q. Destroyed!", 8000L);
                                                } else {
                                                    score += 10;
                                                    showMessage("Score: " + score, 3000L);
                                                }
                                                // decrease the active enemy counter for these object types
                                                if ((startObject.objectType == 3) ||
                                                        (startObject.objectType == 4) ||
                                                        (startObject.objectType == 5)) {
                                                    liveTargets--;
                                                }
                                                // mark map position of the destroyed object if it has one
                                                if ((startObject.mapRow != -1) && (startObject.mapColumn != -1)) {
                                                    LevelMap.tiles[startObject.mapRow][startObject.mapColumn] = 73;
                                                }
                                                // check if destroyed all enemies
                                                checkStageComplete();
                                            }
                                            break;
                                        case 30:
                                            // Shots at the checkpoint only spark. It cannot be
                                            // destroyed.
                                            effectObjects.addElement(new DisplayObject(goalObject.position, (byte) 74));
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // A shot is removed once, after all its checks, so one shot can damage several actors
            // in the same frame.
            if (removeShot == true) {
                // remove this missile from array
                if (loopIndex < playerShots.size()) {
                    playerShots.removeElementAt(loopIndex);
                }
                removeShot = false;
            }
        }
// check the debris collision against the player
        for (loopIndex = 0; loopIndex < enemyShots.size(); loopIndex++) {
            // Enemy shots are tested only against the player.
            goalObject = (DisplayObject) enemyShots.elementAt(loopIndex);
            // The same sphere gap test as the other checks.
            tileRow = (int) GameData.distance(goalObject.position, playerObject.position);
            tileRow -= goalObject.radius;
            tileRow -= playerObject.radius;
            // is it a collision
            if (tileRow < 0) {
                // delete object from list
                removeShot = true;
                // The spark lands at a random side offset of -100 to 99 along playerObject.right. It is
                // then moved per player model so it appears on the hull.
                sideDir = GameData.add(playerObject.position, GameData.scale(playerObject.right, GameData.random.nextInt(200) - 100));
                // offset depending on the player model
                if (playerObject.modelId == 0) {
                    // Model 0 moves the spark 5 up and 100 back.
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.up, 5.0f));
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.forward, -100.0f));
                }
                if (playerObject.modelId == 3) {
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.up, 20.0f));
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.forward, -50.0f));
                }
                if (playerObject.modelId == 9) {
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.up, 20.0f));
                }
                if (playerObject.modelId == 12) {
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.up, 20.0f));
                    sideDir = GameData.add(sideDir, GameData.scale(playerObject.forward, 50.0f));
                }
                // The spark is a type 61 fire sprite.
                selectedObject = new DisplayObject(sideDir, (byte) 61);
                // lifetime 1 makes the spark a short visual, and castsShadow false keeps it from
                // spawning a type 59 when it expires.
                selectedObject.lifetime = 1;
                selectedObject.castsShadow = false;
                effectObjects.addElement(selectedObject);
                // instant hide of main object for this collateral collision
                if (goalObject.parent != null) {
                    goalObject.parent.hidden = true;
                }
                // increase player damage level
                if (playerObject.damage < playerObject.maxDamage) {
                    // Each enemy shot adds 1 damage, against 10 for ramming a ground object.
                    playerObject.damage++;
                }
                // start fleeing before it is too late
                if ((playerObject.damage > (int) (playerObject.maxDamage * 0.8f)) && (findCheckpointShown == false) && (gameOver == false)) {
                    showWarning("Find Checkpoint!", 3000L);
                    findCheckpointShown = true;
                }
// play appropriate sound
                if ((impactSoundGate == 0L) && (explosionSoundGate == 0L)) {
                    // A hit plays clip 3, 4 or 5 and holds the impact gate for 1000 to 1999 ms and
                    // the near-miss gate for 3500 to 4499 ms.
                    currentSound = (byte) (3 + GameData.random.nextInt(3));
                    soundClips[currentSound].wake();
                    impactSoundGate = 1000L + GameData.random.nextInt(1000);
                    nearMissSoundGate = 3500L + GameData.random.nextInt(1000);
                }
            } else if ((tileRow > 0) && (tileRow < 300)) {
                // debris near the player
                if (!GameData.fireHeld && (nearMissSoundGate == 0L) && (explosionSoundGate == 0L)) {
                    // Shots passing within 300 of the player play clip 6, 7 or 8, but not while
                    // the player is firing.
                    currentSound = (byte) (6 + GameData.random.nextInt(3));
                    soundClips[currentSound].wake();
                    impactSoundGate = 1000L + GameData.random.nextInt(1000);
                    nearMissSoundGate = 3500L + GameData.random.nextInt(1000);
                }
            }
            if (removeShot == true) {
                // remove this debris from array
                enemyShots.removeElementAt(loopIndex);
                // Reset so the next shot starts unmarked.
                removeShot = false;
            }
        }
    }

    /**
     * Sets workTilesLeft to 1 and returns on the first work tile found in the first five columns
     * of any row. Only a full scan with none found can lead to the clear message.
     */
    private void checkStageComplete() {
        workTilesLeft = 0;
        for (tileX = 0; tileX < LevelMap.tiles.length; tileX++) {
            for (tileY = 0; tileY < 5; tileY++) {
                // These types still mean enemies or a checkpoint to deal with. Kills overwrite
                // their cells with 25 or 73.
                switch (LevelMap.tiles[tileX][tileY]) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 30:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                        // work left to do in the level
                        workTilesLeft++;
                        // Returning early skips the clear test below.
                        return;
                    default:
                        break;
                }
            }
        }
        // Clearing needs all three: no work tiles, liveTargets at zero, and liveDrones at zero. Tiles
        // marked 73 or 25 by the collision code no longer count.
        if ((workTilesLeft == 0) && (liveTargets == 0) && (liveDrones == 0)) {
            // The clear texts stay for 10 seconds.
            messageVisible = true;
            messageTime = 10000L;
            message = "The Inner Area is CLEAR!";
            infoVisible = true;
            infoTime = 10000L;
            infoText = "CONGRATULATIONS!";
// check and update high scores
            loadHighScores();
        }
    }

    // converts degrees to 4096-per-turn angle units
    private static int toAngleUnits(int degrees) {
        // 90 degrees gives 1024, a quarter turn.
        return (int) (degrees * 11.378F);
    }

    /**
     * Shows the one-second notice used for menu entries this build lacks.
     */
    private void showDemoNotice() {
        showNotice("Not available in DEMO", 1000L);
    }

    /**
     * Writes the 5 by 2 score table as 10 ints into record 1 of the store, replacing it if any
     * record exists. Failures are printed and ignored.
     */
    private void saveHighScores() {
        try {
// open or create record store
            RecordStore recordStore = RecordStore.openRecordStore("Exion_io_v1.00_HS", true);
// then create OutputStream and write in it the information
            ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
            // Rows are written in order, score then percentage.
            DataOutputStream dOutputStream = new DataOutputStream(bOutputStream);
            // loopIndex and innerIndex are the shared fields, so this must not run inside a loop
            // that uses them.
            for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                for (innerIndex = 0; innerIndex < 2; innerIndex++) {
                    dOutputStream.writeInt(GameData.scoreTable[loopIndex][innerIndex]);
                }
            }
// get the byte array of the information
            byte[] b = bOutputStream.toByteArray();
// overwrite the record if there is one
            if (recordStore.getNumRecords() > 0) {
                // Record ids start at 1, so the first record ever added is the one replaced here.
                recordStore.setRecord(1, b, 0, b.length);
            } else {
// write record
                recordStore.addRecord(b, 0, b.length);
            }
// close record store
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // The store stays unchanged if the write fails.
            e.printStackTrace();
        }
    }

    /**
     * Inserts score and checkpoint percentage into the 5-row table unless the same pair is already
     * there. Rows rank by score, then percentage, and the last row drops off. For scores 100, 50,
     * 40, 30, 20, a score of 45 goes in at index 2 and 20 drops.
     */
    private void insertHighScore() {
        // tileCol flags a duplicate entry.
        tileCol = 0;
// save completed checkpoints as percentage int
        tempInt = (int) ((float) checkpointsTaken / checkpointTotal * 100.0f);
// if there is already entry with same value do nothing else insert score
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
            // An identical pair makes the insert a no-op, so saving the same result again adds
            // nothing.
            if ((GameData.scoreTable[loopIndex][0] == score) &&
                    (GameData.scoreTable[loopIndex][1] == tempInt)) {
                tileCol = 1;
            }
        }
        // The first row that ranks below the new pair takes it.
        if (tileCol == 0) {
// try and insert the score
            for (loopIndex = 0; loopIndex < 5; loopIndex++) {
// if current score is bigger or same score and higher percentage
                if ((GameData.scoreTable[loopIndex][0] < score) ||
                        ((GameData.scoreTable[loopIndex][0] == score) && (GameData.scoreTable[loopIndex][1] < tempInt))) {
// move downwards
                    for (innerIndex = 4; innerIndex > loopIndex; innerIndex--) {
                        // Rows from the insert point down move one step toward the end, and the
                        // last is overwritten.
                        GameData.scoreTable[innerIndex][0] = GameData.scoreTable[innerIndex - 1][0];
                        GameData.scoreTable[innerIndex][1] = GameData.scoreTable[innerIndex - 1][1];
                    }
// put the new score to lower array index
                    GameData.scoreTable[loopIndex][0] = score;
                    // The percentage is stored next to its score.
                    GameData.scoreTable[loopIndex][1] = tempInt;
// force exit from loop as score is inserted
                    loopIndex = 5;
                }
            }
        }
    }

    /**
     * Checks for a saved record, reads the table only if one exists, then always inserts the
     * current score and saves. With no record, the table already in GameData is used as it is.
     */
    private void loadHighScores() {
        // hasRecords is only set when the store has at least one record.
        boolean hasRecords = false;
        try {
// open or create record store
            RecordStore recordStore = RecordStore.openRecordStore("Exion_io_v1.00_HS", true);
// no records found
            if (recordStore.getNumRecords() == 0) {
// close record store
                recordStore.closeRecordStore();
            } else {
                // The store from this first open is not closed here. The second open below reuses
                // the same name.
                hasRecords = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The read runs only when a record exists.
        if (hasRecords) {
            try {
// open or create record store
                RecordStore recordStore = RecordStore.openRecordStore("Exion_io_v1.00_HS", true);
// create input stream for the values
                ByteArrayInputStream bInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                // Ten ints are read back in the order saveHighScores wrote them.
                DataInputStream dInputStream = new DataInputStream(bInputStream);
// for all records and fields each
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                    for (innerIndex = 0; innerIndex < 2; innerIndex++) {
                        GameData.scoreTable[loopIndex][innerIndex] = dInputStream.readInt();
                    }
                }
// close record store
                recordStore.closeRecordStore();
            } catch (Exception e) {
                // A read failure shows a one-second hint at the bottom. The insert and save still
                // follow.
                hintVisible = true;
                hintTime = 1000L;
                hintText = "No Saved High Scores...";
                e.printStackTrace();
            }
        }
// check if current score is higher than any saved one
        insertHighScore();
// save high scores again
        saveHighScores();
    }

    /**
     * Fills the fixed labels. Slots 2, 3 and 7 start empty, and keyPressed fills them once a game
     * starts. Both menus are centred horizontally and anchored to the bottom.
     */
    private void initMenus() {
// main menu
        mainMenu.menuX = getWidth() / 2;
        // menuY is the screen height, so TextMenu draws from the bottom edge.
        mainMenu.menuY = getHeight();
        // Entry 0 of each menu holds its heading label.
        mainMenu.items[0] = GameData.mainMenuLabels[0];
        mainMenu.items[1] = GameData.newGameLabels[0];
        // Empty entries stay selectable, and keyPressed treats their indices as separate cases.
        mainMenu.items[2] = "!Empty!";
        mainMenu.items[3] = "!Empty!";
        mainMenu.items[4] = GameData.loadGameLabels[0];
        mainMenu.items[5] = GameData.highScoresLabels[0];
        mainMenu.items[6] = GameData.helpLabels[0];
        mainMenu.items[7] = "!Empty!";
        mainMenu.items[8] = GameData.exitLabels[0];
// quit prompt menu
        quitMenu.menuX = getWidth() / 2;
        // The quit menu uses the same anchor.
        quitMenu.menuY = getHeight();
        quitMenu.items[0] = GameData.quitPromptLabels[0];
        quitMenu.items[1] = GameData.yesLabels[0];
        quitMenu.items[2] = GameData.noLabels[0];
        // The quit prompt starts on entry 2, which returns to the main menu.
        quitMenu.selectedIndex = 2;
// default is main menu
        currentMenu = mainMenu;
    }

    /**
     * Sets the top text and its time, which paint counts down in phase 6.
     */
    private void showMessage(String text, long duration) {
        messageVisible = true;
        messageTime = duration;
        message = text;
    }

    /**
     * Sets the centre text and its time, which paint counts down in phase 6.
     */
    private void showWarning(String text, long duration) {
        infoVisible = true;
        infoTime = duration;
        infoText = text;
    }

    /**
     * Sets the bottom hint, which paint draws and times in every phase.
     */
    private void showNotice(String text, long duration) {
        hintVisible = true;
        hintTime = 1000L;
        hintText = text;
    }
}
