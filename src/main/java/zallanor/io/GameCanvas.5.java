package zallanor.io;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
    private Graphics3D renderer;
    private byte phase = 2;
    private Light light;
    private Light fillLight;
    private long frameStart = 0L;
    private TextMenu currentMenu;
    private TextMenu gameMenu;
    private TextMenu debugPanel;
    private int cameraIndex = 0;
    private int cameraDistance = 2000;
    private int cameraHeight = 120;
    private int cameraIndex2 = 0;
    private int cameraOffsetY = -550;
    private int cameraOffsetY2 = -120;
    private int cameraAngle2 = 270;
    private DisplayObject player;
    private byte gameState = 1;
    private int tick;
    private float boostFactor = 1.0F;
    private float maxHealth = 1.0F;
    private boolean paused = false;
    private boolean finished = false;
    private boolean soundOn = false;
    private boolean bouncing = false;
    private boolean autoHorizon = false;
    private boolean running = true;
    private boolean gameOver = false;
    private String statusText = "Nothing...";
    private boolean animate = true;
    private int burstCount = 0;
    private int burstTimer = 0;
    private AffineTrans cameraTransform = new AffineTrans();
    /**
     * This receives the 3×4 AffineTrans row by row (m00..m03, m10..m13, m20..m23) in fixed point,
     * with 4096 as 1.0.
     */
    private int[] matrixValues = new int[12];

    private Vector3D cameraPos;
    private Vector3 cameraPoint;
    private Vector3D cameraTarget;
    private Vector3 cameraForward;
    private Vector3D cameraUp;
    private float baseBank = 0.0F;
    private Vector3D cameraPos2;
    private Vector3D cameraTarget2;
    private Vector3D savedUp;
    private Vector3D cellX;
    private Vector3D cellY;
    private Vector3 pointA;
    private Vector3 pointB;
    private Vector3 anchorPoint;
    private byte anchorState = 0;
    private boolean cheatTriggered = false;
    private boolean fireLocked = false;
    private float drift = 0.0F;
    private boolean cheatStarted = false;
    private boolean animating = false;
    private float blendWeight = 1.0F;
    private Vector3 moveDir;
    private float accelX = 0.0F;
    private float alignment = 0.0F;
    private float distance = 0.0F;
    private Vector3 burstPoint;
    private DisplayObject cameraRigC;

    private Vector effects;
    private Vector bullets;
    private Vector obstacles;
    private Vector debris;
    private DisplayObject currentObject;
    private Vector tiles;
    private Vector3D actorPos;
    private Vector3D actorAngles;
    private Vector3D actorScale;
    private AffineTrans rotXMatrix;
    private AffineTrans rotYMatrix;
    private AffineTrans rotZTransform;
    private AffineTrans lookAtTransform;
    private AffineTrans combinedMatrix;
    private int frameIndex = 0;
    private int animFrameMax = 2;
    private int anchorTimer;
    private int gridCols;
    private boolean anchorAllowed = true;
    private int entityIndex;
    private int charWidth;
    private int index;
    /**
     * combo2 is the X of the current cell centre, starting at 0 and moving only in steps of 1000.
     * gridOriginZ is the Z counterpart, and baseCol/baseRow count the cells moved.
     */
    private int combo2 = 0;
    private byte gridDeltaX = 0;
    private int gridOriginZ = 0;
    private byte gridDeltaZ = 0;
    private int baseCol = 0;
    private int baseRow = 0;
    /**
     * This array is shared by all instances and sized from GameData.soundResources. updateGame
     * wakes entry 12, so that table needs at least 13 entries.
     */
    private static SoundPlayer[] enemies = new SoundPlayer[GameData.soundResources.length];
    private boolean gameEnded = false;
    private long gameOverTimer = 0L;
    private String gameOverMessage = "Nothing to do...";

    private void updateGame() {
        // A crash happens only while flying (shapeType 2): either animFrame reached opacity or the
        // position left the LevelMap box. The shapeType checks run in sequence, so the crash frame
        // also takes the first falling step.
        if ((this.player.animFrame >= this.player.opacity
                || this.player.position.x < LevelMap.minX || this.player.position.x > LevelMap.maxX
                || this.player.position.z < LevelMap.minZ || this.player.position.z > LevelMap.maxZ)
                && this.player.shapeType == 2) {
            this.player.animFrame = this.player.opacity;
            this.player.shapeType = 6;
            this.gameEnded = true;
            this.gameOverTimer = 10000L;
            this.gameOverMessage = "GAME OVER!";
            this.gameOver = true;
            this.gameMenu.items[3] = "!Empty!";
            this.gameMenu.items[7] = "!Empty!";
            this.loadHighScores();
            // The anchored camera starts only when no camera blend is already running.
            if (this.anchorState == 0 && !this.fireLocked && !this.animating) {
                this.anchorState = 1;
                this.cheatStarted = true;
            }

            // The fall is straight down, and the size of 25 set below is the fall speed per frame.
            this.player.direction.set(0.0F, -1.0F, 0.0F);
            this.cameraRigC = new DisplayObject(this.player.position, (byte) 78);
            this.effects.addElement(this.cameraRigC);
            if (GameData.random.nextInt(2) == 0) {
                this.effects.addElement(new DisplayObject(this.player.position, (byte) 62, this.player, (byte) 0));
                this.player.size = 25.0F;
            } else {
                this.effects.addElement(new DisplayObject(this.player.position, (byte) 64, this.player, (byte) 0));
                this.player.size = 25.0F;
            }
        }

        if (this.player.shapeType == 5) {
            this.player.offsetX = 0.0F;
            this.player.angle = 128;
            if (this.player.parent == null) {
                this.effects.addElement(new DisplayObject(this.player.position, (byte) 66, this.player));
            }

            // In about one frame in 160, an extra type 78 effect is added to the wreck.
            if (GameData.random.nextInt(160) == 100) {
                this.effects.addElement(new DisplayObject(this.player.position, (byte) 78));
            }
        }

        // While falling, the player spins (angle +100 and offsetX -1 per frame) and drops 25 units
        // per frame until y is 10 or less. It then spawns the impact objects and becomes shapeType
        // 5.
        if (this.player.shapeType == 6) {
            this.player.previousPosition.set(this.player.position);
            --this.player.offsetX;
            this.player.angle += 100;
            if (this.player.position.y > 10.0F) {
                this.player.position.x += this.player.direction.x * this.player.size;
                this.player.position.y += this.player.direction.y * this.player.size;
                this.player.position.z += this.player.direction.z * this.player.size;
            } else {
                this.effects.addElement(new DisplayObject(this.player.position, (byte) 78));
                this.bullets.addElement(new DisplayObject(this.player.position, (byte) 73));
                this.bullets.addElement(new DisplayObject(this.player.position, (byte) 73));
                this.effects.addElement(new DisplayObject(this.player.position, (byte) 66, this.player, (byte) 0));
                this.player.shapeType = 5;
            }

            this.player.rotation.set(this.player.offsetX, this.player.offsetY, this.player.offsetZ);
        }

        // size is the speed per frame. It creeps toward friction (up 0.5, down 0.2), loses speed
        // when offsetX is over 5 and when turning, and is then clamped to [weight, deceleration].
        // If weight exceeds deceleration, the upper clamp wins.
        if (this.player.shapeType == 2) {
            if (this.player.size < this.player.friction) {
                this.player.size += 0.5F;
            }

            if (this.player.size > this.player.friction) {
                this.player.size -= 0.2F;
            }

            if (this.player.offsetX > 5.0F) {
                this.player.size -= 0.4F;
            }

            if (this.player.angle != 0) {
                // Turn drag scales with |angle| / maxDistance: angle 512 with maxDistance 1024
                // costs 0.3 per frame.
                this.player.size -= 0.6F * ((float) Math.abs(this.player.angle) / this.player.maxDistance);
            }

            if (this.player.size < this.player.weight) {
                this.player.size = this.player.weight;
            }

            if (this.player.size > this.player.deceleration) {
                this.player.size = this.player.deceleration;
            }

            // Adding forward and then normalizing turns the heading gradually: direction (1,0,0)
            // plus forward (0,0,1) gives (0.707, 0, 0.707), halfway between.
            this.player.direction.x += this.player.forward.x;
            this.player.direction.y += this.player.forward.y;
            this.player.direction.z += this.player.forward.z;
            GameData.normalize(this.player.direction);
            this.player.previousPosition.set(this.player.position);
            this.player.position.x += this.player.direction.x * this.player.size;
            this.player.position.y += this.player.direction.y * this.player.size;
            this.player.position.z += this.player.direction.z * this.player.size;
            // Below sightRange the player counts as near the ground. Below cooldown it is held at
            // that height and loses 2% of its speed per frame.
            if (this.player.position.y < this.player.sightRange) {
                this.player.active = true;
                this.player.offsetX *= 0.8F;
                GameData.muted = false;
                this.finished = true;
                this.soundOn = true;
                this.bouncing = true;
                if (this.player.offsetX < -5.0F) {
                    this.player.size *= 0.9F;
                }

                if (this.player.position.y < this.player.cooldown) {
                    this.player.position.y = this.player.cooldown;
                    this.player.offsetX *= 0.8F;
                    if (this.player.offsetX > -5.0F) {
                        this.player.offsetX = 1.0F;
                    }

                    this.player.size *= 0.98F;
                    // Contact effects spawn only when the player has no parent. burstPoint reads
                    // acceleration as an offset along right, up and forward.
                    if (this.player.parent == null) {
                        this.cameraRigC = new DisplayObject(this.player.position, (byte) 70, this.player);
                        this.effects.addElement(this.cameraRigC);
                        enemies[12].wake();
                        this.burstPoint = GameData.add(this.player.position, GameData.scale(this.player.right, this.player.acceleration.x));
                        this.burstPoint = GameData.add(this.burstPoint, GameData.scale(this.player.up, this.player.acceleration.y));
                        this.burstPoint = GameData.add(this.burstPoint, GameData.scale(this.player.forward, this.player.acceleration.z));
                        this.cameraRigC = new DisplayObject(this.burstPoint, (byte) 60, this.player);
                        this.cameraRigC.acceleration.set(this.player.acceleration.x, this.player.acceleration.y, this.player.acceleration.z);
                        this.cameraRigC.lifetime = 10 + GameData.random.nextInt(20);
                        this.effects.addElement(this.cameraRigC);
                    }
                }
            } else {
                this.player.active = false;
                this.soundOn = false;
                this.bouncing = false;
            }

            if (this.player.position.y > this.player.range) {
                this.player.position.y = this.player.range;
                this.player.offsetX *= 0.8F;
            }

            if (this.finished && this.autoHorizon) {
                this.player.offsetX *= 0.9F;
            }

            if (this.paused || this.bouncing) {
                this.pointB.x *= 0.9F;
                this.pointB.y *= 0.9F;
                this.player.angle = (int) ((float) this.player.angle * 0.9F);
            }

            // Both values shrink by 11% per frame and snap to 0 below 0.01; from 1.0 that takes 40
            // frames (0.89^40 ≈ 0.0095).
            this.boostFactor *= 0.89F;
            if (this.boostFactor < 0.01F) {
                this.boostFactor = 0.0F;
            }

            this.maxHealth *= 0.89F;
            if (this.maxHealth < 0.01F) {
                this.maxHealth = 0.0F;
            }

            this.player.rotation.set(this.player.offsetX, this.player.offsetY, this.player.offsetZ);
            if (this.player.state > 0) {
                --this.player.state;
            }
        }

        // 跟随相机
        rotXMatrix.setIdentity();
        this.rotYMatrix.setIdentity();
        this.rotZTransform.setIdentity();
        this.lookAtTransform.setIdentity();
        this.combinedMatrix.setIdentity();
        // baseBank closes 5% of the gap to offsetX each frame (a gap of 20 moves it 1.0), so the
        // camera tilts after the player with a lag.
        if (this.player.offsetX > this.baseBank) {
            this.baseBank += (this.player.offsetX - this.baseBank) * 0.05F;
        }

        if (this.player.offsetX < this.baseBank) {
            this.baseBank -= (this.baseBank - this.player.offsetX) * 0.05F;
        }

        // degrees to 4096-per-turn angle units
        rotXMatrix.rotationX((int) ((int) this.baseBank * 11.378F));
        this.rotYMatrix.rotationY((int) ((int) this.player.offsetY * 11.378F));
        this.rotYMatrix.mul(rotXMatrix);
        // rotZTransform is identity here, so this copies the rotation. With the translation set to
        // the player's position, combinedMatrix becomes the player's frame with the smoothed tilt.
        this.rotZTransform.mul(this.rotYMatrix);
        this.rotZTransform.m03 = (int) this.player.position.x;
        this.rotZTransform.m13 = (int) this.player.position.y;
        this.rotZTransform.m23 = (int) this.player.position.z;
        this.combinedMatrix.mul(lookAtTransform, this.rotZTransform);
        // This is the camera offset in the player's frame: 150 up and 900 along local +Z.
        // Behaviors 2 and 5 pull it in to 800 and 600.
        this.cellX.set(0, 150, 900);
        if (this.player.behavior == 2) {
            this.cellX.set(0, 150, 800);
        }

        if (this.player.behavior == 5) {
            this.cellX.set(0, 150, 600);
        }

        this.cellY = this.combinedMatrix.transform(this.cellX);
        // The chase camera never goes below height 100.
        if (this.cellY.y < 100) {
            this.cellY.y = 100;
        }

        this.cameraPos.set(this.cellY);
        this.cameraPoint.set(this.cameraPos.x, this.cameraPos.y, this.cameraPos.z);
        // pointA keeps the unanchored chase position, which is where the release blend heads back
        // to.
        this.pointA.set(this.cameraPoint);
        if (this.anchorState == 1) {
            // An anchored camera stays put until the player is more than 3000 away. It is then
            // re-placed 1000 to 1999 ahead, -250 to 249 along up and right, and at least 200 high.
            if (GameData.distance(this.player.position, this.anchorPoint) > 3000.0F) {
                this.burstPoint = GameData.add(this.player.position, GameData.scale(this.player.forward, 1000 + GameData.random.nextInt(1000)));
                this.burstPoint = GameData.add(this.burstPoint, GameData.scale(this.player.up, GameData.random.nextInt(500) - 250));
                this.burstPoint = GameData.add(this.burstPoint, GameData.scale(this.player.right, GameData.random.nextInt(500) - 250));
                if (this.burstPoint.y < 200.0F) {
                    this.burstPoint.y = 200.0F;
                }

                this.anchorPoint.set(this.burstPoint);
                this.gridCols = this.anchorTimer;
            }

            if (this.animating) {
                this.anchorPoint.y += 20.0F;
            }

            if (this.fireLocked) {
                this.anchorPoint.y += 20.0F;
            }

            this.cameraPoint.set(this.anchorPoint);
            this.cameraPos.set((int) this.anchorPoint.x, (int) this.anchorPoint.y, (int) this.anchorPoint.z);
        } else {
            // While not anchored, the anchor tracks the chase point, so anchoring starts from
            // where the camera already is.
            this.anchorPoint.set(this.cameraPoint);
        }

        // blendWeight falls 0.05 per frame from 1.0, about 20 frames, after which the camera stays
        // anchored.
        if (this.cheatStarted) {
            this.animating = true;
            this.cheatStarted = false;
            this.blendWeight = 1.0F;
        }

        if (this.animating) {
            this.blendWeight -= 0.05F;
            if (this.blendWeight < 0.0F) {
                this.animating = false;
                this.anchorState = 1;
            }
        }

        // drift falls 0.08 per frame, or 0.16 when anchorAllowed is false, so from 1.0 it drops
        // below 0.1 after 12 frames, or 6. anchorState is cleared first, but the blend below still
        // runs once with the small drift.
        if (this.cheatTriggered) {
            this.fireLocked = true;
            this.cheatTriggered = false;
            this.drift = 1.0F;
        }

        if (this.fireLocked) {
            this.drift -= 0.08F;
            if (!this.anchorAllowed) {
                this.drift -= 0.08F;
            }

            if (this.drift < 0.1F) {
                this.fireLocked = false;
                this.anchorState = 0;
            }

            // drift is the weight between pointA (the chase position) and anchorPoint, so the
            // camera slides between them as drift shrinks.
            this.burstPoint = GameData.lerp(this.pointA, this.anchorPoint, this.drift);
            this.cameraPoint.set(this.burstPoint);
            this.cameraPos.set((int) this.cameraPoint.x, (int) this.cameraPoint.y, (int) this.cameraPoint.z);
        }

        // Vector3D.unit scales the vector to length 4096. cameraForward holds the same direction
        // as floats for the cull tests.
        this.cameraTarget.set((int) this.player.position.x - this.cameraPos.x, (int) this.player.position.y - this.cameraPos.y, (int) this.player.position.z - this.cameraPos.z);
        this.cameraTarget.unit();
        this.cameraForward.set(this.cameraTarget.x, this.cameraTarget.y, this.cameraTarget.z);
        GameData.normalize(this.cameraForward);
        actorPos.set((int) this.player.position.x, (int) this.player.position.y, (int) this.player.position.z);
        this.actorAngles.set((int) ((int) this.player.offsetX * 11.378F),
                (int) ((int) this.player.offsetY * 11.378F),
                (int) ((int) this.player.offsetZ * 11.378F));
        this.cameraPos2.set(this.cameraPos);
        this.cameraTarget2.set(this.cameraTarget);
        this.savedUp.set(this.cameraUp);
        // The camera fields sit at the origin, looking down -Z with +Y up (4096 is one unit), only
        // while the transform is built. They are then put back, and later code this frame must see
        // the restored values.
        this.cameraPos.set(0, 0, 0);
        this.cameraTarget.set(0, 0, -4096);
        this.cameraUp.set(0, 4096, 0);
        this.cameraTransform = this.axisRotatedTransform(this.actorPos, this.actorAngles, this.actorScale, this.player.angle);
        this.cameraTransform.get(this.matrixValues);
        this.cameraPos.set(this.cameraPos2);
        this.cameraTarget.set(this.cameraTarget2);
        this.cameraUp.set(this.savedUp);
        // Entries 0/4/8, 1/5/9 and 2/6/10 are the three columns of the rotation, and dividing by
        // 4096 gives unit-range floats. The right vector of the objects below uses the same signs.
        this.player.forward.x = (float) (-this.matrixValues[2]) / 4096.0F;
        this.player.forward.y = (float) this.matrixValues[6] / 4096.0F;
        this.player.forward.z = (float) this.matrixValues[10] / 4096.0F;
        this.player.up.x = (float) this.matrixValues[1] / 4096.0F;
        this.player.up.y = (float) (-this.matrixValues[5]) / 4096.0F;
        this.player.up.z = (float) (-this.matrixValues[9]) / 4096.0F;
        this.player.right.x = (float) this.matrixValues[0] / 4096.0F;
        this.player.right.y = (float) (-this.matrixValues[4]) / 4096.0F;
        this.player.right.z = (float) (-this.matrixValues[8]) / 4096.0F;
        GameData.gravityDirection.set(this.player.forward);
        GameData.eastAxis.set(this.player.right);
        // This point lies 25 frames of travel ahead of the player, so at size 20 it is 500 units
        // ahead.
        GameData.zeroVector.set(GameData.add(this.player.position, GameData.scale(this.player.forward, this.player.size * 25.0F)));
        GameData.maxSpeed = this.player.size;
        GameData.cameraMode = this.player.behavior;

        // shift the tile grid by one cell when the player leaves the centre cell
        this.gridDeltaX = 0;
        // Cells are 1000 wide, so moving more than 500 off the centre crosses into the next one.
        // At most one cell per axis is crossed per frame.
        if (Math.abs(this.player.position.x - this.combo2) > 500.0F) {
            if (this.player.position.x > this.combo2) {
                this.combo2 += 1000;
                this.gridDeltaX = 1;
                ++this.baseCol;
            } else {
                this.combo2 -= 1000;
                this.gridDeltaX = -1;
                --this.baseCol;
            }
        }

        this.gridDeltaZ = 0;
        if (Math.abs(this.player.position.z - this.gridOriginZ) > 500.0F) {
            if (this.player.position.z > this.gridOriginZ) {
                this.gridOriginZ += 1000;
                this.gridDeltaZ = 1;
                ++this.baseRow;
            } else {
                this.gridOriginZ -= 1000;
                this.gridDeltaZ = -1;
                --this.baseRow;
            }
        }

        // The tiles form 7 rows of 7, stored row by row (49 entries). charWidth, entityIndex and
        // index are fields, not locals, so any other method using them sees the values left here.
        switch (this.gridDeltaX) {
            case -1:
                this.index = 0;

                for (this.charWidth = -3; this.charWidth < 4; ++this.charWidth) {
                    // Per row: a new tile goes in at the row start, which pushes the old last tile
                    // to step 4, where it is removed. index is stepped back there, so each row
                    // still advances by 7.
                    for (this.entityIndex = -3; this.entityIndex <= 4; ++this.index) {
                        if (this.entityIndex == -3) {
                            this.tiles.insertElementAt(this.buildTile(), this.index);
                        }

                        if (this.entityIndex == 4) {
                            this.tiles.removeElementAt(this.index);
                            --this.index;
                        }

                        ++this.entityIndex;
                    }
                }
                break;
            case 1:
                this.index = 0;

                for (this.charWidth = -3; this.charWidth < 4; ++this.charWidth) {
                    // Per row: the first tile is removed and a new one is inserted after the
                    // remaining six.
                    for (this.entityIndex = -3; this.entityIndex < 4; ++this.entityIndex) {
                        if (this.entityIndex == -3) {
                            this.tiles.removeElementAt(this.index);
                        }

                        if (this.entityIndex == 3) {
                            this.tiles.insertElementAt(this.buildTile(), this.index);
                        }

                        ++this.index;
                    }
                }
        }

        switch (this.gridDeltaZ) {
            case -1:
                this.index = 0;

                this.charWidth = -3;

                // A new row of 7 goes in at the front, and setSize(49) then drops the old last
                // row.
                for (this.entityIndex = -3; this.entityIndex < 4; ++this.index) {
                    if (this.charWidth == -3) {
                        this.tiles.insertElementAt(this.buildTile(), this.index);
                    }

                    ++this.entityIndex;
                }

                this.tiles.setSize(49);
                break;
            case 1:
                this.index = 0;

                // This runs passes -3 to 4. The first pass marks the old first row attached, and
                // the sweep below removes it. The last pass appends a new row, so the list holds
                // 56 tiles until the sweep.
                for (this.charWidth = -3; this.charWidth <= 4; ++this.charWidth) {
                    for (this.entityIndex = -3; this.entityIndex < 4; ++this.index) {
                        if (this.charWidth == -3) {
                            this.currentObject = (DisplayObject) this.tiles.elementAt(this.index);
                            this.currentObject.attached = true;
                        }

                        if (this.charWidth == 4) {
                            // charWidth is set back to 3 only for the buildTile call and then
                            // restored, so the outer loop still ends after this pass.
                            --this.charWidth;
                            this.tiles.addElement(this.buildTile());
                            ++this.charWidth;
                        }

                        ++this.entityIndex;
                    }
                }
        }

        // Attached tiles are removed with the index stepped back so none is skipped. Other tiles
        // are hidden when they are more than 500 away and have a dot below 0.1, which is more than
        // about 84° from cameraForward.
        for (this.entityIndex = 0; this.entityIndex < this.tiles.size(); ++this.entityIndex) {
            this.currentObject = (DisplayObject) this.tiles.elementAt(this.entityIndex);
            if (this.currentObject.attached) {
                this.tiles.removeElementAt(this.entityIndex);
                --this.entityIndex;
            } else {
                this.moveDir = GameData.subtract(this.currentObject.position, this.cameraPoint);
                this.distance = GameData.length(this.moveDir);
                GameData.normalize(this.moveDir);
                this.alignment = GameData.dot(this.moveDir, this.cameraForward);
                if (this.alignment < 0.1F && this.distance > 500.0F) {
                    this.currentObject.enabled = false;
                } else {
                    this.currentObject.enabled = true;
                }
            }
        }

        for (this.entityIndex = 0; this.entityIndex < this.obstacles.size(); ++this.entityIndex) {
            this.currentObject = (DisplayObject) this.obstacles.elementAt(this.entityIndex);
            // Types 50 and 51 move along forward by size each frame. They are dropped below ground
            // (y < 0, which adds a type 80 effect) or beyond 5000 from the camera, and their
            // parent is then hidden.
            switch (this.currentObject.objectType) {
                case 50:
                case 51:
                    this.currentObject.position.x += this.currentObject.forward.x * this.currentObject.size;
                    this.currentObject.position.y += this.currentObject.forward.y * this.currentObject.size;
                    this.currentObject.position.z += this.currentObject.forward.z * this.currentObject.size;
                    if (this.currentObject.position.y < 0.0F || GameData.distance(this.currentObject.position, this.cameraPoint) > 5000.0F) {
                        this.obstacles.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }

                        if (this.currentObject.position.y < 0.0F) {
                            this.effects.addElement(new DisplayObject(this.currentObject.position, (byte) 80));
                        }
                    } else {
                        this.moveDir = GameData.subtract(this.currentObject.position, this.cameraPoint);
                        this.distance = GameData.length(this.moveDir);
                        GameData.normalize(this.moveDir);
                        this.alignment = GameData.dot(this.moveDir, this.cameraForward);
                        // The cull distance is half the pathLength with integer division, so
                        // pathLength 1001 gives 500.
                        if (this.alignment < 0.1F && this.distance > (float) (this.currentObject.pathLength / 2)) {
                            this.currentObject.enabled = false;
                        } else {
                            this.currentObject.enabled = true;
                        }
                    }

                    // Type 50 turns toward the camera. alignment -1..1 maps to -90..90 degrees
                    // when the camera is level or above, and to 270..90 when below; 0.5 from above
                    // gives 45 degrees, or 512 units.
                    if (this.currentObject.objectType == 50) {
                        this.actorPos.set((int) this.currentObject.position.x, (int) this.currentObject.position.y, (int) this.currentObject.position.z);
                        this.actorAngles.set((int) ((int) this.currentObject.rotation.x * 11.378F),
                                (int) ((int) this.currentObject.rotation.y * 11.378F),
                                (int) ((int) this.currentObject.rotation.z * 11.378F));
                        this.cameraPos2.set(this.cameraPos);
                        this.cameraTarget2.set(this.cameraTarget);
                        this.savedUp.set(this.cameraUp);
                        this.cameraPos.set(0, 0, 0);
                        this.cameraTarget.set(0, 0, -4096);
                        this.cameraUp.set(0, 4096, 0);
                        this.cameraTransform = this.orientedTransform(this.actorPos, this.actorAngles);
                        this.cameraTransform.get(this.matrixValues);
                        this.cameraPos.set(this.cameraPos2);
                        this.cameraTarget.set(this.cameraTarget2);
                        this.cameraUp.set(this.savedUp);
                        this.currentObject.right.x = (float) this.matrixValues[0] / 4096.0F;
                        this.currentObject.right.y = (float) (-this.matrixValues[4]) / 4096.0F;
                        this.currentObject.right.z = (float) (-this.matrixValues[8]) / 4096.0F;
                        this.moveDir = GameData.subtract(this.cameraPoint, this.currentObject.position);
                        GameData.normalize(this.moveDir);
                        this.alignment = GameData.dot(this.moveDir, this.currentObject.right);
                        if (this.cameraPoint.y < this.currentObject.position.y) {
                            this.accelX = this.alignment * -90.0F + 180.0F;
                        } else {
                            this.accelX = this.alignment * 90.0F;
                        }

                        this.currentObject.angle = (int) ((int) this.accelX * 11.378F);
                    }
            }
        }

        // Types 52 and 53 follow the obstacle rules, and only 52 turns toward the camera.
        for (this.entityIndex = 0; this.entityIndex < this.debris.size(); ++this.entityIndex) {
            this.currentObject = (DisplayObject) this.debris.elementAt(this.entityIndex);
            switch (this.currentObject.objectType) {
                case 52:
                case 53:
                    this.currentObject.position.x += this.currentObject.forward.x * this.currentObject.size;
                    this.currentObject.position.y += this.currentObject.forward.y * this.currentObject.size;
                    this.currentObject.position.z += this.currentObject.forward.z * this.currentObject.size;
                    if (this.currentObject.position.y < 0.0F || GameData.distance(this.currentObject.position, this.cameraPoint) > 5000.0F) {
                        this.debris.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }

                        if (this.currentObject.position.y < 0.0F) {
                            this.effects.addElement(new DisplayObject(this.currentObject.position, (byte) 80));
                        }
                    } else {
                        this.moveDir = GameData.subtract(this.currentObject.position, this.cameraPoint);
                        this.distance = GameData.length(this.moveDir);
                        GameData.normalize(this.moveDir);
                        this.alignment = GameData.dot(this.moveDir, this.cameraForward);
                        if (this.alignment < 0.1F && this.distance > (float) (this.currentObject.pathLength / 2)) {
                            this.currentObject.enabled = false;
                        } else {
                            this.currentObject.enabled = true;
                        }
                    }

                    if (this.currentObject.objectType == 52) {
                        this.actorPos.set((int) this.currentObject.position.x, (int) this.currentObject.position.y, (int) this.currentObject.position.z);
                        this.actorAngles.set((int) ((int) this.currentObject.rotation.x * 11.378F),
                                (int) ((int) this.currentObject.rotation.y * 11.378F),
                                (int) ((int) this.currentObject.rotation.z * 11.378F));
                        this.cameraPos2.set(this.cameraPos);
                        this.cameraTarget2.set(this.cameraTarget);
                        this.savedUp.set(this.cameraUp);
                        this.cameraPos.set(0, 0, 0);
                        this.cameraTarget.set(0, 0, -4096);
                        this.cameraUp.set(0, 4096, 0);
                        this.cameraTransform = this.orientedTransform(this.actorPos, this.actorAngles);
                        this.cameraTransform.get(this.matrixValues);
                        this.cameraPos.set(this.cameraPos2);
                        this.cameraTarget.set(this.cameraTarget2);
                        this.cameraUp.set(this.savedUp);
                        this.currentObject.right.x = (float) this.matrixValues[0] / 4096.0F;
                        this.currentObject.right.y = (float) (-this.matrixValues[4]) / 4096.0F;
                        this.currentObject.right.z = (float) (-this.matrixValues[8]) / 4096.0F;
                        this.moveDir = GameData.subtract(this.cameraPoint, this.currentObject.position);
                        GameData.normalize(this.moveDir);
                        this.alignment = GameData.dot(this.moveDir, this.currentObject.right);
                        if (this.cameraPoint.y < this.currentObject.position.y) {
                            this.accelX = this.alignment * -90.0F + 180.0F;
                        } else {
                            this.accelX = this.alignment * 90.0F;
                        }

                        this.currentObject.angle = (int) ((int) this.accelX * 11.378F);
                    }
            }
        }

        this.updateActors();

        // Type 73 is culled like the others but is removed only by distance, never by height.
        for (this.entityIndex = 0; this.entityIndex < this.bullets.size(); ++this.entityIndex) {
            this.currentObject = (DisplayObject) this.bullets.elementAt(this.entityIndex);
            switch (this.currentObject.objectType) {
                case 73:
                    if (GameData.distance(this.currentObject.position, this.cameraPoint) > 5000.0F) {
                        this.bullets.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }
                    }

                    this.moveDir = GameData.subtract(this.currentObject.position, this.cameraPoint);
                    this.distance = GameData.length(this.moveDir);
                    GameData.normalize(this.moveDir);
                    this.alignment = GameData.dot(this.moveDir, this.cameraForward);
                    if (this.alignment < 0.1F && this.distance > (float) (this.currentObject.pathLength / 2)) {
                        this.currentObject.enabled = false;
                    } else {
                        this.currentObject.enabled = true;
                    }
            }
        }

        this.updateEntities();
        updateCollisions();
        // frameIndex cycles from 0 to animFrameMax inclusive, so with 2 it runs 0, 1, 2, 0.
        ++this.frameIndex;
        if (this.frameIndex > this.animFrameMax) {
            this.frameIndex = 0;
        }
    }

}
