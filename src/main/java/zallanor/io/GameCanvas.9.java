package zallanor.io;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {
    private Graphics3D renderer;
    private byte phase = 2;
    private Light light;
    private long frameStart = 0L;
    private TextMenu currentMenu;
    private TextMenu gameMenu;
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
    private DisplayObject player;
    private byte gameState = 1;
    private int tick;
    private float boostFactor = 1.0f;
    private float maxHealth = 1.0f;
    private boolean paused = false;
    private boolean finished = false;
    private boolean soundOn = false;
    private boolean running = true;
    private boolean gameOver = false;
    private int burstTimer = 0;
    private int enemyCount = 0;
    private int combo = 0;
    private Vector3 cameraPoint;
    private Vector3D cameraTarget;
    private Vector3 cameraForward;
    private Vector3D cameraUp;
    private Vector3D cameraPos2;
    private Vector3D cameraTarget2;
    private Vector3 anchorPoint;
    private int difficulty = 1;
    private Vector3 burstPoint;
    private Vector3 tempPoint;
    private DisplayObject cameraRigA;
    private DisplayObject cameraRigC;
    private Vector effects;
    private Vector bullets;
    private Vector obstacles;
    private Vector debris;
    private Vector actors;
    private DisplayObject currentObject;
    private DisplayObject followCam;
    private int centerX;
    private int entityIndex;
    private int innerIndex;
    private int helpStart;
    private int colIndex;
    private int isHighScore;
    private int distanceValue;
    private boolean dragging2 = false;
    private int destroyCount = 0;
    private int baseCol = 0;
    private int lastColumn = 0;
    private int baseRow = 0;
    private int lastRow = 0;
    private int checkpointsHit = 0;
    private int checkpointsTotal = 4;
    private boolean bonusFlag = false;
    private boolean checkpointFound = false;
    private int score = 0;
    private int cooldown = 30;
    private int bonusPower = 0;
    /**
     * This is shared by all canvases. There is one player per entry in GameData.soundPaths, and
     * the index is the sound number used in wake calls.
     */
    private static SoundPlayer[] enemies = new SoundPlayer[GameData.soundPaths.length];
    private byte soundIndex = 0;
    private long nextSpawnTimer = 0L;
    private long boostCooldown = 0L;
    private long repairCooldown = 0L;
    private boolean keyHeld = false;
    private long messageTimer = 0L;
    private String messageText = "Nothing to do...";
    private boolean gameEnded = false;
    private long gameOverTimer = 0L;
    private String gameOverMessage = "Nothing to do...";
    private boolean bannerVisible = false;
    private long bannerTimer = 0L;
    private String bannerText = "Nothing to do...";

    private void updateCollisions() {
// check the player against all actors
        for (innerIndex = 0; innerIndex < actors.size(); innerIndex++) {
            followCam = (DisplayObject) actors.elementAt(innerIndex);
            // Collision test for spheres: centre distance minus both pathLength radii. For
            // example, a distance of 150 with radii 100 and 80 gives -30, which counts as a hit.
            // Exactly touching (0) does not.
            distanceValue = (int) GameData.distance(player.position, followCam.position);
            distanceValue -= player.pathLength;
            distanceValue -= followCam.pathLength;
// is it a collision
            if (distanceValue < 0) {
                switch (followCam.objectType) {
// collision check for objects to destroy
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                        // first create the explosion object
                        tempPoint.set(followCam.position.x, followCam.position.y + 20.0f, followCam.position.z);
                        if (followCam.objectType == 6) {
                            tempPoint.y += 80.0f;
                        }
                        // The explosion is raised 20 units above the object, or 100 for type 6.
                        cameraRigC = new DisplayObject(tempPoint, (byte) 78);
                        effects.addElement(cameraRigC);
                        cameraRigA = new DisplayObject(followCam.position, (byte) 73);
                        bullets.addElement(cameraRigA);
                        cameraRigC = new DisplayObject(followCam.position, (byte) 66);
                        effects.addElement(cameraRigC);
                        // remove the actor
                        actors.removeElementAt(innerIndex);
// instant hide of main object for this collateral collision
                        if (currentObject.parent != null) {
                            currentObject.parent.hidden = true;
                        }
// add damage to player
                        if (player.animFrame < player.opacity) {
                            player.animFrame += 10;
                        }
                        if (player.animFrame < player.opacity) {
                            showMessage("Damage: " + player.animFrame + "%", 3000L);
                        }
// start fleeing before it is too late
                        if ((player.animFrame > (int) (player.opacity * 0.8f)) && (checkpointFound == false) && (gameOver == false)) {
                            showWarning("Find Checkpoint!", 3000L);
                            checkpointFound = true;
                        }
// decrease the active enemy counter for these object types
                        if ((followCam.objectType == 3) ||
                                (followCam.objectType == 4) ||
                                (followCam.objectType == 5)) {
                            // combo counts the live enemies of types 3 to 5. It must reach zero
                            // before checkStageComplete can report the area clear.
                            combo--;
                        }
// mark map position of the destroyed object if it has one
                        if ((followCam.linkId != -1) && (followCam.targetId != -1)) {
                            // Tile 73 is not one of the work codes in checkStageComplete, so the
                            // destroyed object stops counting as work left.
                            LevelMap.tiles[followCam.linkId][followCam.targetId] = 73;
                        }
// check if destroyed all enemies
                        checkStageComplete();
                        break;
                    case 7:
                        // Ramming type 7 sets damage straight to its maximum.
                        player.animFrame = player.opacity;
                        break;
// collision test for bonus checkpoint
                    case 30:
                        // This sets the message and the warning directly, the same way showMessage
                        // and showWarning do.
                        keyHeld = true;
                        messageTimer = 3000L;
                        messageText = "Repair + Bonus Power!";
                        gameEnded = true;
                        gameOverTimer = 3000L;
                        gameOverMessage = "CHECKPOINT!";
                        // remove actor object
                        actors.removeElementAt(innerIndex);
                        checkpointFound = false;
                        bonusFlag = false;
// play checkpoint sound
                        enemies[13].wake();
                        // reset player damage level
                        player.animFrame = 0;
                        // add extra bonus power
                        bonusPower += 50;
// mark on map the check point
                        if ((baseRow > 0) && (baseRow < lastRow) &&
                                (baseCol > 0) && (baseCol < lastColumn)) {
                            LevelMap.tiles[baseRow][baseCol] = 25;
                        }
// check if destroyed all enemies
                        checkStageComplete();
                        // This runs after checkStageComplete, so a high score recorded by that
                        // call does not count this checkpoint in its percentage.
                        checkpointsHit++;
                        break;
                    default:
                        break;
                }
            }
        }
// check the drones colliding with each other
        for (entityIndex = 0; entityIndex < actors.size(); entityIndex++) {
            currentObject = (DisplayObject) actors.elementAt(entityIndex);
            // only drones near the camera that are not exploding
            if (currentObject.objectType == 1 && GameData.distance(cameraPoint, currentObject.position) < 1500.0f
                    && currentObject.shapeType != 6) {
                for (innerIndex = 0; innerIndex < actors.size(); innerIndex++) {
                    followCam = (DisplayObject) actors.elementAt(innerIndex);
                    // do not check itself and exploding drones
                    if (followCam.objectType == 1 && followCam != currentObject && followCam.shapeType != 6) {
                        distanceValue = (int) GameData.distance(currentObject.position, followCam.position);
                        distanceValue -= currentObject.pathLength;
                        distanceValue -= followCam.pathLength;
                        // is it a collision
                        if (distanceValue < 0) {
                            cameraRigC = new DisplayObject(followCam.position, (byte) 78);
                            effects.addElement(cameraRigC);
                            // mark the object as exploding
                            followCam.shapeType = 6;
                            // add fire particle from explosion
                            if (GameData.random.nextInt(2) == 0) {
                                effects.addElement(new DisplayObject(followCam.position, (byte) 62, followCam));
                                // The collision size depends on which fire effect was chosen: 30
                                // with effect 62, 25 with effect 60. The missile code below keeps
                                // the same pairing.
                                followCam.size = 30.0f;
                            } else {
                                effects.addElement(new DisplayObject(followCam.position, (byte) 60, followCam));
                                followCam.size = 25.0f;
                            }
                        }
                    }
                }
            }
        }
// check the missile collision
        for (entityIndex = 0; entityIndex < obstacles.size(); entityIndex++) {
            currentObject = (DisplayObject) obstacles.elementAt(entityIndex);
            switch (currentObject.objectType) {
                case 50:
                case 51:
                    for (innerIndex = 0; innerIndex < actors.size(); innerIndex++) {
                        followCam = (DisplayObject) actors.elementAt(innerIndex);
                        // check for collision
                        distanceValue = (int) GameData.distance(currentObject.position, followCam.position);
                        distanceValue -= currentObject.pathLength;
                        distanceValue -= followCam.pathLength;
                        if (distanceValue < 0) {
                            switch (currentObject.objectType) {
                                case 50:
                                case 51:
                                    // remove the missile afterwards
                                    dragging2 = true;
// destroy or reduce energy
                                    switch (followCam.objectType) {
                                        case 1:
                                            // range works as hit points. Each missile hit takes
                                            // away cooldown (30 at start), and the actor is
                                            // destroyed once range goes below zero.
                                            followCam.range -= cooldown;
                                            effects.addElement(new DisplayObject(currentObject.position, (byte) 74));
                                            if ((followCam.range < 0) && (currentObject.shapeType != 6)) {
                                                if ((followCam.linkId != -1) && (followCam.targetId != -1)) {
                                                    // A destroyed drone's map cell becomes 25, not 73.
                                                    // The drone itself stays in actors while it burns.
                                                    LevelMap.tiles[followCam.linkId][followCam.targetId] = 25;
                                                }
                                                cameraRigC = new DisplayObject(followCam.position, (byte) 78);
                                                effects.addElement(cameraRigC);
                                                followCam.shapeType = 6;
                                                // add fire particle from explosion
                                                if (GameData.random.nextInt(2) == 0) {
                                                    effects.addElement(new DisplayObject(followCam.position, (byte) 62, followCam));
                                                    followCam.size = 30.0f;
                                                } else {
                                                    effects.addElement(new DisplayObject(followCam.position, (byte) 60, followCam));
                                                    followCam.size = 25.0f;
                                                }
                                                score += 10;
                                                keyHeld = true;
                                                messageTimer = 3000L;
                                                messageText = "Score: " + score;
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
                                            followCam.range -= cooldown;
                                            effects.addElement(new DisplayObject(currentObject.position, (byte) 74));
                                            // headquarters
                                            if (followCam.objectType == 7) {
                                                showMessage("Destroy the Headquarters!", 3000L);
                                                if (followCam.range < 0) {
                                                    // The H.Q. can only be brought down from within 4096
                                                    // of the camera point. Farther away, its range is
                                                    // pinned at 30 and then given the missile's damage
                                                    // back, so it never drops below zero.
                                                    if (GameData.distance(cameraPoint, followCam.position) < 4096.0f) {
                                                        followCam.range = 0;
                                                    } else {
                                                        followCam.range = 30;
                                                    }
                                                }
                                                // display headquarters status
                                                if (GameData.distance(cameraPoint, followCam.position) < 4096.0f) {
                                                    // The percentage assumes a full H.Q. range of 3000.
                                                    // For example, 1500 left shows 50%.
                                                    showWarning("H.Q. Status: " + (int) (followCam.range / 3000.0f * 100.0f) + "%", 1500L);
                                                } else {
                                                    showWarning("H.Q. is too far away!", 1500L);
                                                    followCam.range += cooldown;
                                                }
                                                // Range 0 is the last step before destruction: it is
                                                // shown as 0% and then forced to -1, so the check
                                                // below destroys the H.Q. in this same hit.
                                                if (followCam.range == 0) {
                                                    followCam.range = -1;
                                                }
                                                effects.addElement(new DisplayObject(currentObject.position, (byte) 45));
                                            }
                                            if (followCam.range < 0) {
                                                cameraRigC = new DisplayObject(followCam.position, (byte) 78);
                                                effects.addElement(cameraRigC);
                                                // add big explosions for the headquarters destruction
                                                if (followCam.objectType == 7) {
                                                    tempPoint.set(followCam.position.x, followCam.position.y + 100.0f, followCam.position.z - 100.0f);
                                                    cameraRigC = new DisplayObject(tempPoint, (byte) 78);
                                                    // Each of the five extra H.Q. explosions gets a
                                                    // different thickness, from -10 down to -50.
                                                    cameraRigC.thickness = -10;
                                                    effects.addElement(cameraRigC);
                                                    tempPoint.set(followCam.position.x + 100.0f, followCam.position.y - 100.0f, followCam.position.z);
                                                    cameraRigC = new DisplayObject(tempPoint, (byte) 78);
                                                    cameraRigC.thickness = -20;
                                                    effects.addElement(cameraRigC);
                                                    tempPoint.set(followCam.position.x, followCam.position.y, followCam.position.z + 100.0f);
                                                    cameraRigC = new DisplayObject(tempPoint, (byte) 78);
                                                    cameraRigC.thickness = -30;
                                                    effects.addElement(cameraRigC);
                                                    tempPoint.set(followCam.position.x + 100.0f, followCam.position.y + 100.0f, followCam.position.z);
                                                    cameraRigC = new DisplayObject(tempPoint, (byte) 78);
                                                    cameraRigC.thickness = -40;
                                                    effects.addElement(cameraRigC);
                                                    tempPoint.set(followCam.position.x, followCam.position.y - 100.0f, followCam.position.z + 100.0f);
                                                    cameraRigC = new DisplayObject(tempPoint, (byte) 78);
                                                    cameraRigC.thickness = -50;
                                                    effects.addElement(cameraRigC);
                                                }
                                                cameraRigA = new DisplayObject(followCam.position, (byte) 73);
                                                bullets.addElement(cameraRigA);
                                                cameraRigC = new DisplayObject(followCam.position, (byte) 66);
                                                effects.addElement(cameraRigC);
                                                // remove the actor
                                                actors.removeElementAt(innerIndex);
                                                // instant hide of main object for this collateral collision
                                                if (currentObject.parent != null) {
                                                    currentObject.parent.hidden = true;
                                                }
                                                if (followCam.objectType == 7) {
                                                    // Destroying the H.Q. scores 1000, against 10 for
                                                    // any other target.
                                                    score += 1000;
                                                    showWarning("H.Q. Destroyed!", 8000L);
                                                } else {
                                                    score += 10;
                                                    showMessage("Score: " + score, 3000L);
                                                }
                                                // decrease the active enemy counter for these object types
                                                if ((followCam.objectType == 3) ||
                                                        (followCam.objectType == 4) ||
                                                        (followCam.objectType == 5)) {
                                                    combo--;
                                                }
                                                // mark map position of the destroyed object if it has one
                                                if ((followCam.linkId != -1) && (followCam.targetId != -1)) {
                                                    LevelMap.tiles[followCam.linkId][followCam.targetId] = 73;
                                                }
                                                // check if destroyed all enemies
                                                checkStageComplete();
                                            }
                                            break;
                                        case 30:
                                            // A checkpoint takes no damage from missiles. It only
                                            // shows the hit effect.
                                            effects.addElement(new DisplayObject(currentObject.position, (byte) 74));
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
            if (dragging2 == true) {
                // remove this missile from array
                if (entityIndex < obstacles.size()) {
                    obstacles.removeElementAt(entityIndex);
                }
                // The flag is shared with the debris loop, so it must be cleared before the next
                // missile is checked.
                dragging2 = false;
            }
        }
// check the debris collision against the player
        for (entityIndex = 0; entityIndex < debris.size(); entityIndex++) {
            currentObject = (DisplayObject) debris.elementAt(entityIndex);
            distanceValue = (int) GameData.distance(currentObject.position, player.position);
            distanceValue -= currentObject.pathLength;
            distanceValue -= player.pathLength;
            // is it a collision
            if (distanceValue < 0) {
                // delete object from list
                dragging2 = true;
                // The spark lands at a random side offset of -100 to 99 along player.right. It is
                // then moved per player model so it appears on the hull.
                burstPoint = GameData.add(player.position, GameData.scale(player.right, GameData.random.nextInt(200) - 100));
                // offset depending on the player model
                if (player.modelId == 0) {
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.up, 5.0f));
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.forward, -100.0f));
                }
                if (player.modelId == 3) {
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.up, 20.0f));
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.forward, -50.0f));
                }
                if (player.modelId == 9) {
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.up, 20.0f));
                }
                if (player.modelId == 12) {
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.up, 20.0f));
                    burstPoint = GameData.add(burstPoint, GameData.scale(player.forward, 50.0f));
                }
                cameraRigA = new DisplayObject(burstPoint, (byte) 61);
                // lifetime 1 and collidable false make the spark a short visual that takes part in
                // no collisions.
                cameraRigA.lifetime = 1;
                cameraRigA.collidable = false;
                effects.addElement(cameraRigA);
                // instant hide of main object for this collateral collision
                if (currentObject.parent != null) {
                    currentObject.parent.hidden = true;
                }
                // increase player damage level
                if (player.animFrame < player.opacity) {
                    player.animFrame++;
                }
                // start fleeing before it is too late
                if ((player.animFrame > (int) (player.opacity * 0.8f)) && (checkpointFound == false) && (gameOver == false)) {
                    showWarning("Find Checkpoint!", 3000L);
                    checkpointFound = true;
                }
// play appropriate sound
                if ((repairCooldown == 0L) && (nextSpawnTimer == 0L)) {
                    soundIndex = (byte) (3 + GameData.random.nextInt(3));
                    enemies[soundIndex].wake();
                    repairCooldown = 1000L + GameData.random.nextInt(1000);
                    boostCooldown = 3500L + GameData.random.nextInt(1000);
                }
            } else if ((distanceValue > 0) && (distanceValue < 300)) {
                // debris near the player
                if (!GameData.checkpointsEnabled && (boostCooldown == 0L) && (nextSpawnTimer == 0L)) {
                    // A near miss (gap of 1 to 299) plays one of sounds 6 to 8. This only happens
                    // when checkpoints are disabled and the longer timer has run out.
                    soundIndex = (byte) (6 + GameData.random.nextInt(3));
                    enemies[soundIndex].wake();
                    repairCooldown = 1000L + GameData.random.nextInt(1000);
                    boostCooldown = 3500L + GameData.random.nextInt(1000);
                }
            }
            if (dragging2 == true) {
                // remove this debris from array
                debris.removeElementAt(entityIndex);
                dragging2 = false;
            }
        }
    }

    private void checkStageComplete() {
        destroyCount = 0;
        for (helpStart = 0; helpStart < LevelMap.tiles.length; helpStart++) {
            // Only columns 0 to 4 of each row are scanned, so every row must have at least 5
            // entries. Work in a sixth column or beyond is never seen.
            for (colIndex = 0; colIndex < 5; colIndex++) {
                switch (LevelMap.tiles[helpStart][colIndex]) {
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
                        destroyCount++;
                        // The first tile with work left ends the check, so the clear message and
                        // the high-score save only run once no tile holds any of these codes.
                        return;
                    default:
                        break;
                }
            }
        }
        // Clearing needs all three: no work tiles, combo at zero, and enemyCount at zero. Tiles
        // marked 73 or 25 by the collision code no longer count.
        if ((destroyCount == 0) && (combo == 0) && (enemyCount == 0)) {
            keyHeld = true;
            messageTimer = 10000L;
            messageText = "The Inner Area is CLEAR!";
            gameEnded = true;
            gameOverTimer = 10000L;
            gameOverMessage = "CONGRATULATIONS!";
// check and update high scores
            loadHighScores();
        }
    }

    // converts degrees to 4096-per-turn angle units
    private static int toAngleUnits(int degrees) {
        // 4096 units per turn divided by 360 degrees is about 11.378. For example, 90 degrees
        // gives 1024 and 360 gives 4096.
        return (int) (degrees * 11.378F);
    }

    private void showDemoNotice() {
        showNotice("Not available in DEMO", 1000L);
    }

    private void saveHighScores() {
        try {
// open or create record store
            RecordStore recordStore = RecordStore.openRecordStore("Exion_io_v1.00_HS", true);
// then create OutputStream and write in it the information
            ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
            DataOutputStream dOutputStream = new DataOutputStream(bOutputStream);
            // Each entry is 5 rows of 2 ints, 40 bytes in all. loadHighScores must read them in
            // the same row-then-field order.
            for (entityIndex = 0; entityIndex < 5; entityIndex++) {
                for (innerIndex = 0; innerIndex < 2; innerIndex++) {
                    dOutputStream.writeInt(GameData.scoreTable[entityIndex][innerIndex]);
                }
            }
// get the byte array of the information
            byte[] b = bOutputStream.toByteArray();
// overwrite the record if there is one
            if (recordStore.getNumRecords() > 0) {
                // Only record 1 is ever used. The first addRecord in a new store gets ID 1, and
                // later saves overwrite it in place.
                recordStore.setRecord(1, b, 0, b.length);
            } else {
// write record
                recordStore.addRecord(b, 0, b.length);
            }
// close record store
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertHighScore() {
        isHighScore = 0;
// save completed checkpoints as percentage int
        difficulty = (int) ((float) checkpointsHit / checkpointsTotal * 100.0f);
// if there is already entry with same value do nothing else insert score
        for (entityIndex = 0; entityIndex < 5; entityIndex++) {
            // This method can run more than once for the same result, because every clear check
            // that succeeds calls it. An entry equal in both score and percentage is therefore
            // skipped, not added twice.
            if ((GameData.scoreTable[entityIndex][0] == score) &&
                    (GameData.scoreTable[entityIndex][1] == difficulty)) {
                isHighScore = 1;
            }
        }
        if (isHighScore == 0) {
// try and insert the score
            for (entityIndex = 0; entityIndex < 5; entityIndex++) {
// if current score is bigger or same score and higher percentage
                if ((GameData.scoreTable[entityIndex][0] < score) ||
                        ((GameData.scoreTable[entityIndex][0] == score) && (GameData.scoreTable[entityIndex][1] < difficulty))) {
// move downwards
                    for (innerIndex = 4; innerIndex > entityIndex; innerIndex--) {
                        GameData.scoreTable[innerIndex][0] = GameData.scoreTable[innerIndex - 1][0];
                        GameData.scoreTable[innerIndex][1] = GameData.scoreTable[innerIndex - 1][1];
                    }
// put the new score to lower array index
                    GameData.scoreTable[entityIndex][0] = score;
                    GameData.scoreTable[entityIndex][1] = difficulty;
// force exit from loop as score is inserted
                    entityIndex = 5;
                }
            }
        }
    }

    private void loadHighScores() {
        boolean hasRecords = false;
        try {
// open or create record store
            RecordStore recordStore = RecordStore.openRecordStore("Exion_io_v1.00_HS", true);
// no records found
            if (recordStore.getNumRecords() == 0) {
// close record store
                recordStore.closeRecordStore();
            } else {
                hasRecords = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no stored record, the defaults already in GameData.scoreTable are used. The current
        // score is still inserted and saved below, which creates record 1.
        if (hasRecords) {
            try {
// open or create record store
                RecordStore recordStore = RecordStore.openRecordStore("Exion_io_v1.00_HS", true);
// create input stream for the values
                ByteArrayInputStream bInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dInputStream = new DataInputStream(bInputStream);
// for all records and fields each
                for (entityIndex = 0; entityIndex < 5; entityIndex++) {
                    for (innerIndex = 0; innerIndex < 2; innerIndex++) {
                        GameData.scoreTable[entityIndex][innerIndex] = dInputStream.readInt();
                    }
                }
// close record store
                recordStore.closeRecordStore();
            } catch (Exception e) {
                // A record that can't be read fully leaves the table partly overwritten. The score
                // is still inserted and saved afterwards.
                bannerVisible = true;
                bannerTimer = 1000L;
                bannerText = "No Saved High Scores...";
                e.printStackTrace();
            }
        }
// check if current score is higher than any saved one
        insertHighScore();
// save high scores again
        saveHighScores();
    }

    private void initMenus() {
// main menu
        gameMenu.menuX = getWidth() / 2;
        gameMenu.menuY = getHeight();
        gameMenu.items[0] = GameData.mainMenuLabels[0];
        gameMenu.items[1] = GameData.newGameLabels[0];
        // "!Empty!" fills slots that must still hold an entry, keeping the later items at fixed
        // indexes.
        gameMenu.items[2] = "!Empty!";
        gameMenu.items[3] = "!Empty!";
        gameMenu.items[4] = GameData.loadGameLabels[0];
        gameMenu.items[5] = GameData.highScoresLabels[0];
        gameMenu.items[6] = GameData.helpLabels[0];
        gameMenu.items[7] = "!Empty!";
        gameMenu.items[8] = GameData.exitLabels[0];
// quit prompt menu
        debugPanel.menuX = getWidth() / 2;
        debugPanel.menuY = getHeight();
        debugPanel.items[0] = GameData.quitPromptLabels[0];
        debugPanel.items[1] = GameData.yesLabels[0];
        debugPanel.items[2] = GameData.noLabels[0];
        // The quit prompt starts on index 2, the "no" entry, so a stray confirm does not quit.
        debugPanel.selectedIndex = 2;
// default is main menu
        currentMenu = gameMenu;
    }

    private void showMessage(String text, long duration) {
        keyHeld = true;
        messageTimer = duration;
        messageText = text;
    }

    private void showWarning(String text, long duration) {
        gameEnded = true;
        gameOverTimer = duration;
        gameOverMessage = text;
    }

    /**
     * The banner always shows for 1000, whatever duration is passed.
     */
    private void showNotice(String text, long duration) {
        bannerVisible = true;
        bannerTimer = 1000L;
        bannerText = text;
    }
}
