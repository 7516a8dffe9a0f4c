package zallanor.io;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Main gameplay Canvas and 3D rendering engine.
 * <p>
 * Responsibilities:
 * <ul>
 *   <li>Owns the Graphics3D instance and renders 3D primitives each frame.</li>
 *   <li>Manages game state (phase) and the player's input handling.</li>
 * </ul>
 *
 * @see Graphics3D
 */
public final class GameCanvas extends Canvas {
    private Graphics3D renderer;
    private byte phase = 2;
    private Light light;
    private Light fillLight;
    private long frameStart = 0L;
    private TextMenu debugPanel;
    private int cameraDistance = 2000;
    private int cameraX = -140;
    private int cameraX2 = -500;
    private int cameraHeight = 120;
    private int cameraHeight2 = -500;
    private int cameraIndex2 = 0;
    private int cameraOffsetY = -550;
    private int cameraOffsetY2 = -120;
    private int cameraAngle2 = 270;
    private int angleStep = 0;
    private Player audioPlayer = null;
    private VolumeControl volumeControl = null;
    private DisplayObject player;
    private int tick;
    private float boostFactor = 1.0F;
    private float maxHealth = 1.0F;
    private boolean paused = false;
    private boolean finished = false;
    private boolean soundOn = false;
    private boolean bouncing = false;
    private boolean autoHorizon = false;
    private boolean running = true;
    private boolean showHud = false;
    private boolean animate = true;
    private int burstCount = 0;
    private int burstTimer = 0;
    private int[] faceOrder = new int[12];
    private Vector3D cameraPos;
    private Vector3D cameraTarget;
    private float baseBank = 0.0F;
    private Vector3 anchorPoint;
    private Vector3 burstPoint;
    private DisplayObject cameraRigB;
    private DisplayObject cameraRigC;
    private Vector effects;
    private Vector obstacles;
    private FigureLayout figureLayout;
    private Effect3D effect;
    private Vector3D actorPos;
    private Vector3D actorAngles;
    private Vector3D actorScale;
    private static Texture[] textures2 = new Texture[GameData.textureFiles.length];
    private int helpStart;
    private int cooldown = 30;
    private int baseCooldown = 30;
    private int bonusPower = 0;
    private int fpsSampleRate = 120;
    private static SoundPlayer[] enemies = new SoundPlayer[GameData.soundFiles.length];
    private long hornCooldown = 0L;
    private int renderMode;
    private int[] doorA;
    private int[] doorColors;
    private int[] renderParams;
    private int[] renderColors;

    // Draws three background sprites drifting across at different speeds.
    private void renderBackground() {
        // Each sprite moves right at its own speed (1, 5 or 9 per frame) and, past 500, restarts
        // from a new random position. This one restarts at -500 with height 120 to 149.
        cameraX2++;
        if (cameraX2 > 500) {
            cameraX2 = -500;
            cameraHeight = 120 + GameData.random.nextInt(30);
        }

        actorPos.set(cameraX2, cameraHeight, -800);
        actorAngles.set(0, 0, 0);
        figureLayout.setAffineTrans(worldAxisTransform(actorPos, actorAngles, actorScale, 0));

        // renderParams and doorA are shared by all three draws, so every entry is rewritten before
        // each call.
        this.renderParams[0] = 150;
        this.renderParams[1] = 4 * 6 + 1;
        this.renderParams[2] = 0;
        this.renderParams[3] = 0;
        this.renderParams[4] = 0;
        this.renderParams[5] = 63;
        this.renderParams[6] = 63;
        doorA[0] = 0;
        doorA[1] = 0;
        doorA[2] = 0;

        // Texture index 4*3+2 is 14, so textures2 must hold at least 15 entries.
        renderer.renderPrimitives(textures2[4*3+2], 0, 0, figureLayout, effect,
                renderMode, 1, doorA, doorColors, renderParams, renderColors);

        cameraHeight2 += 5;
        if (cameraHeight2 > 500) {
            // Restarts between -400 and -499, with cameraIndex2 0 to 29.
            cameraHeight2 = -400 - GameData.random.nextInt(100);
            cameraIndex2 = GameData.random.nextInt(30);
        }

        actorPos.set(cameraHeight2, cameraIndex2, -800);
        actorAngles.set(0, 0, 0);
        figureLayout.setAffineTrans(worldAxisTransform(actorPos, actorAngles, actorScale, 0));

        this.renderParams[0] = 230;
        this.renderParams[1] = 5 * 7;
        // 180 times 11.378 truncates to 2048, which is 180 degrees in units where 4096 is a full
        // turn.
        this.renderParams[2] = (int) (180 * 11.378F);
        this.renderParams[3] = 0;
        this.renderParams[4] = 0;
        this.renderParams[5] = 63;
        this.renderParams[6] = 63;
        doorA[0] = 0;
        doorA[1] = 0;
        doorA[2] = 0;

        renderer.renderPrimitives(textures2[4*3+2], 0, 0, figureLayout, effect,
                renderMode, 1, doorA, doorColors, renderParams, renderColors);

        cameraOffsetY += 9;
        if (cameraOffsetY > 500) {
            // Restarts between -400 and -499, with height -120 to -91.
            cameraOffsetY = -400 - GameData.random.nextInt(100);
            cameraOffsetY2 = -120 + GameData.random.nextInt(30);
        }

        actorPos.set(cameraOffsetY, cameraOffsetY2, -800);
        actorAngles.set(0, 0, 0);
        figureLayout.setAffineTrans(worldAxisTransform(actorPos, actorAngles, actorScale, 0));

        this.renderParams[0] = 350;
        this.renderParams[1] = 5 * 10;
        this.renderParams[2] = 0;
        this.renderParams[3] = 0;
        this.renderParams[4] = 0;
        this.renderParams[5] = 63;
        this.renderParams[6] = 63;
        doorA[0] = 0;
        doorA[1] = 0;
        doorA[2] = 0;

        renderer.renderPrimitives(textures2[4*3+2], 0, 0, figureLayout, effect,
                renderMode, 1, doorA, doorColors, renderParams, renderColors);
    }

    private void handlePlayerInput() {
        // In phase 6, input is ignored while hornCooldown is positive.
        if (phase == 6 && hornCooldown > 0) {
            return;
        }
        if (GameData.muted) {
            // fieldOfViewX is fieldOfViewY reduced by the ratio size/weight, floored at 10.
            player.fieldOfViewX = player.fieldOfViewY - (player.fieldOfViewY * (player.size / player.weight));
            if (player.fieldOfViewX < 10) {
                player.fieldOfViewX = 10;
            }
            // The step is 5*(1-maxHealth), which is zero when maxHealth is 1.0. offsetX is then
            // clamped to -fieldOfViewX, mirroring the bound below.
            player.offsetX -= 5 * (1.0f - maxHealth);
            if (player.offsetX < (-player.fieldOfViewX)) {
                player.offsetX = -player.fieldOfViewX;
            }
            finished = false;
        }
        if (GameData.hudVisible) {
            player.fieldOfViewX = player.fieldOfViewY - (player.fieldOfViewY * (player.size / player.weight));
            if (player.fieldOfViewX < 10) {
                player.fieldOfViewX = 10;
            }
            player.offsetX += 5 * (1.0f - maxHealth);
            if (player.offsetX > player.fieldOfViewX) {
                player.offsetX = player.fieldOfViewX;
            }
            finished = false;
            // Spawns two effects mirrored across the right axis, at -velocity.x and +velocity.x,
            // with the same up and forward offsets. cameraRigC is only a temporary and ends up
            // holding the second one.
            if (player.parent == null && player.maxSpeed >= player.maxLife) {

                burstPoint = GameData.add(player.position, GameData.scale(player.right, -player.velocity.x));
                burstPoint = GameData.add(burstPoint, GameData.scale(player.up, player.velocity.y));
                burstPoint = GameData.add(burstPoint, GameData.scale(player.forward, player.velocity.z));

                cameraRigC = new DisplayObject(burstPoint, (byte) 56, player, (byte) 0);
                cameraRigC.velocity.set(-player.velocity.x, player.velocity.y, player.velocity.z);
                cameraRigC.lifetime = 60;
                effects.addElement(cameraRigC);

                burstPoint = GameData.add(player.position, GameData.scale(player.right, player.velocity.x));
                burstPoint = GameData.add(burstPoint, GameData.scale(player.up, player.velocity.y));
                burstPoint = GameData.add(burstPoint, GameData.scale(player.forward, player.velocity.z));

                cameraRigC = new DisplayObject(burstPoint, (byte) 56, player);
                cameraRigC.velocity.set(player.velocity.x, player.velocity.y, player.velocity.z);
                cameraRigC.lifetime = 60;
                effects.addElement(cameraRigC);
            }
        }
        if (GameData.autoHorizon) {
            player.offsetY += 3 * (1.0f - boostFactor);
            // Wraps offsetY back by 360 once per call. The step is zero while boostFactor is 1.0.
            if (player.offsetY > 360.0f) {
                player.offsetY -= 360.0f;
            }
            // A positive angle first shrinks by a tenth and then steps 10 toward -maxDistance,
            // e.g. 100 becomes 80 in one call.
            if (player.angle > 0) {
                player.angle = (int) (player.angle * 0.9f);
            }
            if (player.angle > (-player.maxDistance)) {
                player.angle -= 10;
            }
            paused = false;
        }
        if (GameData.paused) {
            player.offsetY -= 3 * (1.0f - boostFactor);
            if (player.offsetY < -360.0f) {
                player.offsetY += 360.0f;
            }
            if (player.angle < 0) {
                player.angle = (int) (player.angle * 0.9f);
            }
            if (player.angle < player.maxDistance) {
                player.angle += 10;
            }
            paused = false;
        }
        if (GameData.fullscreen && player.baseSize < player.weight) {
            player.baseSize += 2;
        }
        if (GameData.debugMode && player.baseSize > player.friction) {
            player.baseSize -= 2;
        }
        // A new five-shot burst starts only after burstTimer has been reset to 0.
        if (GameData.showStats && animate && burstTimer == 0 && player.shapeType == 2) {
            burstCount = 5;
        }
        // The burst resets once the key is released after at least five shots.
        if (!GameData.showStats && burstTimer >= 5 && animate && player.shapeType == 2) {
            burstCount = 0;
            burstTimer = 0;
        }
        // A shot fires only for shapeType 2 in state 0. Setting state to 5 or 30 below holds back
        // the next shot until state is 0 again, so a five-shot burst spans several frames.
        if ((GameData.showStats || (burstCount > 0 && animate)) && player.shapeType == 2 && player.state == 0) {
            burstCount--;
            burstTimer++;

            if (player.mirrored) {
                burstPoint = GameData.add(player.position, GameData.scale(player.right, -50));
            } else {
                burstPoint = GameData.add(player.position, GameData.scale(player.right, 50));
            }

            if (player.behavior == 5) {
                if (player.mirrored) {
                    burstPoint = GameData.add(player.position, GameData.scale(player.right, -80));
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.forward, 60));
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.up, 10));
                } else {
                    burstPoint = GameData.add(player.position, GameData.scale(player.right, 80));
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.forward, 60));
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.up, 10));
                }
            }

            // The side alternates each shot. The toggle comes after the point is chosen, so a shot
            // with mirrored false uses +right.
            player.mirrored = !player.mirrored;

            player.state = 5;

            if (animate) {
                obstacles.addElement(new DisplayObject(burstPoint, player.forward, player.rotation, (byte) 50));
                // Any exception from start() is swallowed, so the shot and cooldown still go
                // ahead.
                try {
                    audioPlayer.start();
                } catch(Exception audioErr) {
                    // playback errors are ignored
                }

                // The cooldown is the base raised by bonusPower percent, e.g. 30 + 30*50/100 = 45.
                cooldown = baseCooldown + ((int) (baseCooldown * (bonusPower / 100.0f)));
            } else {
                player.state = 30;
                cameraRigB = new DisplayObject(burstPoint, player.forward, player.rotation, (byte) 50);
                cameraRigC = new DisplayObject(burstPoint, player.forward, player.rotation, (byte) 54);
                // The two objects point at each other through parent; one goes into obstacles and
                // the other into effects.
                cameraRigB.parent = cameraRigC;
                cameraRigC.parent = cameraRigB;
                obstacles.addElement(cameraRigB);
                effects.addElement(cameraRigC);
                
                enemies[2].wake();
                // This path starts from fpsSampleRate but scales baseCooldown, e.g. 120 +
                // 30*50/100 = 135.
                cooldown = fpsSampleRate + ((int) (baseCooldown * (bonusPower / 100.0f)));
            }
        }
    }

    private void updateInputState() {
        // Back returns to phase 2, clears the four flags handled above and consumes the key so it
        // acts once.
        if (GameData.backKey) {
            phase = 2;
            GameData.muted = false;
            GameData.hudVisible = false;
            GameData.autoHorizon = false;
            GameData.paused = false;
            GameData.backKey = false;
        }
        // Incrementing and then undoing keeps helpStart within 0 to helpLines.length-1, moving one
        // line per call. With an empty list it stays at 0.
        if ((GameData.hudVisible || GameData.paused) && ++helpStart >= GameData.helpLines.length) {
            helpStart--;
        }
        if ((GameData.muted || GameData.autoHorizon) && --helpStart < 0) {
            helpStart++;
        }
    }
}
