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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws every screen of the game from one paint method, chosen by phase. The input and game steps
 * for phases 5 and 6 also run from paint, so the game advances only as often as a frame is
 * painted.
 */
public final class GameCanvas extends Canvas {

    private Graphics3D renderer;
    /**
     * Starts at 2, the menu phase.
     */
    private byte phase = 2;
    private Light light;
    private Light light2;
    /**
     * A positive value is shown as remaining seconds and exactly 0 triggers the end notices.
     * Negative values count down the delay before the return to the menu.
     */
    private long startTrial = 0L;
    private TextMenu currentMenu;
    private TextMenu textmenu2;
    private int selectedMenu = 0;
    private int posX = 2000;
    private int radius = -140;
    private int posZ = -500;
    private int posX2 = 0;
    private int posZ2 = -550;
    private int radius2 = 270;
    private int radius3 = 0;
    private DisplayObject player;
    private byte carCategory = 1;
    private byte chosenVehicle = 1;
    private int damageBarWidth;
    private float speedScale = 1.0F;
    private float powerScale = 1.0F;
    private boolean soundEnabled = false;
    private boolean vibrationEnabled = false;
    private boolean autoHorizon = false;
    private boolean running = true;
    private boolean hud = false;
    private boolean gameEnded = false;
    private String text = "Nothing...";
    private boolean primaryWeapon = true;
    private int maxSpeed = 0;
    private int collision = 0;
    private int oldCollision = 0;
    private boolean tmpBool = false;
    private AffineTrans affineTrans = new AffineTrans();
    private Vector3 camV;
    private Vector3D ship_v;
    private Vector3 camDir;
    private Vector3D ship_v2;
    private float pitch = 0.0F;
    private float viewPitch = 0.0F;
    private float basePitch = 0.0F;
    private Vector3D tmpVector;
    private Vector3D tmpVector2;
    private Vector3 ship_r;
    private Vector3 ship_r2;
    /**
     * Value 1 lets the camera direction drive the horizon pitch and the background heading.
     */
    private byte state = 0;
    private boolean mouse_dragging = false;
    private boolean pressedFire = false;
    private float fireBlend = 0.0F;
    private boolean startAnimation = false;
    private float accel = 1.0F;
    private float dotValue = 0.0F;
    private float sideDot = 0.0F;
    private float frontDot = 0.0F;
    /**
     * Scratch y offset reused by several screens; each screen sets it before use.
     */
    private int offsetY = 1;
    private Vector3 groundPoint;
    private Vector effects;
    private Vector bullets;
    private Vector obstacles;
    private Vector debris;
    private Vector actors;
    private DisplayObject tmp;
    private Vector tiles;
    private FigureLayout layout;
    private FigureLayout layout2;
    private Effect3D figureEffect;
    private Effect3D effect2;
    private Effect3D effect3;
    private Effect3D effect;
    private Vector3D vector2;
    private Vector3D vector1;
    private Vector3D vector3;
    private Vector3 noob;
    private Vector3 axisY;
    private Vector3 axisZ;
    /**
     * Static arrays sized from the GameData lists are shared by all instances and indexed by the
     * model, texture and image numbers used in paint.
     */
    private static Figure[] figures = new Figure[GameData.modelFiles.length];
    private static Texture[] textures2 = new Texture[GameData.textureFiles.length];
    private static Image[] images = new Image[GameData.imageFiles.length];
    /**
     * Entries may be null; paint checks before setting a posture.
     */
    private static ActionTable[] actionTables = new ActionTable[GameData.modelFiles.length];
    /**
     * Animation frame counter shared by the menu, selection and actor figures.
     */
    private int tick = 0;
    private int tickMax = 2;
    private boolean ok = false;
    private int screenWidth;
    private int screenHeight;
    private int hudTop;
    private int horizonBase;
    private int hudX;
    private int horizonY;
    private int angleY2;
    private int yawDeg;
    private int angleY;
    private int cockpitYaw;
    private boolean secondTime = true;
    private int backgroundAngle;
    /**
     * Loop counter shared by every loop in paint; the help loop ends early by assigning it.
     */
    private int index;
    private int charWidth;
    private int helpScroll;
    private int columnOffset;
    private int tileIndex;
    private int tileX;
    private int markerAngle;
    private int destroyCount = 0;
    private int gridX = 0;
    private int gridZ = 0;
    private int checkpointsReached = 0;
    private int checkpointCount = 4;
    private int score = 0;
    private int bonusPower = 0;
    /**
     * Time of the previous paint; every countdown measures elapsed time from it.
     */
    private long oldTime = System.currentTimeMillis();
    private long frameTime = 200L;
    /**
     * frameTimeSum and frameCount start at 200 and 10, seeding an average of 20 ms per frame.
     */
    private long frameTimeSum = 200L;
    private long frameCount = 10L;
    private long fireCooldown = 0L;
    private long reloadCooldown = 0L;
    private long hitCooldown = 0L;
    private long boostCooldown = 0L;
    private boolean hintShown = false;
    private boolean messageVisible = false;
    private long timeMessage = 0L;
    private String textMessage = "Nothing to do...";
    private boolean gameOverVisible = false;
    private long timeGameOver = 0L;
    private String textGameOver = "Nothing to do...";
    private boolean boolBox = false;
    private long timeBox = 0L;
    private String strBox = "Nothing to do...";
    private int beamFlags = 67110944;
    private int[] beamVertices;
    private int[] beamNormals;
    private int[] beamTexCoords;
    private int[] beamColors;
    private int lineFlags;
    private int[] lineVertices;
    private int[] lineNormals;
    private int[] lineTexCoords;
    private int[] lineColors;
    private int smokeFlags;
    private int[] smokeVertices;
    private int[] smokeNormals;
    private int[] smokeTexCoords;
    private int[][] smokeColors;
    private int quadFlags;
    private int[] quadVertices;
    private int[] quadNormals;
    private int[] quadTexCoords;
    private int[] bulletTexCoords;
    private int[] quadColors;
    private int spriteFlags;
    private int spriteFlagsAlt;
    private int[] spritePosition;
    private int[] spriteNormals;
    private int[] spriteParams;
    private int[] spriteColors;
    private int particleFlags;
    private int[] particlePosition;
    private int[] particleNormals;
    private int[] particleParams;
    private int[] particleColors;
    private int fireFlags;
    private int[] fireVertices;
    private int[] fireNormals;
    private int[] fireTexCoords;
    private int[] fireColors;
    private int[][] fireColorSets;
    private int hintIndex;

    /**
     * Draws the current phase, then overlays messages and the hint box, and steps every countdown
     * by the time since the previous paint.
     */
    public final void paint(Graphics g) {
        // Returning here also skips the oldTime refresh at the end. So the first frame painted
        // after ok turns true counts the whole wait as elapsed time in every countdown.
        if (!ok) {
            return;
        }

        // Phase 2 is the menu over a flying model, 3 vehicle selection, 4 high scores, 5 help and
        // 6 gameplay.
        if (phase == 2) {
            g.setClip(0, 0, screenWidth, screenHeight);
            horizonY = horizonBase;
            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            renderer.bind(g);

            // The model travels left from x 1000 at 15 units per frame. After passing -1000 it
            // restarts at 1000 with a new rotation in -120..-76.
            posX -= 15;
            if (posX < -1000) {
                posX = 1000;
                radius = -120 + GameData.random.nextInt(45);
            }
            // The rotation wraps from past 360 back to 0.
            radius++;
            if (radius > 360) {
                radius = 0;
            }
            // tick cycles 0..tickMax; with tickMax 2 that is 0, 1, 2, 0.
            if (++tick > tickMax) {
                tick = 0;
            }

            //Rendering object.
            vector2.set(posX, 0, -700);
            vector1.set(5, scaleValue(90), 0);
            layout.setAffineTrans(worldAxisTransform(vector2, vector1, vector3, scaleValue(radius)));
            if (actionTables[player.model] != null) {
                figures[player.model].setPosture(actionTables[player.model], 0, tick << 16);
            }
            renderer.renderFigure(figures[player.model], 0, 0, layout, effect2);

            renderBackground();
            renderer.flush();
            renderer.release(g);
            currentMenu.drawMenu(g);
        }

        if (phase == 3) {
            g.setClip(0, 0, screenWidth, screenHeight);
            horizonY = horizonBase;
            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            renderer.bind(g);

            radius2++;
            // Wraps to -360, so the spin runs over a 720-step range before repeating.
            if (radius2 > 360) {
                radius2 = -360;
            }
            if (++tick > tickMax) {
                tick = 0;
            }

            //Spinning preview of the selected vehicle.
            vector2.set(0, -100, -700);
            vector1.set(scaleValue(-15), scaleValue(radius2), 0);
            layout.setAffineTrans(worldAxisTransform(vector2, vector1, vector3, 0));
            if (actionTables[player.model] != null) {
                figures[player.model].setPosture(actionTables[player.model], 0, tick << 16);
            }
            renderer.renderFigure(figures[player.model], 0, 0, layout, effect2);

            renderBackground();
            renderer.flush();
            renderer.release(g);

            //Draw text (and data) on screen.
            text = "Select Vehicle";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // On 128-pixel-tall screens the title is raised by one font height.
            if (getHeight() == 128) {
                offsetY = g.getFont().getHeight();
            } else {
                offsetY = 0;
            }
            g.setColor(0x000000);
            // Two black copies one and two pixels lower give the yellow title its shadow.
            g.drawString(text, getWidth() / 2 + 1, 19 - offsetY, Graphics.TOP | Graphics.HCENTER);
            g.drawString(text, getWidth() / 2 + 1, 20 - offsetY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(text, getWidth() / 2, 18 - offsetY, Graphics.TOP | Graphics.HCENTER);

            //Спидометр.
            if (getHeight() == 128) {
                // 128-pixel-tall screens use asterisks and others the U+2022 bullet. Trailing
                // spaces keep every rating string the same length.
                switch (carCategory) {
                    case 1:
                        text = "Speed: **** ";
                        break;
                    case 2:
                        text = "Speed: *****";
                        break;
                    case 3:
                        text = "Speed: **** ";
                        break;
                    case 4:
                        text = "Speed: ***  ";
                        break;
                    case 5:
                        text = "Speed: ***  ";
                        break;
                    // A category outside 1..5 leaves text holding the previous string, "Select
                    // Vehicle", and draws that here.
                    default:
                        break;
                }
            } else {
                switch (carCategory) {
                    case 1:
                        text = "Speed: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 2:
                        text = "Speed: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    case 3:
                        text = "Speed: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 4:
                        text = "Speed: \u2022\u2022\u2022  ";
                        break;
                    case 5:
                        text = "Speed: \u2022\u2022\u2022  ";
                        break;
                    default:
                        break;
                }
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            // The three stat rows sit at three, four and five small-font heights from the top.
            g.drawString(text, getWidth() / 2 + 1, g.getFont().getHeight() * 3 + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffee8800);
            g.drawString(text, getWidth() / 2, g.getFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);

            //Огневая мощь.
            if (getHeight() == 128) {
                switch (carCategory) {
                    case 1:
                        text = "Power: *****";
                        break;
                    case 2:
                        text = "Power: **** ";
                        break;
                    case 3:
                        text = "Power: **** ";
                        break;
                    case 4:
                        text = "Power: ***  ";
                        break;
                    case 5:
                        text = "Power: *****";
                        break;
                    default:
                        break;
                }
            } else {
                switch (carCategory) {
                    case 1:
                        text = "Power: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    case 2:
                        text = "Power: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 3:
                        text = "Power: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 4:
                        text = "Power: \u2022\u2022\u2022  ";
                        break;
                    case 5:
                        text = "Power: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    default:
                        break;
                }
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(text, getWidth() / 2 + 1, (g.getFont().getHeight() << 2) + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffee8800);
            g.drawString(text, getWidth() / 2, g.getFont().getHeight() << 2, Graphics.TOP | Graphics.HCENTER);

            //Управляемость.
            if (getHeight() == 128) {
                switch (carCategory) {
                    case 1:
                        text = "Handling: **** ";
                        break;
                    case 2:
                        text = "Handling: ***  ";
                        break;
                    case 3:
                        text = "Handling: ***  ";
                        break;
                    case 4:
                        text = "Handling: *****";
                        break;
                    case 5:
                        text = "Handling: *****";
                        break;
                    default:
                        break;
                }
            } else {
                switch (carCategory) {
                    case 1:
                        text = "Handling: \u2022\u2022\u2022\u2022 ";
                        break;
                    case 2:
                        text = "Handling: \u2022\u2022\u2022  ";
                        break;
                    case 3:
                        text = "Handling: \u2022\u2022\u2022  ";
                        break;
                    case 4:
                        text = "Handling: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    case 5:
                        text = "Handling: \u2022\u2022\u2022\u2022\u2022";
                        break;
                    default:
                        break;
                }
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(text, getWidth() / 2 + 1, g.getFont().getHeight() * 5 + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffee8800);
            g.drawString(text, getWidth() / 2, g.getFont().getHeight() * 5, Graphics.TOP | Graphics.HCENTER);

            //Стрелки навигации - левая.
            text = "<<";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0x000000);
            g.drawString(text, 1, getHeight() / 2 + 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(text, 1, getHeight() / 2 + 2, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0xffee8800);
            g.drawString(text, 0, getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);

            //Стрелки навигации - правая.
            text = ">>";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0x000000);
            g.drawString(text, getWidth(), getHeight() / 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(text, getWidth(), getHeight() / 2 + 2, Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xffee8800);
            g.drawString(text, getWidth() - 1, getHeight() / 2, Graphics.BOTTOM | Graphics.RIGHT);

            //Название выбранного аппарата.
            switch (carCategory) {
                case 1:
                    text = "Delta";
                    break;
                case 2:
                    text = "Arrow";
                    break;
                case 3:
                    text = "Stealth";
                    break;
                case 4:
                    text = "Spitfire";
                    break;
                case 5:
                    text = "Helicopter";
                    break;
                default:
                    break;
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (getHeight() == 128) {
                // On 128-pixel-tall screens the name, and the status line below that reuses
                // offsetY, move down half a font height.
                offsetY = g.getFont().getHeight() / 2;
            } else {
                offsetY = 0;
            }
            g.setColor(0x000000);
            g.drawString(text, getWidth() / 2 + 1, getHeight() - g.getFont().getHeight() * 3 + 1 + offsetY, Graphics.TOP | Graphics.HCENTER);
            g.drawString(text, getWidth() / 2 + 1, getHeight() - g.getFont().getHeight() * 3 + 2 + offsetY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(text, getWidth() / 2, getHeight() - g.getFont().getHeight() * 3 + offsetY, Graphics.TOP | Graphics.HCENTER);

            //Открыто или нет.
            switch (carCategory) {
                case 1:
                    // Category 1 draws an empty string on this line.
                    text = "";
                    break;
                case 2:
                    text = "Unlocked";
                    break;
                case 3:
                    text = "Unlocked";
                    break;
                case 4:
                    text = "Unlocked";
                    break;
                case 5:
                    text = "Unlocked";
                    break;
                default:
                    break;
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0x000000);
            g.drawString(text, getWidth() / 2 + 1, getHeight() / 2 + 1 + offsetY, Graphics.TOP | Graphics.HCENTER);
            g.drawString(text, getWidth() / 2 + 1, getHeight() / 2 + 2 + offsetY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(text, getWidth() / 2, getHeight() / 2 + offsetY, Graphics.TOP | Graphics.HCENTER);

            //Нажатие на выбор.
            text = "Select";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(text, 1, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0xffee8800);
            g.drawString(text, 0, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);

            //Нажатие на назад.
            text = "Back";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(text, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xffee8800);
            g.drawString(text, getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (phase == 4) {
            g.setClip(0, 0, screenWidth, screenHeight);
            horizonY = horizonBase;
            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, screenWidth, screenHeight);

            renderer.bind(g);
            renderBackground();
            renderer.flush();
            renderer.release(g);

            //Draw text (and data) on screen.
            text = "High Scores";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (getHeight() == 128) {
                offsetY = g.getFont().getHeight();
            } else {
                offsetY = 0;
            }
            g.setColor(0x000000);
            g.drawString(text, getWidth() / 2 + 1, 19 - offsetY, Graphics.TOP | Graphics.HCENTER);
            g.drawString(text, getWidth() / 2 + 1, 20 - offsetY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(text, getWidth() / 2, 18 - offsetY, Graphics.TOP | Graphics.HCENTER);

            // The table starts three font heights above the vertical centre. Both this and
            // charWidth use the bold medium title font, not the small font used for the rows.
            offsetY = getHeight() / 2 - g.getFont().getHeight() * 3;
            charWidth = g.getFont().charWidth('9');
            // Screens wider than 128 pixels shift every column right by three character widths.
            if (getWidth() > 128) {
                columnOffset = charWidth * 3;
            } else {
                columnOffset = 0;
            }

            text = "Score";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            // The rank column is at one character width, score at three and checkpoint at nine,
            // all after columnOffset.
            g.drawString(text, columnOffset + charWidth + (charWidth << 1) + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffee8800);
            g.drawString(text, columnOffset + charWidth + (charWidth << 1), offsetY, Graphics.TOP | Graphics.LEFT);

            text = "Checkpoint";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(text, columnOffset + charWidth + (charWidth << 3) + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffee8800);
            g.drawString(text, columnOffset + charWidth + (charWidth << 3), offsetY, Graphics.TOP | Graphics.LEFT);

            offsetY += g.getFont().getHeight() + 2;
            // One row per hiScores entry; [0] is shown as the score and [1] as a percentage.
            for (index = 0; index < GameData.hiScores.length; index++) {
                text = String.valueOf(index + 1) + ".";
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(text, columnOffset + charWidth + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffee8800);
                g.drawString(text, columnOffset + charWidth, offsetY, Graphics.TOP | Graphics.LEFT);
                text = String.valueOf(GameData.hiScores[index][0]);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(text, columnOffset + charWidth + (charWidth << 1) + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffee8800);
                g.drawString(text, columnOffset + charWidth + (charWidth << 1), offsetY, Graphics.TOP | Graphics.LEFT);
                text = String.valueOf(GameData.hiScores[index][1]) + "%";
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(text, columnOffset + charWidth + (charWidth << 3) + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffee8800);
                g.drawString(text, columnOffset + charWidth + (charWidth << 3), offsetY, Graphics.TOP | Graphics.LEFT);
                offsetY += g.getFont().getHeight() + 2;
            }

            //Нажатие на назад.
            text = "Back";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(text, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xffffff00);
            g.drawString(text, getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (phase == 5) {
            updateInputState();

            g.setClip(0, 0, screenWidth, screenHeight);
            horizonY = horizonBase;
            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            renderer.bind(g);
            renderBackground();
            renderer.flush();
            renderer.release(g);

            //Draw text (and data) on screen.
            text = "Help";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (getHeight() == 128) {
                offsetY = g.getFont().getHeight();
            } else {
                offsetY = 0;
            }
            g.setColor(0x000000);
            g.drawString(text, getWidth() / 2 + 1, 19 - offsetY, Graphics.TOP | Graphics.HCENTER);
            g.drawString(text, getWidth() / 2 + 1, 20 - offsetY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff00);
            g.drawString(text, getWidth() / 2, 18 - offsetY, Graphics.TOP | Graphics.HCENTER);
            // Up to the loop, offsets use the medium title font. Inside the loop the small font
            // sets the line spacing.
            offsetY = g.getFont().getHeight() << 1;
            // The up arrow appears only when lines are scrolled off the top.
            if (helpScroll > 0) {
                //Mini Arrow Up
                g.drawRegion(images[2], 30, 79, 9, 6, Sprite.TRANS_NONE, getWidth() / 2, offsetY + g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
            offsetY += g.getFont().getHeight();
            for (index = helpScroll; index < GameData.helpText.length; index++) {
                text = GameData.helpText[index];
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(text, getWidth() / 2 + 1, offsetY + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffee8800);
                g.drawString(text, getWidth() / 2, offsetY, Graphics.TOP | Graphics.HCENTER);
                offsetY += g.getFont().getHeight();
                // Once the next line would start within four font heights of the bottom, the down
                // arrow is drawn. index is pushed to the end so the loop stops after this line.
                if (offsetY > getHeight() - (g.getFont().getHeight() << 2)) {
                    index = GameData.helpText.length;
                    //Mini Arrow Down
                    g.drawRegion(images[2], 20, 79, 9, 6, Sprite.TRANS_NONE, getWidth() / 2, offsetY + g.getFont().getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
                }
            }

            //Нажатие на назад.
            text = "Back";
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(text, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            g.setColor(0xffffff00);
            g.drawString(text, getWidth() - 1, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (phase == 6) {
            // Input and game state advance before anything is drawn, so the frame shows this
            // tick's positions.
            handlePlayerInput();
            updateGame();

            g.setClip(0, 0, screenWidth, screenHeight);

            //Horizon pitch, blended while the view is switching.
            pitch = basePitch;
            if (state == 1) {
                dotValue = GameData.dot(camDir, axisY);
                // A dot of 1 gives 90 degrees of pitch, and -1 gives -90.
                viewPitch = dotValue * 90.0F;
                pitch = viewPitch;
            }
            if (startAnimation) {
                // accel 1 yields basePitch, and accel 0 yields the view pitch.
                pitch = (1.0F - accel) * viewPitch + accel * basePitch;
            }
            if (pressedFire) {
                // This runs last, so it overrides startAnimation. fireBlend 1 yields the view
                // pitch.
                pitch = fireBlend * viewPitch + (1.0F - fireBlend) * basePitch;
            }

            // Pixels of horizon shift per degree depend on screen height. On a 160-pixel screen a
            // pitch of 10 moves the horizon 25 pixels; heights not listed use 5.0.
            switch (screenHeight) {
                case 128:
                    horizonY = horizonBase + (int) (pitch * 2.3F);
                    break;
                case 160:
                    horizonY = horizonBase + (int) (pitch * 2.5F);
                    break;
                case 220:
                    horizonY = horizonBase + (int) (pitch * 3.5F);
                    break;
                case 320:
                    horizonY = horizonBase + (int) (pitch * 4.8F);
                    break;
                default:
                    horizonY = horizonBase + (int) (pitch * 5.0F);
                    break;
            }
            // Keeps horizonY within 0..screenHeight before the sky and ground fills use it.
            if (horizonY < 0) {
                horizonY = 0;
            }
            if (horizonY > screenHeight) {
                horizonY = screenHeight;
            }

            g.setColor(0x5a, 0x94, 0xff);
            g.fillRect(0, 0, screenWidth, horizonY);
            g.setColor(81, 36, 26);
            g.fillRect(0, horizonY, screenWidth, screenHeight);

            //Heading used to scroll the background.
            yawDeg = (int) player.yaw;
            angleY2 = yawDeg;
            if (state == 1) {
                // secondTime records whether the stored angleY and the current yaw share a sign;
                // zero on either side counts as different.
                if (angleY < 0 && yawDeg < 0 || angleY > 0 && yawDeg > 0) {
                    secondTime = true;
                } else {
                    secondTime = false;
                }

                if (yawDeg > 0) {
                    frontDot = GameData.dot(camDir, axisZ);
                    // Maps frontDot 1, 0 and -1 to 0, 90 and 180. The sideDot tests below then
                    // move the result into 180..270 or 270..360.
                    cockpitYaw = (int) ((1.0F - frontDot) / 2.0F * 180.0F);
                    sideDot = GameData.dot(camDir, noob);
                    if (sideDot > 0.0F && frontDot < 0.0F) {
                        cockpitYaw = 180 + (int) (sideDot * 90.0F);
                    }
                    if (sideDot > 0.0F && frontDot > 0.0F) {
                        cockpitYaw = 270 + (int) (frontDot * 90.0F);
                    }
                }
                if (yawDeg < 0) {
                    frontDot = GameData.dot(camDir, axisZ);
                    // Mirror of the branch above for negative yaw. It gives 0 to -180, then
                    // -180..-270 and -270..-360 from the same dot tests.
                    cockpitYaw = -(int) ((1.0F - frontDot) / 2.0F * 180.0F);
                    sideDot = GameData.dot(camDir, noob);
                    if (sideDot < 0.0F && frontDot < 0.0F) {
                        cockpitYaw = -180 + (int) (sideDot * 90.0F);
                    }
                    if (sideDot < 0.0F && frontDot > 0.0F) {
                        cockpitYaw = -270 - (int) (frontDot * 90.0F);
                    }
                }
                angleY2 = cockpitYaw;
            }
            if (startAnimation) {
                // accel 1 gives the plain yaw and accel 0 the cockpit heading. angleY is synced to
                // the yaw while this runs.
                angleY2 = (int) (accel * yawDeg + (1.0F - accel) * cockpitYaw);
                angleY = yawDeg;
            }
            if (pressedFire) {
                // This is checked after startAnimation, so the fire blend wins when both are set.
                // fireBlend 1 gives the cockpit heading.
                angleY2 = (int) ((1.0F - fireBlend) * yawDeg + fireBlend * cockpitYaw);
            }

            backgroundAngle = angleY2;
            tileIndex = -6;
            tileX = 0;
            while (tileIndex <= 6) {
                // Tiles are spaced 256 pixels apart for indices -6 to 6 and shift 4 pixels per
                // degree. At angle 0, index 0 starts at width/2 - 128, centred on screen. At ±360
                // degrees the shift is ±1,440 pixels.
                tileX = getWidth() / 2 - (128 - 256 * tileIndex) + (int) (backgroundAngle * 4.0F);
                // Only tiles that may overlap the screen, with 256 pixels of slack on each side,
                // are drawn.
                if (tileX > -256 && tileX < screenWidth + 256) {
                    g.drawImage(images[0], tileX, horizonY - 64, 0);
                }
                tileIndex++;
            }

            markerAngle = angleY2;
            // Beyond ±270 the marker angle is folded back by a full turn, so -300 draws at 60 and
            // 300 at -60. The marker moves 4 pixels per degree, like the tiles.
            if (markerAngle < -270) {
                markerAngle += 360;
            }
            if (markerAngle > 270) {
                markerAngle -= 360;
            }
            g.drawImage(images[1], getWidth() / 2 - 5 + (int) ((float) markerAngle * 4.0), horizonY - 43, 0);

            renderer.bind(g);

            //Flat quads under tiles.
            for (index = 0; index < tiles.size(); index++) {
                tmp = (DisplayObject) tiles.elementAt(index);
                // Dead or disabled tiles get no quad.
                if (tmp.enabled && !tmp.dead && tmp.hasShadow) {
                    // Heights 1, 2, 3 and 10 for tile, actor, bullet and player quads keep the
                    // flat layers at distinct heights.
                    vector2.set((int) tmp.position.x, 1, (int) tmp.position.z);
                    if (tmp.rotated) {
                        vector1.set(0, scaleValue((int) tmp.rotation.y), 0);
                        layout.setAffineTrans(rotatedTransform(vector2, vector1));
                    } else {
                        layout.setAffineTrans(positionTransform(vector2));
                    }
                    // quadVertices is shared by every quad, and all twelve values are rewritten
                    // before each render.
                    quadVertices[0] = -tmp.shadowSize.x;
                    quadVertices[1] = 0;
                    quadVertices[2] = -tmp.shadowSize.z;
                    quadVertices[3] = tmp.shadowSize.x;
                    quadVertices[4] = 0;
                    quadVertices[5] = -tmp.shadowSize.z;
                    quadVertices[6] = tmp.shadowSize.x;
                    quadVertices[7] = 0;
                    quadVertices[8] = tmp.shadowSize.z;
                    quadVertices[9] = -tmp.shadowSize.x;
                    quadVertices[10] = 0;
                    quadVertices[11] = tmp.shadowSize.z;
                    renderer.renderPrimitives(textures2[17], 0, 0, layout, effect, quadFlags, 1, quadVertices, quadNormals, quadTexCoords, quadColors);
                }
            }
            //Flat quads under actors, textured by model.
            for (index = 0; index < actors.size(); index++) {
                tmp = (DisplayObject) actors.elementAt(index);
                if (tmp.enabled && tmp.hasShadow) {
                    vector2.set((int) tmp.position.x, 2, (int) tmp.position.z);
                    if (tmp.rotated) {
                        vector1.set(0, scaleValue((int) tmp.rotation.y), 0);
                        layout.setAffineTrans(rotatedTransform(vector2, vector1));
                    } else {
                        layout.setAffineTrans(positionTransform(vector2));
                    }
                    quadVertices[0] = -tmp.shadowSize.x;
                    quadVertices[1] = 0;
                    quadVertices[2] = -tmp.shadowSize.z;
                    quadVertices[3] = tmp.shadowSize.x;
                    quadVertices[4] = 0;
                    quadVertices[5] = -tmp.shadowSize.z;
                    quadVertices[6] = tmp.shadowSize.x;
                    quadVertices[7] = 0;
                    quadVertices[8] = tmp.shadowSize.z;
                    quadVertices[9] = -tmp.shadowSize.x;
                    quadVertices[10] = 0;
                    quadVertices[11] = tmp.shadowSize.z;
                    // Models 0, 3, 6, 9 and 12 map to textures 3 to 7. Any other model uses
                    // texture 17, as tiles do.
                    if (tmp.model == 0) {
                        renderer.renderPrimitives(textures2[3], 0, 0, layout, effect, quadFlags, 1, quadVertices, quadNormals, quadTexCoords, quadColors);
                    } else if (tmp.model == 3) {
                        renderer.renderPrimitives(textures2[4], 0, 0, layout, effect, quadFlags, 1, quadVertices, quadNormals, quadTexCoords, quadColors);
                    } else if (tmp.model == 6) {
                        renderer.renderPrimitives(textures2[5], 0, 0, layout, effect, quadFlags, 1, quadVertices, quadNormals, quadTexCoords, quadColors);
                    } else if (tmp.model == 9) {
                        renderer.renderPrimitives(textures2[6], 0, 0, layout, effect, quadFlags, 1, quadVertices, quadNormals, quadTexCoords, quadColors);
                    } else if (tmp.model == 12) {
                        renderer.renderPrimitives(textures2[7], 0, 0, layout, effect, quadFlags, 1, quadVertices, quadNormals, quadTexCoords, quadColors);
                    } else {
                        renderer.renderPrimitives(textures2[17], 0, 0, layout, effect, quadFlags, 1, quadVertices, quadNormals, quadTexCoords, quadColors);
                    }
                }
            }
            //render bullets
            for (index = 0; index < bullets.size(); index++) {
                tmp = (DisplayObject) bullets.elementAt(index);
                if (tmp.enabled) {
                    switch (tmp.type) {
                        case 73:
                            vector2.set((int) tmp.position.x, 3, (int) tmp.position.z);
                            vector1.set(0, scaleValue((int) tmp.rotation.y), 0);
                            layout.setAffineTrans(rotatedTransform(vector2, vector1));
                            // shadowSize is rewritten from size every frame, so bullet quads
                            // follow size changes.
                            tmp.shadowSize.set((int) tmp.size.x, 0, (int) tmp.size.z);
                            quadVertices[0] = -tmp.shadowSize.x;
                            quadVertices[1] = 0;
                            quadVertices[2] = -tmp.shadowSize.z;
                            quadVertices[3] = tmp.shadowSize.x;
                            quadVertices[4] = 0;
                            quadVertices[5] = -tmp.shadowSize.z;
                            quadVertices[6] = tmp.shadowSize.x;
                            quadVertices[7] = 0;
                            quadVertices[8] = tmp.shadowSize.z;
                            quadVertices[9] = -tmp.shadowSize.x;
                            quadVertices[10] = 0;
                            quadVertices[11] = tmp.shadowSize.z;
                            // Bullets keep the shared quad vertices but use their own texture
                            // coordinates.
                            renderer.renderPrimitives(textures2[11], 0, 0, layout, effect, quadFlags, 1, quadVertices, quadNormals, bulletTexCoords, quadColors);
                            break;
                        default:
                            break;
                    }
                }
            }
            //Player's ground quad, shrinking with altitude.
            vector2.set((int) player.position.x + GameData.random.nextInt(7), 10, (int) player.position.z + (GameData.random.nextInt(14) - 7));
            vector1.set(0, scaleValue((int) player.yaw), 0);
            layout.setAffineTrans(rotatedTransform(vector2, vector1));
            // The scale runs from 1.5 at height 0 down to 0.5 at maxAltitude. With shadowSize.x
            // 100 and the player at half of maxAltitude, the quad half-width is 100.
            player.shadowScaled.x = (int) (player.shadowSize.x * (1.5F - player.position.y / player.maxAltitude));
            player.shadowScaled.z = (int) (player.shadowSize.z * (1.5F - player.position.y / player.maxAltitude));
            quadVertices[0] = -player.shadowScaled.x;
            quadVertices[1] = 0;
            quadVertices[2] = -player.shadowScaled.z;
            quadVertices[3] = player.shadowScaled.x;
            quadVertices[4] = 0;
            quadVertices[5] = -player.shadowScaled.z;
            quadVertices[6] = player.shadowScaled.x;
            quadVertices[7] = 0;
            quadVertices[8] = player.shadowScaled.z;
            quadVertices[9] = -player.shadowScaled.x;
            quadVertices[10] = 0;
            quadVertices[11] = player.shadowScaled.z;
            renderer.renderPrimitives(textures2[player.texFrame], 0, 0, layout, effect, quadFlags, 1, quadVertices, quadNormals, quadTexCoords, quadColors);

            // Flushing here draws every ground quad before any object is queued, so the objects
            // below land on top of the quads.
            renderer.flush();
            //render objects
            for (index = 0; index < tiles.size(); index++) {
                tmp = (DisplayObject) tiles.elementAt(index);
                if (tmp.enabled && !tmp.dead) {
                    switch (tmp.type) {
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            vector2.set((int) tmp.position.x, 0, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            // Params 0 and 1 are width and height and 2 a rotation. 3 to 6 are the
                            // texture rectangle, as the texLeft..texBottom use in cases 69 and 70
                            // shows; here it is fixed at 0,0 to 63,63.
                            particleParams[0] = (int) tmp.size.x;
                            particleParams[1] = (int) tmp.size.y;
                            particleParams[2] = 0;
                            particleParams[3] = 0;
                            particleParams[4] = 0;
                            particleParams[5] = 63;
                            particleParams[6] = 63;

                            particlePosition[0] = 0;
                            // Raised by half its height so the sprite stands on the ground instead
                            // of being centred on it.
                            particlePosition[1] = (int) (tmp.size.y / 2.0F);
                            particlePosition[2] = 0;

                            renderer.renderPrimitives(textures2[tmp.texFrame], 0, 0, layout, effect3, particleFlags, 1, particlePosition, particleNormals, particleParams, particleColors);
                            break;
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 31:
                        case 32:
                        case 33:
                        case 35:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout.setAffineTrans(rotatedTransform(vector2, vector1));
                            renderer.renderFigure(figures[tmp.model], 0, 0, layout, figureEffect);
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
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            // Types 34 and 36 to 44 also apply their per-object scaleVector.
                            layout.setAffineTrans(scaledTransform(vector2, vector1, tmp.scaleVector));
                            renderer.renderFigure(figures[tmp.model], 0, 0, layout, figureEffect);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render obstacles
            for (index = 0; index < obstacles.size(); index++) {
                tmp = (DisplayObject) obstacles.elementAt(index);
                if (tmp.enabled) {
                    switch (tmp.type) {
                        case 50:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(vector2, vector1, vector3, tmp.scale));
                            // stage picks the colour set per object and must stay within
                            // smokeColors.
                            renderer.renderPrimitives(null, 0, 0, layout, effect3, smokeFlags, 1, smokeVertices, smokeNormals, smokeTexCoords, smokeColors[tmp.stage]);
                            break;
                        case 51:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(vector2, vector1, vector3, tmp.scale));
                            // stage must likewise stay within fireColorSets.
                            renderer.renderPrimitives(null, 0, 0, layout, effect, fireFlags, 1, fireVertices, fireNormals, fireTexCoords, fireColorSets[tmp.stage]);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render debris
            for (index = 0; index < debris.size(); index++) {
                tmp = (DisplayObject) debris.elementAt(index);
                if (tmp.enabled) {
                    switch (tmp.type) {
                        case 52:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(vector2, vector1, vector3, tmp.scale));
                            renderer.renderPrimitives(null, 0, 0, layout, effect3, smokeFlags, 1, smokeVertices, smokeNormals, smokeTexCoords, smokeColors[tmp.stage]);
                            break;
                        case 53:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(vector2, vector1, vector3, tmp.scale));
                            renderer.renderPrimitives(null, 0, 0, layout, effect, fireFlags, 1, fireVertices, fireNormals, fireTexCoords, fireColorSets[tmp.stage]);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render actors
            for (index = 0; index < actors.size(); index++) {
                tmp = (DisplayObject) actors.elementAt(index);
                if (tmp.enabled) {
                    switch (tmp.type) {
                        case 1:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout2.setAffineTrans(axisRotatedTransform(vector2, vector1, vector3, tmp.scale));
                            // Only models with an action table get a posture set; the others are
                            // rendered without one.
                            if (actionTables[tmp.model] != null) {
                                figures[tmp.model].setPosture(actionTables[tmp.model], 0, tick << 16);
                            }
                            renderer.renderFigure(figures[tmp.model], 0, 0, layout2, effect2);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout.setAffineTrans(rotatedTransform(vector2, vector1));
                            renderer.renderFigure(figures[tmp.model], 0, 0, layout, figureEffect);
                            break;
                        case 7:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout2.setAffineTrans(scaledTransform(vector2, vector1, tmp.scaleVector));
                            renderer.renderFigure(figures[tmp.model], 0, 0, layout2, figureEffect);
                            break;
                        case 30:
                            vector2.set((int) tmp.position.x, 0, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            particleParams[0] = (int) tmp.size.x;
                            particleParams[1] = (int) tmp.size.y;
                            particleParams[2] = 0;
                            particleParams[3] = 0;
                            particleParams[4] = 0;
                            particleParams[5] = 63;
                            particleParams[6] = 63;

                            particlePosition[0] = 0;
                            particlePosition[1] = (int) (tmp.size.y / 2.0F);
                            particlePosition[2] = 0;

                            renderer.renderPrimitives(textures2[tmp.texFrame], 0, 0, layout, effect3, particleFlags, 1, particlePosition, particleNormals, particleParams, particleColors);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render particles, decals, debris, etc.
            for (index = 0; index < effects.size(); index++) {
                tmp = (DisplayObject) effects.elementAt(index);
                if (tmp.enabled) {
                    switch (tmp.type) {
                        case 45:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout.setAffineTrans(scaledTransform(vector2, vector1, tmp.scaleVector));
                            renderer.renderFigure(figures[tmp.model], 0, 0, layout, figureEffect);
                            break;
                        case 54:
                            // Only these x and z slots are rewritten from size; the other
                            // beamVertices values keep whatever they already hold.
                            beamVertices[2] = (int) tmp.size.z;
                            beamVertices[5] = (int) tmp.size.z;
                            beamVertices[0] = -(int) tmp.size.x;
                            beamVertices[3] = (int) tmp.size.x;
                            beamVertices[6] = (int) tmp.size.x;
                            beamVertices[9] = -(int) tmp.size.x;
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            vector1.set(scaleValue((int) tmp.rotation.x), scaleValue((int) tmp.rotation.y), scaleValue((int) tmp.rotation.z));
                            layout.setAffineTrans(axisRotatedTransform(vector2, vector1, vector3, tmp.scale));
                            renderer.renderPrimitives(null, 0, 0, layout, effect, beamFlags, 1, beamVertices, beamNormals, beamTexCoords, beamColors);
                            break;
                        case 55:
                            // An absolute dot below 0.5 lays the streak along x; otherwise it runs
                            // along z.
                            dotValue = Math.abs(GameData.dot(tmp.direction, noob));
                            if (dotValue < 0.5F) {
                                lineVertices[0] = (int) tmp.position.x - (int) tmp.size.x;
                                lineVertices[1] = (int) tmp.position.y;
                                lineVertices[2] = (int) tmp.position.z;
                                lineVertices[3] = (int) tmp.position.x + (int) tmp.size.x;
                                lineVertices[4] = (int) tmp.position.y;
                                lineVertices[5] = (int) tmp.position.z;
                                lineVertices[6] = (int) tmp.size.x;
                                lineVertices[7] = 0;
                                lineVertices[8] = 0;
                                lineVertices[9] = -(int) tmp.size.x;
                                lineVertices[10] = 0;
                                lineVertices[11] = 0;
                            } else {
                                lineVertices[0] = (int) tmp.position.x;
                                lineVertices[1] = (int) tmp.position.y;
                                lineVertices[2] = (int) tmp.position.z - (int) tmp.size.x;
                                lineVertices[3] = (int) tmp.position.x;
                                lineVertices[4] = (int) tmp.position.y;
                                lineVertices[5] = (int) tmp.position.z + (int) tmp.size.x;
                                lineVertices[6] = 0;
                                lineVertices[7] = 0;
                                lineVertices[8] = (int) tmp.size.x;
                                lineVertices[9] = 0;
                                lineVertices[10] = 0;
                                lineVertices[11] = -(int) tmp.size.x;
                            }

                            // The streak is anchored at prevPosition rather than position.
                            vector2.set((int) tmp.prevPosition.x, (int) tmp.prevPosition.y, (int) tmp.prevPosition.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            renderer.renderPrimitives(null, 0, 0, layout, effect, lineFlags, 1, lineVertices, lineNormals, lineTexCoords, lineColors);
                            break;
                        case 57:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            // spriteParams and spritePosition are shared by every sprite case, so
                            // each case sets all seven params and three coordinates. Position
                            // comes from direction, and the layout supplies the translation.
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[12], 0, 0, layout, effect, spriteFlags, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 59:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[11], 0, 0, layout, effect, spriteFlags, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 61:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[10], 0, 0, layout, effect, spriteFlags, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 63:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            // Same as cases 59 and 65 except for spriteFlagsAlt.
                            renderer.renderPrimitives(textures2[11], 0, 0, layout, effect, spriteFlagsAlt, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 65:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[11], 0, 0, layout, effect, spriteFlags, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 67:
                            vector2.set((int) tmp.prevPosition.x, (int) tmp.prevPosition.y, (int) tmp.prevPosition.z);
                            layout.setAffineTrans(positionTransform(vector2));
                            // Only vertex slots 3 to 5 change here. The arrays are shared with the
                            // obstacle and debris fire, which draw with whatever these slots last
                            // held.
                            fireVertices[3] = (int) tmp.position.x;
                            fireVertices[4] = (int) tmp.position.y;
                            fireVertices[5] = (int) tmp.position.z;
                            renderer.renderPrimitives(null, 0, 0, layout, effect, fireFlags, 1, fireVertices, fireNormals, fireTexCoords, fireColors);
                            break;
                        case 69:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            // Beyond 1500 units from camV the sprite is drawn at double size.
                            // Cases 70, 72 and 75 use 2300, and case 74 uses 4000.
                            if (GameData.distance(camV, tmp.position) > 1500.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            // The texture rectangle comes from the object, unlike the fixed 0..63
                            // used by the other sprites.
                            spriteParams[3] = tmp.texLeft;
                            spriteParams[4] = tmp.texTop;
                            spriteParams[5] = tmp.texRight;
                            spriteParams[6] = tmp.texBottom;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[8], 0, 0, layout, effect, spriteFlags, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 70:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            if (GameData.distance(camV, tmp.position) > 2300.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            spriteParams[3] = tmp.texLeft;
                            spriteParams[4] = tmp.texTop;
                            spriteParams[5] = tmp.texRight;
                            spriteParams[6] = tmp.texBottom;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[9], 0, 0, layout, effect, spriteFlags, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 72:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            if (GameData.distance(camV, tmp.position) > 2300.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[13], 0, 0, layout, effect, spriteFlags, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 74:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            if (GameData.distance(camV, tmp.position) > 4000.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[15], 0, 0, layout, effect, spriteFlags, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 75:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            spriteParams[0] = (int) tmp.size.x;
                            spriteParams[1] = (int) tmp.size.y;
                            if (GameData.distance(camV, tmp.position) > 2300.0F) {
                                spriteParams[0] <<= 1;
                                spriteParams[1] <<= 1;
                            }
                            spriteParams[2] = scaleValue((int) tmp.rotation.z);
                            spriteParams[3] = 0;
                            spriteParams[4] = 0;
                            spriteParams[5] = 63;
                            spriteParams[6] = 63;

                            spritePosition[0] = (int) tmp.direction.x;
                            spritePosition[1] = (int) tmp.direction.y;
                            spritePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[15], 0, 0, layout, effect, spriteFlags, 1, spritePosition, spriteNormals, spriteParams, spriteColors);
                            break;
                        case 79:
                        case 80:
                            vector2.set((int) tmp.position.x, (int) tmp.position.y, (int) tmp.position.z);
                            layout.setAffineTrans(positionTransform(vector2));

                            particleParams[0] = (int) tmp.size.x;
                            particleParams[1] = (int) tmp.size.y;
                            // Close up the size halves, and halves again under 900. A 400-wide
                            // particle is 200 at 1200 units and 100 at 800.
                            if (GameData.distance(camV, tmp.position) < 1500.0F) {
                                particleParams[0] /= 2;
                                particleParams[1] /= 2;
                            }
                            if (GameData.distance(camV, tmp.position) < 900.0F) {
                                particleParams[0] /= 2;
                                particleParams[1] /= 2;
                            }
                            particleParams[2] = scaleValue((int) tmp.rotation.z);
                            particleParams[3] = 0;
                            particleParams[4] = 0;
                            particleParams[5] = 63;
                            particleParams[6] = 63;

                            particlePosition[0] = (int) tmp.direction.x;
                            particlePosition[1] = (int) tmp.direction.y;
                            particlePosition[2] = (int) tmp.direction.z;

                            renderer.renderPrimitives(textures2[16], 0, 0, layout, effect3, particleFlags, 1, particlePosition, particleNormals, particleParams, particleColors);
                            break;
                        default:
                            break;
                    }
                }
            }
            //render player
            vector2.set((int) player.position.x, (int) player.position.y, (int) player.position.z);
            vector1.set(scaleValue((int) player.pitch), scaleValue((int) player.yaw), scaleValue((int) player.roll));
            layout.setAffineTrans(axisRotatedTransform(vector2, vector1, vector3, player.scale));
            if (actionTables[player.model] != null) {
                // The frame argument carries tick in its upper 16 bits, so tick 0, 1 and 2 give 0,
                // 65536 and 131072. animState 5 pins the pose at 131072, the same frame as tick 2.
                figures[player.model].setPosture(actionTables[player.model], 0, player.animState == 5 ? 131072 : tick << 16);
            }
            renderer.renderFigure(figures[player.model], 0, 0, layout, effect2);
            // The crosshair figure gets its own flush after the player's, so it is drawn over the
            // player.
            renderer.flush();

            //Crosshair ahead of the player, kept above the ground in view mode 1.
            vector2.set((int) player.position.x + (int) (player.direction.x * 1200.0F), (int) player.position.y + (int) (player.direction.y * 1200.0F),
                    (int) player.position.z + (int) (player.direction.z * 1200.0F));
            // The crosshair sits 1200 units ahead along the player's direction and takes the
            // player's own rotation.
            vector1.set(scaleValue((int) player.pitch), scaleValue((int) player.yaw), scaleValue((int) player.roll));
            // In view mode 1, an aim point below height zero is pulled back along the line from
            // the player.
            if (state == 1 && vector2.y < 0) {
                groundPoint.set(vector2.x, vector2.y, vector2.z);
                // The fraction is where the segment from the player to the aim point crosses
                // height zero. A player at 300 aiming at -900 gives 300 / 1200 = 0.25.
                groundPoint = GameData.lerp(player.position, groundPoint, player.position.y / (player.position.y + Math.abs(vector2.y)));
                vector2.set((int) groundPoint.x, (int) groundPoint.y, (int) groundPoint.z);
            }
            layout.setAffineTrans(axisRotatedTransform(vector2, vector1, vector3, player.scale));
            renderer.renderFigure(figures[24], 0, 0, layout, effect3);
            renderer.flush();

            renderer.release(g);

            g.setClip(0, 0, screenWidth, screenHeight);

            // The gauges and icons are drawn only while running; the status lines below do not
            // depend on it.
            if (running) {
                //Left bar and its marker.
                g.drawRegion(images[2], 6, 0, 10, 100, Sprite.TRANS_NONE, 1, hudTop, Graphics.TOP | Graphics.LEFT);
                // The bar grows upward from the bottom of the 100-pixel gauge. hp 40 draws 40 rows
                // starting at hudTop + 60.
                g.drawRegion(images[2], 16, 0, 3, (int) player.hp, Sprite.TRANS_NONE, 1, hudTop - (int) player.hp + 100, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(images[2], 23, 0, 14, 8, Sprite.TRANS_NONE, 1, hudTop - (int) player.hpMarker + 97, Graphics.TOP | Graphics.LEFT);

                //Altitude bar.
                player.altitude = player.position.y;
                // The clamp writes back into player.altitude, so the stored value stays capped
                // too.
                if (player.altitude > player.maxAltitude) {
                    player.altitude = player.maxAltitude;
                }
                g.drawRegion(images[2], 0, 0, 9, 100, Sprite.TRANS_NONE, screenWidth - 10, hudTop, Graphics.TOP | Graphics.LEFT);
                // At half of maxAltitude the marker sits at hudTop + 47.
                g.drawRegion(images[2], 19, 0, 14, 8, Sprite.TRANS_NONE, screenWidth - 15, hudTop - (int) (100.0F * (player.altitude / player.maxAltitude)) + 97, Graphics.TOP | Graphics.LEFT);

                //Compass strip.
                tileX = (int) (50.0F * (player.yaw / 90.0F));
                // The strip moves 50 pixels per 90 degrees of yaw. Yaw 90 reads the 101-pixel
                // window from x 199, and yaw -90 reads it from x 299.
                g.drawRegion(images[3], 250 - tileX - 1, 0, 101, 15, Sprite.TRANS_NONE, hudX, 1, Graphics.TOP | Graphics.LEFT);

                //Damage bar.
                if (player.damage >= player.maxDamage) {
                    player.damage = player.maxDamage;
                }
                // After the clamp the width stays within 0..21. Damage 50 of 100 gives 10.5,
                // truncated to 10.
                damageBarWidth = (int) (21.0F * ((float) player.damage / player.maxDamage));
                // The unfilled part starts where the filled part ends, so the two regions always
                // total 21 pixels.
                g.drawRegion(images[2], 19 + damageBarWidth, 10, 21 - damageBarWidth, 11, Sprite.TRANS_NONE, hudX - 6 + damageBarWidth, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(images[2], 19, 20, damageBarWidth, 11, Sprite.TRANS_NONE, hudX - 6, screenHeight - 15, Graphics.TOP | Graphics.LEFT);

                //Weapon icons.
                if (primaryWeapon) {
                    g.drawRegion(images[2], 19, 30, 21, 11, Sprite.TRANS_NONE, hudX + 17, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(images[2], 19, 70, 21, 9, Sprite.TRANS_NONE, hudX + 17, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                }

                if (!primaryWeapon) {
                    g.drawRegion(images[2], 19, 40, 21, 11, Sprite.TRANS_NONE, hudX + 40, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(images[2], 19, 70, 21, 9, Sprite.TRANS_NONE, hudX + 40, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                }

                g.drawRegion(images[2], 19, 70, 21, 9, Sprite.TRANS_NONE, hudX + 63, screenHeight - 15, Graphics.TOP | Graphics.LEFT);

                // The fourth slot switches when either autoHorizon or soundEnabled is set.
                if (!autoHorizon && !soundEnabled) {
                    g.drawRegion(images[2], 19, 70, 21, 9, Sprite.TRANS_NONE, hudX + 86, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(images[2], 19, 60, 21, 11, Sprite.TRANS_NONE, hudX + 86, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Status screen
            if (hud || gameEnded) {
                // Show score
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                text = "Score: " + score;
                g.setColor(0x000000);
                g.drawString(text, getWidth() / 2 + 1, 19 + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(text, getWidth() / 2, 18 + g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);

                //Show checkpoints reached.
                text = "Checkpoints: " + (int) ((float) checkpointsReached / checkpointCount * 100.0F) + "%";
                g.setColor(0x000000);
                g.drawString(text, getWidth() / 2 + 1, 19 + (g.getFont().getHeight() << 1), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(text, getWidth() / 2, 18 + (g.getFont().getHeight() << 1), Graphics.TOP | Graphics.HCENTER);

                //Show bonus powerups.
                text = "Bonus Power: " + bonusPower + "%";
                g.setColor(0x000000);
                g.drawString(text, getWidth() / 2 + 1, 19 + g.getFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(text, getWidth() / 2, 18 + g.getFont().getHeight() * 3, Graphics.TOP | Graphics.HCENTER);

                //Show current damage.
                text = "Damage: " + (int) ((float) player.damage / player.maxDamage * 100.0F) + "%";
                g.setColor(0x000000);
                g.drawString(text, getWidth() / 2 + 1, 19 + (g.getFont().getHeight() << 2), Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(text, getWidth() / 2, 18 + (g.getFont().getHeight() << 2), Graphics.TOP | Graphics.HCENTER);

                //Show current position.
                text = "Position: " + (gridX < 0 ? "W:" : "E:") + Math.abs(gridX) + " " + (gridZ < 0 ? "N:" : "S:") + Math.abs(gridZ);
                g.setColor(0x000000);
                g.drawString(text, getWidth() / 2 + 1, 19 + g.getFont().getHeight() * 5, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(text, getWidth() / 2, 18 + g.getFont().getHeight() * 5, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Messages exist only in gameplay. Reaching paint in any other phase drops them at once.
        if (messageVisible) {
            if (phase == 6) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0x000000);
                g.drawString(textMessage, getWidth() / 2 + 1, 19, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(textMessage, getWidth() / 2, 18, Graphics.TOP | Graphics.HCENTER);
                // Counts down by this frame's elapsed time and hides the text once the time passes
                // below zero.
                timeMessage -= System.currentTimeMillis() - oldTime;
                if (timeMessage < 0L) {
                    messageVisible = false;
                }
            } else {
                messageVisible = false;
            }
        }

        if (gameOverVisible) {
            if (phase == 6) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0x000000);
                g.drawString(textGameOver, getWidth() / 2 + 1, getHeight() / 2 + 18 + 1, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffffff);
                g.drawString(textGameOver, getWidth() / 2, getHeight() / 2 + 18, Graphics.TOP | Graphics.HCENTER);
                timeGameOver -= System.currentTimeMillis() - oldTime;
                if (timeGameOver < 0L) {
                    gameOverVisible = false;
                }
            } else {
                gameOverVisible = false;
            }
        }

        // The box is not tied to a phase. It shows over any screen until its time runs out.
        if (boolBox) {
            if (getHeight() > 220) {
                offsetY = 4;
            } else {
                offsetY = 0;
            }
            g.setColor(0xffffffff);
            // The box is sized with the font that is current here, whatever earlier drawing left
            // set. The medium font is selected only afterwards.
            g.fillRoundRect(5, getHeight() - g.getFont().getHeight() - offsetY, getWidth() - 10, g.getFont().getHeight() << 1, 10, 10);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.setColor(0x000000);
            g.drawString(strBox, getWidth() / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            timeBox -= System.currentTimeMillis() - oldTime;
            if (timeBox < 0L) {
                boolBox = false;
            }
        }

        //One random control hint per game.
        if (!hintShown && phase == 6) {
            hintShown = true;
            // Picks one of three hints with equal chance; hintShown keeps it from repeating.
            hintIndex = GameData.random.nextInt(3);
            switch (hintIndex) {
                case 0:
                    showPopup("[*] = Change Weapon", 3000L);
                    break;
                case 1:
                    showPopup("[#] = Show Status", 3000L);
                    break;
                case 2:
                    showPopup("[0] = Change View", 3000L);
                    break;
                default:
                    break;
            }
        }

        // This runs in every phase, on each frame where gridZ is 0 and no message is visible.
        if (gridZ == 0 && !messageVisible) {
            win();
            if (destroyCount > 0) {
                // Screens narrower than 176 pixels get the shorter text.
                if (getWidth() < 176) {
                    showPopup("Destroy ALL Objects!", 1500L);
                } else {
                    showPopup("Destroy ALL Enemy Objects!", 1500L);
                }
            }
        }

        if (startTrial > 0L) {
            // Integer division drops the remainder, so 4,500 ms shows as 4.
            showPopup("Trial time: " + startTrial / 1000L, 1000L);
            if (startTrial < 0L) {
                startTrial = 0L;
            }
        }

        if (startTrial == 0L) {
            showPopup("Press [Menu] to Exit", 10000L);
            showWarning("TRIAL TIME IS UP!", 10000L);
            // Reaching exactly zero shows both end notices once. It then parks startTrial at
            // -2147483649, one below Integer.MIN_VALUE, so this branch cannot match again. The
            // countdown below starts from that known value in this same frame.
            startTrial = -2147483649L;
        }

        //After the trial ends, return to the menu once 10 seconds have passed.
        if (startTrial < 0L) {
            startTrial -= System.currentTimeMillis() - oldTime;
            // The limit sits 9,999 below the parked value, so the jump back to the menu comes
            // about ten seconds of summed frame time later. It happens only while phase is 6; in
            // any other phase the value just keeps falling.
            if (startTrial < -2147493648L && phase == 6) {
                phase = 2;
                messageVisible = false;
                gameOverVisible = false;
                GameData.muted = false;
                GameData.hudVisible = false;
            }
        }

        // Each cooldown counts down by the elapsed frame time and stops at zero instead of going
        // negative.
        if (fireCooldown > 0L) {
            fireCooldown -= System.currentTimeMillis() - oldTime;
            if (fireCooldown < 0L) {
                fireCooldown = 0L;
            }
        }

        if (reloadCooldown > 0L) {
            reloadCooldown -= System.currentTimeMillis() - oldTime;
            if (reloadCooldown < 0L) {
                reloadCooldown = 0L;
            }
        }

        if (hitCooldown > 0L) {
            hitCooldown -= System.currentTimeMillis() - oldTime;
            if (hitCooldown < 0L) {
                hitCooldown = 0L;
            }
        }

        if (boostCooldown > 0L) {
            boostCooldown -= System.currentTimeMillis() - oldTime;
            if (boostCooldown < 0L) {
                boostCooldown = 0L;
            }
        }

        //Frame time statistics.
        frameTime = System.currentTimeMillis() - oldTime;
        // Every 51 frames the sum is folded into its average and the count is reset to 1, so the
        // old average weighs as one sample. For example, a sum of 10,200 over 51 frames becomes
        // 200 with count 1.
        if (frameCount > 50L) {
            frameTimeSum /= frameCount;
            frameCount = 1L;
        }
        frameTimeSum += frameTime;
        frameCount += 1L;
        System.currentTimeMillis();
        // This must stay the last statement. Every countdown above subtracts currentTimeMillis() -
        // oldTime, so refreshing oldTime earlier would make them all see almost no elapsed time.
        oldTime = System.currentTimeMillis();
    }
}
