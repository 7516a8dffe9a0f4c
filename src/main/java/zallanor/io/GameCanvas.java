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
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas that loads all figures, textures, images and sounds on construction and keeps
 * the scene, camera, HUD and level state.
 */
public final class GameCanvas
extends Canvas {
    private Graphics3D g3d;
    private byte viewMode = 2;
    private Light mainLight;
    private Light ambientLight;
    private long lastTick = 0L;
    private TextMenu mainMenu;
    private TextMenu optionsMenu;
    private TextMenu messageMenu;
    private int cameraIndex = 0;
    private int cCameraX = 2000;
    private int camrt = -140;
    private int camPerDis = -500;
    private int cameraHeight = 120;
    private int camLookt = -500;
    private int cStartPointIndex = 0;
    private int cameraDistance = -550;
    private int cameraOffsetY = -120;
    private int cameraAngle = 270;
    private int cameraRoll = 0;
    private Player musicPlayer = null;
    private VolumeControl musicVolume = null;
    private Img playerObject;
    private byte cameraMode = 1;
    private byte gameMode = 1;
    private int frameCount;
    private float speedFactor = 1.0F;
    private float scaleFactor = 1.0F;
    private boolean isPaused = false;
    private boolean isGameOver = false;
    private boolean isLevelDone = false;
    private boolean isBoosting = false;
    private boolean isJumping = false;
    private boolean soundEnabled = true;
    private boolean isCrashed = false;
    private boolean isFinished = false;
    private String statusText = "Nothing...";
    private boolean firstFrame = true;
    private int lastKey = 0;
    private int keyRepeat = 0;
    private int pointerX = 0;
    private int pointerY = 0;
    private boolean pointerDown = false;
    private AffineTrans tempTrans = new AffineTrans();
    private int[] quadVertices = new int[12];
    private Vector3D cameraPos;
    private Vector3 cameraPosF;
    private Vector3D cameraLook;
    private Vector3 cameraLookF;
    private Vector3D cameraUp;
    private float rotX = 0.0F;
    private float rotY = 0.0F;
    private float rotZ = 0.0F;
    private Vector3D viewPos;
    private Vector3D viewLook;
    private Vector3D viewUp;
    private Vector3D tempVecA;
    private Vector3D tempVecB;
    private Vector3 positionF;
    private Vector3 velocityF;
    private Vector3 offsetF;
    private byte turnDirection = 0;
    private boolean turningLeft = false;
    private boolean turningRight = false;
    private float steerAngle = 0.0F;
    private boolean accelerating = false;
    private boolean braking = false;
    private float throttle = 1.0F;
    private Vector3 moveDir;
    private float speed = 0.0F;
    private float heading = 0.0F;
    private float pitch = 0.0F;
    private float roll = 0.0F;
    private float lift = 0.0F;
    private Vector3 forward;
    private int lap = 1;
    private float distance = 0.0F;
    private Vector3 sideDir;
    private Vector3 upDir;
    private Img selectedObject;
    private Img shadowObject;
    private Img markerObject;
    private Vector enemies;
    private Vector bullets;
    private Vector pickups;
    private Vector effects;
    private Vector obstacles;
    private Img goalObject;
    private Img startObject;
    private Img groundObject;
    private Vector gridObjects;
    private FigureLayout layout;
    private FigureLayout farLayout;
    private Effect3D opaqueEffect;
    private Effect3D transparentEffect;
    private Effect3D toonEffect;
    private Effect3D flatEffect;
    private Effect3D flatTransparentEffect;
    private Vector3D figurePos;
    private Vector3D shadowPos;
    private Vector3D lookDir;
    private Vector3 axisX;
    private Vector3 axisY;
    private Vector3 axisZ;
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
     */
    private static Figure[] figures = new Figure[ResourcePaths.modelPaths.length];
    private static Texture[] figureTextures = new Texture[ResourcePaths.modelPaths.length];
    private static Texture[] textures = new Texture[ResourcePaths.shadowTexturePaths.length];
    private static Image[] images = new Image[ResourcePaths.backgroundImagePaths.length];
    private static ActionTable[] actionTables = new ActionTable[ResourcePaths.modelPaths.length];
    private int actionFrame = 0;
    private int cStarMode = 2;
    private boolean resourcesLoaded = false;
    private int canvasWidth;
    private int canvasHeight;
    private int hudY;
    private int hudHeight;
    private int hudX;
    private int drawX;
    private int drawY;
    private int textWidth;
    private int textHeight;
    private int lineHeight;
    private boolean redraw = true;
    private int tempValue;
    private int loopIndex;
    private int innerIndex;
    private int tileX;
    private int tileY;
    private int tileCol;
    private int tileRow;
    private int tileValue;
    private float deltaX;
    private float deltaZ;
    private int gridX;
    private int gridZ;
    private int gridIndex;
    private boolean mapScrolling = false;
    private int mapOffset = 0;
    private byte tileType = 0;
    private int tileCount = 0;
    private byte nextTileType = 0;
    /**
     * One row per LevelMap row, 5 tiles wide, filled in loadResources.
     */
    private byte[][] mapTiles = new byte[LevelMap.tiles.length][5];
    private int rowOffset = 0;
    private boolean scrolling = true;
    private int centerColumn = 0;
    private int currentColumn = 0;
    private int lastColumn = 0;
    private int startPoint = 0;
    private int currentRow = 0;
    private int endPoint = 0;
    private byte rowState = 0;
    private boolean rowChanged = false;
    private int comboCount = 0;
    private int maxCombo = 4;
    private boolean bonusActive = false;
    private boolean penaltyActive = false;
    private int bonusTimer = 0;
    private int energy = 30;
    private int maxEnergy = 30;
    private int damage = 0;
    private int roadStep = 120;
    private static SoundClip[] soundClips = new SoundClip[ResourcePaths.soundPaths.length];
    private byte currentSound = 0;
    private long lastTime = System.currentTimeMillis();
    private long frameDelay = 200L;
    private long inputDelay = 200L;
    private long minDelay = 10L;
    private long aktTime = 0L;
    private long timeUp = 0L;
    private long startTime = 0L;
    private long elapsedTime = 0L;
    private boolean timerRunning = false;
    private boolean timerExpired = false;
    private long messageTime = 0L;
    private String message = "Nothing to do...";
    private boolean infoVisible = false;
    private long infoTime = 0L;
    private String infoText = "Nothing to do...";
    private boolean hintVisible = false;
    private long hintTime = 0L;
    private String hintText = "Nothing to do...";
    private int smallQuadCommand = 67110944;
    private int[] smallQuadVertices;
    private int[] smallQuadNormal;
    private int[] smallQuadTexCoords;
    private int[] smallQuadColor;
    private int shadowQuadCommand;
    private int[] shadowQuadVertices;
    private int[] shadowQuadNormal;
    private int[] shadowQuadTexCoords;
    private int[] shadowQuadColor;
    private int stripCommand;
    private int[] stripVertices;
    private int[] stripNormal;
    private int[] stripTexCoords;
    private int[][] stripColors;
    private int floorCommand;
    private int[] floorVertices;
    private int[] floorNormal;
    private int[] floorTexCoords;
    private int[] floorTexCoordsLarge;
    private int[] floorColor;
    private int spriteCommand;
    private int spriteCommandAlt;
    private int[] spritePos;
    private int[] spriteNormal;
    private int[] spriteParams;
    private int[] spriteColor;
    private int glowCommand;
    private int[] glowPos;
    private int[] glowNormal;
    private int[] glowParams;
    private int[] glowColor;
    private int lineCommand;
    private int[] linePoints;
    private int[] lineNormal;
    private int[] lineTexCoords;
    private int[] lineColor;
    private int[][] lineColors;
    private int lineCount;

    /**
     * Loads every resource group, copies the level map and builds the grid objects;
     * resourcesLoaded is true only once this returns.
     */
    private void loadResources() {
		// Stays false for the whole load so other code can tell the scene is not ready.
		resourcesLoaded = false;
		// Must run first: it creates gridObjects, which the grid loop below fills, and the lights,
		// effects and transforms used later.
		initScene();

		// Each resource group has its own try, so a failure leaves the rest of that group null but
		// later groups still load.
		try {
			// The same sound path is also loaded as a clip in the loop below.
			musicPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream(ResourcePaths.soundPaths[1]), "audio/amr");
			musicPlayer.realize();
			musicPlayer.prefetch();
			musicVolume = (VolumeControl) musicPlayer.getControl("VolumeControl");
			if (musicVolume != null) {
				musicVolume.setLevel(100);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		for (loopIndex = 0; loopIndex < soundClips.length; ++loopIndex) {
			soundClips[loopIndex] = new SoundClip(ResourcePaths.soundPaths[loopIndex], "audio/amr");
			SoundClip clip = soundClips[loopIndex];
			if (clip.volumeControl != null) {
				clip.volumeControl.setLevel(100);
			}
		}
		try {
			// Kept across iterations so a "PREVIOUS_TEXTURE" entry reuses the texture loaded for
			// the most recent earlier entry; if the first entry uses that marker, the texture is
			// still null.
			Texture texture = null;
			// Each model entry takes three slots: figure, texture, action table.
			for (loopIndex = 0; loopIndex < figures.length; loopIndex += 3) {
				figures[loopIndex] = new Figure(ResourcePaths.modelPaths[loopIndex]);
				// The markers are matched by reference, not with equals(), so the path table must
				// hold these same string literals.
				if (ResourcePaths.modelPaths[loopIndex + 1] == "NOTEXTURE") {
					figureTextures[loopIndex] = null;
				} else if (ResourcePaths.modelPaths[loopIndex + 1] == "PREVIOUS_TEXTURE") {
					figures[loopIndex].setTexture(texture);
				} else {
					texture = new Texture(ResourcePaths.modelPaths[loopIndex + 1], true);
					figures[loopIndex].setTexture(texture);
				}
				if (ResourcePaths.modelPaths[loopIndex + 2] == "NOACTIONTABLE") {
					actionTables[loopIndex] = null;
				} else {
					actionTables[loopIndex] = new ActionTable(ResourcePaths.modelPaths[loopIndex + 2]);
					figures[loopIndex].setPosture(actionTables[loopIndex], 0, 2);
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		try {
			for (loopIndex = 0; loopIndex < textures.length; ++loopIndex) {
				textures[loopIndex] = new Texture(ResourcePaths.shadowTexturePaths[loopIndex], true);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		try {
			for (loopIndex = 0; loopIndex < images.length; ++loopIndex) {
				images[loopIndex] = Image.createImage(ResourcePaths.backgroundImagePaths[loopIndex]);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Copies the level into a separate array so the game can change tiles without touching
		// LevelMap; every LevelMap row needs at least 5 entries.
		for (loopIndex = 0; loopIndex < LevelMap.tiles.length; ++loopIndex) {
			for (innerIndex = 0; innerIndex < 5; ++innerIndex) {
				mapTiles[loopIndex][innerIndex] = LevelMap.tiles[loopIndex][innerIndex];
			}
		}
		// Both markers start on the last row; LevelMap.tiles must not be empty.
		startPoint = LevelMap.tiles.length - 1;
		endPoint = LevelMap.tiles.length - 1;
		// For a 5-column row this gives centre column 2 and last column 4.
		centerColumn = (LevelMap.tiles[0].length - 1) / 2;
		lastColumn = LevelMap.tiles[0].length - 1;
		// Offsets -3..3 on both axes make 7 x 7 = 49 grid objects.
		for (innerIndex = -3; innerIndex < 4; ++innerIndex) {
			for (loopIndex = -3; loopIndex < 4; ++loopIndex) {
				gridObjects.addElement(createGridObject());
			}
		}
		resourcesLoaded = true;
	}

	/**
	 * Builds lights, camera vectors, layouts, effects, transforms and menus, then resets the
	 * level.
	 */
	private void initScene() {
		g3d = new Graphics3D();
		mainLight = new Light(new Vector3D(-146, 293, 439), 3500, 1600);
		// Zero direction and zero directional intensity, so effects using this light are lit only
		// by the ambient term.
		ambientLight = new Light(new Vector3D(0, 0, 0), 0, 4096);
		playerObject = new Img(new Vector3(0.0F, 500.0F, 0.0F), (byte) 0);
		setCameraMode(cameraMode);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// Box about 100 pixels wide centred on screen; a 240-pixel-wide canvas gives hudX = 70.
		hudX = getWidth() / 2 - 50;
		hudY = getHeight() / 2 - 50;
		hudHeight = getHeight() / 4;
		getHeight();
		getHeight();
		getHeight();
		cameraPos = new Vector3D(0, 0, 0);
		cameraPosF = new Vector3(0.0F, 0.0F, 0.0F);
		// 4096 is 1.0 in Micro3D fixed point, so this matches the float cameraLookF (0, 0, -1).
		cameraLook = new Vector3D(0, 0, -4096);
		cameraLookF = new Vector3(0.0F, 0.0F, -1.0F);
		cameraUp = new Vector3D(0, 4096, 0);
		viewPos = new Vector3D(0, 0, 0);
		viewLook = new Vector3D(0, 0, -4096);
		viewUp = new Vector3D(0, 4096, 0);
		tempVecA = new Vector3D(0, 0, 0);
		tempVecB = new Vector3D(0, 0, 0);
		positionF = new Vector3(0.0F, 0.0F, 0.0F);
		velocityF = new Vector3(0.0F, 0.0F, 0.0F);
		offsetF = new Vector3(0.0F, 0.0F, 0.0F);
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
		shadowObject = new Img();
		markerObject = new Img();
		enemies = new Vector();
		bullets = new Vector();
		pickups = new Vector();
		effects = new Vector();
		obstacles = new Vector();
		groundObject = new Img();
		gridObjects = new Vector();
		layout = new FigureLayout();
		layout.setPerspective(32, 4096, 512);
		layout.setCenter(getWidth() / 2, getHeight() / 2);
		// Same as layout except for the far value, 8192 instead of 4096.
		farLayout = new FigureLayout();
		farLayout.setPerspective(32, 8192, 512);
		farLayout.setCenter(getWidth() / 2, getHeight() / 2);
		opaqueEffect = new Effect3D();
		opaqueEffect.setShadingType(0);
		opaqueEffect.setLight(mainLight);
		opaqueEffect.setTransparency(false);
		transparentEffect = new Effect3D();
		transparentEffect.setShadingType(0);
		transparentEffect.setLight(mainLight);
		transparentEffect.setTransparency(true);
		// The only effect with shading type 1.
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
		figurePos = new Vector3D(0, 0, 0);
		shadowPos = new Vector3D(0, 0, 0);
		new Vector3D(4096, 4096, 4096);
		new Vector3D(4096, 0, 0);
		new Vector3D(0, 4096, 0);
		lookDir = new Vector3D(0, 0, -4096);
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
		mainMenu = new TextMenu();
		optionsMenu = new TextMenu();
		new TextMenu();
		new TextMenu();
		new TextMenu();
		messageMenu = new TextMenu();
		resetLevel();
	}

	/**
	 * Geometry arrays are set up before full-screen mode, and full-screen mode before loading, so
	 * sizes read in initScene can reflect the full-screen area.
	 */
	public GameCanvas() {
		super();
		// A 10 x 10 square in the XZ plane centred on the origin, with the normal straight up.
		smallQuadVertices = new int[]{-5, 0, 5, 5, 0, 5, 5, 0, -5, -5, 0, -5};
		smallQuadNormal = new int[]{0, 4096, 0};
		// Four vertices times (u, v) gives 8 entries, all zero.
		smallQuadTexCoords = new int[8];
		smallQuadColor = new int[]{16777215};
		shadowQuadCommand = 67110992;
		// Same width as the small quad but only from z = -5 to 0.
		shadowQuadVertices = new int[]{-5, 0, -5, 5, 0, -5, 5, 0, 0, -5, 0, 0};
		shadowQuadNormal = new int[]{0, 4096, 0};
		shadowQuadTexCoords = new int[8];
		shadowQuadColor = new int[]{1644825};
		stripCommand = 67110912;
		// 10 units wide and 200 long along Z.
		stripVertices = new int[]{-5, 0, 100, 5, 0, 100, 5, 0, -100, -5, 0, -100};
		stripNormal = new int[]{0, 4096, 0};
		stripTexCoords = new int[8];
		int[] orangeColor = new int[]{16752640};
		// Seven colours, each wrapped in a one-element array so a row can be passed directly as a
		// colour array.
		stripColors = new int[][]{{16777215}, {16711680}, {16711808}, {5308240}, {16777040}, {8440063}, {16752640}};
		int[] wallVertices = new int[]{-100, 0, 0, 100, 0, 0, 100, 150, 0, -100, 150, 0};
		int[] wallNormal = new int[]{0, 0, 4096};
		int[] wallTexCoords = new int[]{0, 63, 63, 63, 63, 0, 0, 0};
		// A 3 x 3 grid of quads covering -500..500 on X and Z, split at +-168; the nine quads run
		// row by row from z = -500, giving 9 x 4 x 3 = 108 values.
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
		// Matches the ground quads in the same order: the texture is cut into thirds at 0, 85, 170
		// and 255 on both axes.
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
		floorCommand = 67121264;
		floorVertices = new int[]{-100, 0, -100, 100, 0, -100, 100, 0, 100, -100, 0, 100};
		floorNormal = new int[]{0, 4096, 0};
		// Two UV sets for the same 200 x 200 floor quad, one spanning 0..31 and one 0..63.
		floorTexCoords = new int[]{0, 0, 31, 0, 31, 31, 0, 31};
		floorTexCoordsLarge = new int[]{0, 0, 63, 0, 63, 63, 0, 63};
		floorColor = new int[1];
		spriteCommand = 83890256;
		spriteCommandAlt = 83890288;
		spritePos = new int[3];
		spriteNormal = new int[]{4096};
		spriteParams = new int[]{200, 200, 0, 0, 0, 63, 63, 0};
		spriteColor = new int[1];
		glowCommand = 83890192;
		glowPos = new int[3];
		glowNormal = new int[]{4096};
		glowParams = new int[]{200, 200, 0, 0, 0, 63, 63, 0};
		glowColor = new int[1];
		lineCommand = 33556480;
		// A single segment from the origin to (0, 0, 128).
		linePoints = new int[]{0, 0, 0, 0, 0, 128};
		lineNormal = new int[1];
		lineTexCoords = new int[1];
		lineColor = new int[]{16777215};
		// Same seven colours as stripColors.
		lineColors = new int[][]{{16777215}, {16711680}, {16711808}, {5308240}, {16777040}, {8440063}, {16752640}};
		lineCount = 0;
		// Called before loadResources so getWidth and getHeight in initScene can report the
		// full-screen size.
		this.setFullScreenMode(true);
		loadResources();
	}
}
