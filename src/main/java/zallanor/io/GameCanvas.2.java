package zallanor.io;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas that routes key presses by phase and builds view-model matrices for micro3d. The
 * transform methods share one set of scratch AffineTrans fields and are not reentrant.
 */
public final class GameCanvas extends Canvas {

    private Graphics3D renderer;
    /**
     * phase picks which block of keyPressed and keyReleased handles a key. It starts at 2, the
     * menu.
     */
    private byte phase = 2;
    private Light light;
    private Light fillLight;
    private long frameStart = 0L;
    private TextMenu currentMenu;
    private TextMenu gameMenu;
    private TextMenu debugPanel;
    private int cameraIndex = 0;
    private int cameraX2 = -500;
    private int cameraIndex2 = 0;
    private int cameraOffsetY = -550;
    private int cameraOffsetY2 = -120;
    private int cameraAngle2 = 270;
    private int angleStep = 0;
    private Player audioPlayer = null;
    private VolumeControl volumeControl = null;
    private DisplayObject player;
    /**
     * cameraMode and gameState hold values 1..5 for applyStage.
     */
    private byte cameraMode = 1;
    private byte gameState = 1;
    private int tick;
    private float boostFactor = 1.0f;
    private float maxHealth = 1.0f;
    private boolean paused = false;
    private boolean finished = false;
    private boolean autoHorizon = false;
    private boolean running = true;
    private boolean showHud = false;
    private boolean gameOver = false;
    private String statusText = "Nothing...";
    private boolean animate = true;
    private int burstCount = 0;
    private int burstTimer = 0;
    private int enemyCount = 0;
    private int combo = 0;
    private boolean dragging = false;
    private Vector3D cameraPos;
    private Vector3D cameraTarget;
    private Vector3D cameraUp;
    private float bankAngle = 0.0f;
    private float offsetY = 0.0f;
    private float baseBank = 0.0f;
    private Vector3D cameraPos2;
    private Vector3D cameraTarget2;
    private Vector3D savedUp;
    private byte anchorState = 0;
    private boolean cheatTriggered = false;
    private boolean fireLocked = false;
    private float drift = 0.0f;
    private boolean cheatStarted = false;
    private boolean animating = false;
    private float blendWeight = 1.0f;
    private Vector tiles;
    private AffineTrans rotXMatrix;
    private AffineTrans rotYMatrix;
    private AffineTrans rotZTransform;
    private AffineTrans lookAtTransform;
    private AffineTrans combinedMatrix;
    private AffineTrans scaleTransform;
    private AffineTrans axisRotTransform;
    private int entityIndex;
    private int charWidth;
    private int helpStart;
    private int combo2 = 0;
    private byte gridDeltaX = 0;
    private int gridOriginZ = 0;
    private byte gridDeltaZ = 0;
    /**
     * The size is taken from LevelMap.tiles when the canvas is created, so LevelMap must already
     * be loaded then.
     */
    private byte[][] savedGrid = new byte[LevelMap.tiles.length][5];
    private boolean initializing = true;
    private int baseCol = 0;
    private int col = 0;
    private int lastColumn = 0;
    private int baseRow = 0;
    private int columnCursor = 0;
    private int lastRow = 0;
    private byte mapFlag = 0;
    private boolean ready2 = false;
    private int checkpointsHit = 0;
    private boolean bonusFlag = false;
    private boolean checkpointFound = false;
    private int score = 0;
    private int cooldown = 30;
    private int baseCooldown = 30;
    private int bonusPower = 0;
    private int fpsSampleRate = 120;
    private long hornCooldown = 0L;
    private boolean keyHeld = false;
    private long messageTimer = 0L;
    private boolean gameEnded = false;
    private long gameOverTimer = 0L;
    private boolean bannerVisible = false;
    private long bannerTimer = 0L;

    protected final void keyPressed(int keyCode) {
        // The phase blocks are separate ifs, not else-ifs. A block that changes phase lets a later
        // block see the same key, which is why some branches clear keyCode.
        if (this.phase == 4) {
            // cameraIndex is only scratch for the key code in switches and is reset to 0
            // afterwards.
            this.cameraIndex = keyCode;
            switch (this.cameraIndex) {
                case -11:
                case -8:
                case -7:
                case -6:
                case -5:
                case 53:

                    this.cameraIndex = 0;
                    // Zeroing keyCode stops the phase-2 block further down from handling this same
                    // press, now that phase has just become 2.
                    keyCode = 0;
                    this.phase = 2;
                    break;
            }
        }

        // In phase 5, held directional keys set the same GameData flags as in play, and
        // keyReleased clears them.
        if (this.phase == 5) {
            if (keyCode == -1 || keyCode == 50) {
                GameData.muted = true;
            }

            if (keyCode == -2 || keyCode == 56) {
                GameData.hudVisible = true;
            }

            if (keyCode == -3 || keyCode == 52) {
                GameData.autoHorizon = true;
            }

            if (keyCode == -4 || keyCode == 54) {
                GameData.paused = true;
            }

            if (keyCode == -7) {
                GameData.showStats = true;
            }
        }

        if (this.phase == 3) {
            this.cameraIndex = keyCode;

            switch(this.cameraIndex) {
                case -11:
                case -8:
                case -7:
                    this.cameraIndex = 0;
                    keyCode = 0;
                    // Cancel restores the mode saved in gameState when the selector was entered
                    // and reapplies it.
                    this.cameraMode = this.gameState;
                    this.applyStage(this.cameraMode);
                    this.phase = 2;
                    break;
                case -6:
                case -5:
                case 53:

                    this.cameraIndex = 0;
                    keyCode = 0;
                    // reset the game state and rebuild the level
                    this.autoHorizon = false;
                    this.running = true;
                    this.showHud = false;
                    this.gameOver = false;
                    this.animate = true;
                    this.enemyCount = 0;
                    this.combo = 0;
                    this.dragging = false;
                    this.bankAngle = 0.0F;
                    this.offsetY = 0.0F;
                    this.baseBank = 0.0F;
                    this.anchorState = 0;
                    this.cheatTriggered = false;
                    this.fireLocked = false;
                    this.drift = 0.0F;
                    this.cheatStarted = false;
                    this.animating = false;
                    this.blendWeight = 1.0F;
                    this.combo2 = 0;
                    this.gridDeltaX = 0;
                    this.gridOriginZ = 0;
                    this.gridDeltaZ = 0;
                    this.baseCol = 0;
                    this.col = 0;
                    this.lastColumn = 0;
                    this.baseRow = 0;
                    this.columnCursor = 0;
                    this.lastRow = 0;
                    this.mapFlag = 0;
                    this.ready2 = false;
                    this.checkpointsHit = 0;
                    this.bonusFlag = false;
                    this.checkpointFound = false;
                    this.score = 0;
                    this.cooldown = 30;
                    this.baseCooldown = 30;
                    this.bonusPower = 0;
                    this.fpsSampleRate = 120;
                    this.keyHeld = false;
                    this.messageTimer = 0L;
                    this.gameEnded = false;
                    this.gameOverTimer = 0L;
                    this.bannerVisible = false;
                    this.bannerTimer = 0L;
                    this.initObjects();
                    this.frameStart = 60000L;

                    // This restores the tile grid from the copy held in savedGrid. Only the first
                    // 5 entries of each row are restored, and LevelMap.tiles must have the same
                    // row count as when savedGrid was allocated.
                    for(this.entityIndex = 0; this.entityIndex < LevelMap.tiles.length; ++this.entityIndex) {
                        for(this.charWidth = 0; this.charWidth < 5; ++this.charWidth) {
                            LevelMap.tiles[this.entityIndex][this.charWidth] = this.savedGrid[this.entityIndex][this.charWidth];
                        }
                    }

                    LevelMap.boundaryMax = 17900.0F;
                    LevelMap.boundaryMin = -17900.0F;
                    LevelMap.spawnRange = 9900.0F;
                    LevelMap.playAreaLimit = LevelMap.playAreaLimitFinal;
                    // The start position is the last row, in the middle column.
                    this.baseRow = LevelMap.tiles.length - 1;
                    this.lastRow = LevelMap.tiles.length - 1;
                    // This is the middle column. For example, rows 9 wide give (9 - 1) / 2 = 4.
                    this.baseCol = (LevelMap.tiles[0].length - 1) / 2;
                    this.lastColumn = LevelMap.tiles[0].length - 1;
                    this.initializing = true;

                    // 7 x 7 block of tiles around the start
                    for(this.charWidth = -3; this.charWidth < 4; ++this.charWidth) {
                        for(this.entityIndex = -3; this.entityIndex < 4; ++this.entityIndex) {
                            this.tiles.addElement(this.buildTile());
                        }
                    }

                    this.initializing = false;
                    this.initMenus();
                    this.phase = 6;
                    this.cameraIndex = 0;
                    if (this.currentMenu == this.debugPanel) {
                        this.currentMenu = this.gameMenu;
                    }

                    this.gameMenu.items[2] = GameData.resumeGameLabels[0];
                    this.gameMenu.items[3] = GameData.saveGameLabels[0];
                    this.gameMenu.items[7] = GameData.saveAndExitLabels[0];
                    if (this.gameOver) {
                        this.gameMenu.items[3] = "!Empty!";
                        this.gameMenu.items[7] = "!Empty!";
                    }

                    this.hornCooldown = 500L;
                    System.gc();
                    break;
                case -4:
                case -2:
                case 54:
                case 56:
                    ++this.cameraMode;
                    // cameraMode stays in 1..5 and wraps, so 5 goes to 1 and 1 goes to 5.
                    if (this.cameraMode > 5) {
                        this.cameraMode = 1;
                    }

                    this.applyStage(this.cameraMode);
                    break;
                case -3:
                case -1:
                case 50:
                case 52:
                    --this.cameraMode;
                    if (this.cameraMode <= 0) {
                        this.cameraMode = 5;
                    }

                    this.applyStage(this.cameraMode);
                    break;
            }
        }

        if (this.phase == 2) {
            this.cameraIndex = keyCode;
            switch (this.cameraIndex) {
                case -6:
                case -5:
                case 53:

                    if (this.currentMenu == this.gameMenu) {
                        switch(this.gameMenu.selectedIndex) {
                            case 1:
                                this.gameState = this.cameraMode;
                                this.phase = 3;
                                break;
                            case 2:
                                this.gameState = this.cameraMode;
                                this.phase = 6;
                                break;
                            case 3:
                                this.showDemoNotice();
                                break;
                            case 4:
                                this.showNotice("Not available in DEMO", 1000L);
                                break;
                            case 5:
                                this.loadHighScores();
                                this.phase = 4;
                                break;
                            case 6:
                                this.phase = 5;
                                this.helpStart = 0;
                                break;
                            case 7:
                                this.showDemoNotice();
                                this.currentMenu = this.debugPanel;
                                break;
                            case 8:
                                this.currentMenu = this.debugPanel;
                        }
                    } else if (this.currentMenu == this.debugPanel) {
                        switch(this.debugPanel.selectedIndex) {
                            case 1:
                                this.loadHighScores();
                                // In MIDP, notifyDestroyed does not call destroyApp, so cleanup is
                                // run here first. The instance is cleared only afterwards.
                                MainMidlet.instance.destroyApp(true);
                                ((MIDlet)MainMidlet.instance).notifyDestroyed();
                                MainMidlet.instance = null;
                                // Soft keys return to the menu from this screen.
                                System.gc();
                                break;
                            case 2:
                                this.currentMenu = this.gameMenu;
                        }
                    }
                    break;
                case -4:
                case -2:
                case 54:
                case 56:
                    this.currentMenu.selectNext();
                    break;
                case -3:
                case -1:
                case 50:
                case 52:
                    this.currentMenu.selectPrevious();
                    break;
            }
        }

        // The soft keys leave play for the menu. Because phase is no longer 6, the gameplay block
        // below skips this press.
        if (this.phase == 6 && (keyCode == -6 || keyCode == -7)) {
            this.phase = 2;
            this.keyHeld = false;
            this.gameEnded = false;
        }

        if (this.phase == 6) {
            // Held keys set GameData flags here and keyReleased clears them. The up key is ignored
            // while player.upLocked holds, but its release still clears the flag.
            if ((keyCode == -1 || keyCode == 50) && !this.player.upLocked) {
                GameData.muted = true;
                // Vertical keys reset maxHealth and horizontal keys reset boostFactor to 1.0.
                this.maxHealth = 1.0F;
            }

            if (keyCode == -2 || keyCode == 56) {
                GameData.hudVisible = true;
                this.maxHealth = 1.0F;
            }

            if (keyCode == -3 || keyCode == 52) {
                GameData.autoHorizon = true;
                this.boostFactor = 1.0F;
            }

            if (keyCode == -4 || keyCode == 54) {
                GameData.paused = true;
                this.boostFactor = 1.0F;
            }

            if (keyCode == -5 || keyCode == 53) {
                GameData.checkpointsEnabled = true;
            }

            if (keyCode == 49) {
                GameData.volumeControl = true;
            }

            if (keyCode == 55) {
                GameData.debugMode = true;
            }

            if (keyCode == 51) {
                this.autoHorizon = !this.autoHorizon;
                if (this.autoHorizon) {
                    this.showMessage("Automatic Horizon: [ON]", 3000L);
                } else {
                    this.showMessage("Automatic Horizon: [OFF]", 3000L);
                }
            }

            if (keyCode == 57) {
                this.running = !this.running;
            }

            if (keyCode == 42) {
                // The burst counters restart whenever animate is toggled.
                this.animate = !this.animate;
                this.burstCount = 0;
                this.burstTimer = 0;
            }

            // This check must stay above the one that sets anchorState to 1. A single press of 48
            // only moves anchorState from 0 to 1, and a second press is needed to set
            // cheatTriggered. Swapped, one press would do both.
            if (keyCode == 48 && this.anchorState == 1 && !this.fireLocked && !this.animating) {
                this.cheatTriggered = true;
            }

            if (keyCode == 48 && this.anchorState == 0 && !this.fireLocked && !this.animating) {
                this.anchorState = 1;
                this.cheatStarted = true;
            }

            if (keyCode == 35) {
                this.showHud = !this.showHud;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        if (this.phase == 6) {
            // On release, vertical and fire keys set finished, and horizontal keys set paused.
            if (keyCode == -1 || keyCode == 50) {
                GameData.muted = false;
                this.finished = true;
            }

            if (keyCode == -2 || keyCode == 56) {
                GameData.hudVisible = false;
                this.finished = true;
            }

            if (keyCode == -3 || keyCode == 52) {
                GameData.autoHorizon = false;
                this.paused = true;
            }

            if (keyCode == -4 || keyCode == 54) {
                GameData.paused = false;
                this.paused = true;
            }

            if (keyCode == -5 || keyCode == 53) {
                GameData.checkpointsEnabled = false;
                this.finished = true;
            }

            if (keyCode == 49) {
                GameData.volumeControl = false;
            }

            if (keyCode == 55) {
                GameData.debugMode = false;
            }
        }

        if (this.phase == 5) {
            if (keyCode == -1 || keyCode == 50) {
                GameData.muted = false;
            }

            if (keyCode == -2 || keyCode == 56) {
                GameData.hudVisible = false;
            }

            if (keyCode == -3 || keyCode == 52) {
                GameData.autoHorizon = false;
            }

            if (keyCode == -4 || keyCode == 54) {
                GameData.paused = false;
            }

            if (keyCode == -7) {
                GameData.showStats = false;
            }
        }
    }

    /**
     * Returns the shared combinedMatrix, not a new one. Each of these transform methods overwrites
     * the result of the previous call, so use it before calling another. Only the position is
     * applied, with no rotation.
     */
    private AffineTrans positionTransform(Vector3D position) {
        this.rotZTransform.setIdentity();
        this.lookAtTransform.setIdentity();
        this.combinedMatrix.setIdentity();

        this.rotZTransform.m03 = position.x; //pos.x
        this.rotZTransform.m13 = position.y; //pos.y
        this.rotZTransform.m23 = position.z; //pos.z

        this.lookAtTransform.lookAt(this.cameraPos, this.cameraTarget, this.cameraUp);
        this.combinedMatrix.mul(this.lookAtTransform, this.rotZTransform);
        return this.combinedMatrix;
    }

    private AffineTrans orientedTransform(Vector3D position, Vector3D rotation) {
        this.rotXMatrix.setIdentity();
        this.rotYMatrix.setIdentity();
        this.rotZTransform.setIdentity();
        this.lookAtTransform.setIdentity();
        this.combinedMatrix.setIdentity();

        this.rotXMatrix.rotationX(rotation.x); //rot.x
        this.rotYMatrix.rotationY(rotation.y); //rot.y
        this.rotZTransform.rotationZ(rotation.z); //rot.z

        // rotY becomes rotY x rotX, then rotZ becomes rotZ x that. So X rotation acts on a vertex
        // first, then Y, then Z.
        this.rotYMatrix.mul(this.rotXMatrix);
        this.rotZTransform.mul(this.rotYMatrix);

        // The position goes into the translation column after the rotations are composed, so it is
        // not itself rotated.
        this.rotZTransform.m03 = position.x; //pos.x
        this.rotZTransform.m13 = position.y; //pos.y
        this.rotZTransform.m23 = position.z; //pos.z

        this.lookAtTransform.lookAt(this.cameraPos, this.cameraTarget, this.cameraUp);
        this.combinedMatrix.mul(this.lookAtTransform, this.rotZTransform);
        return this.combinedMatrix;
    }

    private AffineTrans scaledTransform(Vector3D position, Vector3D rotation, Vector3D scale) {
        this.rotXMatrix.setIdentity();
        this.rotYMatrix.setIdentity();
        this.rotZTransform.setIdentity();
        this.lookAtTransform.setIdentity();
        this.combinedMatrix.setIdentity();
        this.scaleTransform.setIdentity();
        // This is a diagonal scale in 4096 fixed point. For example, 4096 on all three axes keeps
        // the size and 8192 doubles it. It is applied before any rotation.
        this.scaleTransform.set(scale.x, 0, 0, 0, 0, scale.y, 0, 0, 0, 0, scale.z, 0);
        this.rotXMatrix.rotationX(rotation.x); //rot.x
        this.rotYMatrix.rotationY(rotation.y); //rot.y
        this.rotZTransform.rotationZ(rotation.z); //rot.z

        this.rotXMatrix.mul(this.scaleTransform);
        this.rotYMatrix.mul(this.rotXMatrix);
        this.rotZTransform.mul(this.rotYMatrix);

        this.rotZTransform.m03 = position.x; //pos.x
        this.rotZTransform.m13 = position.y; //pos.y
        this.rotZTransform.m23 = position.z; //pos.z

        this.lookAtTransform.lookAt(this.cameraPos, this.cameraTarget, this.cameraUp);
        this.combinedMatrix.mul(this.lookAtTransform, this.rotZTransform);
        return this.combinedMatrix;
    }

    private AffineTrans axisRotatedTransform(Vector3D position, Vector3D rotation, Vector3D axis, int angle) {
        this.rotXMatrix.setIdentity();
        this.rotYMatrix.setIdentity();
        this.rotZTransform.setIdentity();
        this.lookAtTransform.setIdentity();
        this.combinedMatrix.setIdentity();
        this.axisRotTransform.setIdentity();

        this.rotXMatrix.rotationX(rotation.x); //rot.x
        this.rotYMatrix.rotationY(rotation.y); //rot.y
        this.rotZTransform.rotationZ(rotation.z); //rot.z

        this.rotYMatrix.mul(this.rotXMatrix);
        this.rotZTransform.mul(this.rotYMatrix);

        this.rotZTransform.m03 = position.x; //pos.x
        this.rotZTransform.m13 = position.y; //pos.y
        this.rotZTransform.m23 = position.z; //pos.z

        this.lookAtTransform.lookAt(this.cameraPos, this.cameraTarget, this.cameraUp);
        this.combinedMatrix.mul(this.lookAtTransform, this.rotZTransform);

        // The axis rotation is multiplied on the right, after the view and model. It therefore
        // acts on the vertex first, in the object's local frame, before the X/Y/Z rotations and
        // the translation.
        this.axisRotTransform.setRotation(axis, angle);
        this.combinedMatrix.mul(this.axisRotTransform);
        return this.combinedMatrix;
    }

    // like axisRotatedTransform, but viewed from a fixed camera at the origin
    private AffineTrans worldAxisTransform(Vector3D position, Vector3D rotation, Vector3D axis, int angle) {
        this.rotXMatrix.setIdentity();
        this.rotYMatrix.setIdentity();
        this.rotZTransform.setIdentity();
        this.lookAtTransform.setIdentity();
        this.combinedMatrix.setIdentity();
        this.axisRotTransform.setIdentity();

        this.rotXMatrix.rotationX(rotation.x); //rot.x
        this.rotYMatrix.rotationY(rotation.y); //rot.y
        this.rotZTransform.rotationZ(rotation.z); //rot.z

        this.rotYMatrix.mul(this.rotXMatrix);
        this.rotZTransform.mul(this.rotYMatrix);

        this.rotZTransform.m03 = position.x; //pos.x
        this.rotZTransform.m13 = position.y; //pos.y
        this.rotZTransform.m23 = position.z; //pos.z

        // The caller's camera is copied out because lookAt below reads the shared camera fields.
        // It must be restored before returning, or every later transform would use the fixed view.
        // cameraPos2, cameraTarget2 and savedUp are overwritten on each call.
        this.cameraPos2.set(this.cameraPos);
        this.cameraTarget2.set(this.cameraTarget);
        this.savedUp.set(this.cameraUp);

        this.cameraPos.set(0, 0, 0);
        // The vectors are in micro3d fixed point, where 4096 is 1.0. The view looks down -Z with
        // +Y up.
        this.cameraTarget.set(0, 0, -4096);
        this.cameraUp.set(0, 4096, 0);

        this.lookAtTransform.lookAt(this.cameraPos, this.cameraTarget, this.cameraUp);

        this.cameraPos.set(this.cameraPos2);
        this.cameraTarget.set(this.cameraTarget2);
        this.cameraUp.set(this.savedUp);

        this.combinedMatrix.mul(this.lookAtTransform, this.rotZTransform);

        this.axisRotTransform.setRotation(axis, angle);
        this.combinedMatrix.mul(this.axisRotTransform);
        return this.combinedMatrix;
    }

}
