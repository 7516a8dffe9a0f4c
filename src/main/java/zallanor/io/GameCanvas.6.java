package zallanor.io;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that holds the camera vectors and the actor, bullet, debris and effect lists, and runs
 * the per-frame actor update. applyActorPose and updateActors write shared scratch fields
 * (entityIndex, currentObject, steerValue, headingVector and others), so another caller would
 * overwrite them.
 */
public final class GameCanvas extends Canvas {
    private Graphics3D renderer;
    private byte phase = 2;
    private int cameraX = -140;
    private DisplayObject player;
    private int enemiesAlive = 0;
    private int combo = 0;
    private AffineTrans cameraTransform = new AffineTrans();
    /**
     * Receives the 12 fixed-point entries of an AffineTrans, a 3x4 matrix read row by row, where
     * 4096 stands for 1.0.
     */
    private int[] matrixValues = new int[12];
    private Vector3D cameraPos;
    private Vector3 cameraPoint;
    private Vector3D cameraTarget;
    private Vector3 cameraForward;
    private Vector3D cameraUp;
    /**
     * Scratch copies that let applyActorPose restore the camera vectors; their contents mean
     * something only inside that method.
     */
    private Vector3D cameraPos2;
    private Vector3D target2;
    private Vector3D up2;
    private Vector3 dirB;
    private float dotProduct = 0.0f;
    private float distance = 0.0f;
    private Vector3 headingVector;
    private int difficulty = 1;
    private float steerValue = 0.0f;
    private Vector3 muzzlePoint;
    private DisplayObject cameraRigB;
    private DisplayObject cameraRigC;
    private Vector effects;
    private Vector bullets;
    private Vector debris;
    private Vector actors;
    private DisplayObject currentObject;
    private Vector3D actorPos;
    private Vector3D actorAngles;
    private Vector3D actorScale;
    private int entityIndex;
    private float cameraYaw;
    private int baseCol = 0;
    private int baseRow = 0;
    private boolean bonusFlag = false;

    /**
     * Recomputes entity.forward, up and right from its position, rotation, scale and angle. Call
     * it again after changing rotation, or the axes still describe the old pose.
     */
    private void applyActorPose(DisplayObject entity) {
        // Position and rotation are truncated toward zero. For example, a yaw of 45.7 becomes 45,
        // and 45 * 11.378 gives 512 engine units.
        this.actorPos.set((int) entity.position.x, (int) entity.position.y, (int) entity.position.z);
        // Rotation is kept in whole degrees; 11.378 = 4096 / 360 converts to the engine's angle units.
        int rotX = (int) entity.rotation.x;
        int rotY = (int) entity.rotation.y;
        int rotZ = (int) entity.rotation.z;
        this.actorAngles.set((int) (rotX * 11.378f), (int) (rotY * 11.378f), (int) (rotZ * 11.378f));
        // The camera vectors are reset to a neutral view while the actor's transform is built, then restored.
        this.cameraPos2.set(this.cameraPos);
        this.target2.set(this.cameraTarget);
        this.up2.set(this.cameraUp);
        this.cameraPos.set(0, 0, 0);
        this.cameraTarget.set(0, 0, -4096);
        this.cameraUp.set(0, 4096, 0);
        this.cameraTransform = axisRotatedTransform(this.actorPos, this.actorAngles, this.actorScale, entity.angle);
        // matrixValues is shared and holds this entity's axes only until the next call.
        this.cameraTransform.get(this.matrixValues);
        this.cameraPos.set(this.cameraPos2);
        this.cameraTarget.set(this.target2);
        this.cameraUp.set(this.up2);
        // Columns of the rotation part become the axes: column 2 gives forward, column 1 gives up
        // and column 0 gives right, with signs flipped as shown. With an identity rotation part
        // (4096 on the diagonal), forward = (0, 0, 1), up = (0, -1, 0) and right = (1, 0, 0).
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
     * machine on shapeType (1, 2, 3, 4, 6). Removal decrements enemiesAlive for type 1 and combo
     * for types 3 to 5, and clears bonusFlag for type 30. Other types are removed without
     * bookkeeping.
     */
    private void updateActors() {
        // size() is read on every pass because actors are removed from the vector inside the loop.
        for (this.entityIndex = 0; this.entityIndex < this.actors.size(); this.entityIndex++) {
            this.currentObject = (DisplayObject) this.actors.elementAt(this.entityIndex);
            switch (this.currentObject.objectType) {
                case (byte) 1:
                    switch (this.currentObject.shapeType) {
                        case (byte) 1:
                            // Shape 1 targets the player but has zero own direction, so it moves
                            // only once lifted near the camera.
                            this.currentObject.facingVector.set(this.player.position);
                            this.currentObject.direction.set(0.0f, 0.0f, 0.0f);
                            // Leaving the level rectangle while still in shape 1 removes the actor
                            // and hides its parent.
                            if ((this.currentObject.position.x < LevelMap.boundaryMin || this.currentObject.position.x > LevelMap.boundaryMax || this.currentObject.position.z < LevelMap.playAreaLimit || this.currentObject.position.z > LevelMap.spawnRange) && this.currentObject.shapeType == (byte) 1) {
                                this.actors.removeElementAt(this.entityIndex);
                                if (this.currentObject.parent != null) {
                                    this.currentObject.parent.hidden = true;
                                }
                                this.enemiesAlive--;
                            }
                            // Within 4096 of the camera the actor climbs straight up at
                            // player.size + 10 per frame. The effect is added only while parent is
                            // null.
                            if (GameData.distance(this.currentObject.position, this.cameraPoint) < 4096.0f) {
                                this.currentObject.direction.set(0.0f, 1.0f, 0.0f);
                                this.currentObject.size = this.player.size + 10.0f;
                                if (this.currentObject.parent == null) {
                                    this.effects.addElement(new DisplayObject(this.currentObject.position, (byte) 60, this.currentObject));
                                }
                            }
                            // Switches to shape 2 once high enough. When the player is below 500,
                            // the actor must be more than 200 above the player; otherwise it only
                            // needs to be above the player's height minus 200. For example, with
                            // the player at y 800, any actor above 600 switches.
                            if (this.player.position.y < 500.0f) {
                                if (this.currentObject.position.y > this.player.position.y + 200.0f) {
                                    this.currentObject.shapeType = (byte) 2;
                                    break;
                                }
                            } else if (this.currentObject.position.y > this.player.position.y - 200.0f) {
                                this.currentObject.shapeType = (byte) 2;
                                break;
                            }
                            break;
                        case (byte) 2:
                            this.currentObject.facingVector.set(this.player.position);
                            // Size is the per-frame speed. When the actor faces against the
                            // player's forward, size eases by 1 per frame toward a quarter of
                            // player.size; otherwise it eases toward player.size + 10. It never
                            // drops below 25. For example, with player.size 40 the target is 10
                            // (held at 25) or 50.
                            this.steerValue = GameData.dot(this.player.forward, this.currentObject.forward);
                            if (this.steerValue < 0.0f) {
                                if (this.currentObject.size > this.player.size / 4.0f) {
                                    this.currentObject.size -= 1.0f;
                                }
                                if (this.currentObject.size < this.player.size / 4.0f) {
                                    this.currentObject.size += 1.0f;
                                }
                                if (this.currentObject.size < 25.0f) {
                                    this.currentObject.size = 25.0f;
                                }
                                break;
                            }
                            if (this.currentObject.size > this.player.size + 10.0f) {
                                this.currentObject.size -= 1.0f;
                            }
                            if (this.currentObject.size < this.player.size + 10.0f) {
                                this.currentObject.size += 1.0f;
                            }
                            if (this.currentObject.size < 25.0f) {
                                this.currentObject.size = 25.0f;
                                break;
                            }
                            break;
                        case (byte) 3:
                            // Picks a waypoint 7000 to 8499 away along one randomly chosen axis,
                            // with up to 999 sideways and a height of 200 to 999. Along z it goes
                            // +z while baseRow < LevelMap.tiles.length, else -z. Along x it goes
                            // +x while baseCol < 3, else -x.
                            this.difficulty = 7000;
                            int randomIndex = GameData.random.nextInt(2);
                            if (randomIndex == 0) {
                                if (this.baseRow < LevelMap.tiles.length) {
                                    // nextInt(100) > 50 holds for 49 of the 100 values, so the
                                    // minus sideways offset is picked slightly less than half the
                                    // time.
                                    if (GameData.random.nextInt(100) > 50) {
                                        this.currentObject.facingVector.set(this.player.position.x - ((float) GameData.random.nextInt(1000)), ((float) GameData.random.nextInt(800)) + 200.0f, this.player.position.z + ((float) this.difficulty) + ((float) GameData.random.nextInt(1500)));
                                    } else {
                                        this.currentObject.facingVector.set(this.player.position.x + ((float) GameData.random.nextInt(1000)), ((float) GameData.random.nextInt(800)) + 200.0f, this.player.position.z + ((float) this.difficulty) + ((float) GameData.random.nextInt(1500)));
                                    }
                                } else if (GameData.random.nextInt(100) > 50) {
                                    this.currentObject.facingVector.set(this.player.position.x - ((float) GameData.random.nextInt(1000)), ((float) GameData.random.nextInt(800)) + 200.0f, this.player.position.z - ((float) this.difficulty) - ((float) GameData.random.nextInt(1500)));
                                } else {
                                    this.currentObject.facingVector.set(this.player.position.x + ((float) GameData.random.nextInt(1000)), ((float) GameData.random.nextInt(800)) + 200.0f, this.player.position.z - ((float) this.difficulty) - ((float) GameData.random.nextInt(1500)));
                                }
                            } else if (this.baseCol < 3) {
                                if (GameData.random.nextInt(100) > 50) {
                                    this.currentObject.facingVector.set(this.player.position.x + ((float) this.difficulty) + ((float) GameData.random.nextInt(1500)), ((float) GameData.random.nextInt(800)) + 200.0f, this.player.position.z - ((float) GameData.random.nextInt(1000)));
                                } else {
                                    this.currentObject.facingVector.set(this.player.position.x + ((float) this.difficulty) + ((float) GameData.random.nextInt(1500)), ((float) GameData.random.nextInt(800)) + 200.0f, this.player.position.z + ((float) GameData.random.nextInt(1000)));
                                }
                            } else if (GameData.random.nextInt(100) > 50) {
                                this.currentObject.facingVector.set(this.player.position.x - ((float) this.difficulty) - ((float) GameData.random.nextInt(1500)), ((float) GameData.random.nextInt(800)) + 200.0f, this.player.position.z - ((float) GameData.random.nextInt(1000)));
                            } else {
                                this.currentObject.facingVector.set(this.player.position.x - ((float) this.difficulty) - ((float) GameData.random.nextInt(1500)), ((float) GameData.random.nextInt(800)) + 200.0f, this.player.position.z + ((float) GameData.random.nextInt(1000)));
                            }
                            // The waypoint is chosen once; shape 4 then flies toward it.
                            this.currentObject.shapeType = (byte) 4;
                            break;
                        case (byte) 4:
                            // Same easing as shape 2, but toward player.size + 20 and with no
                            // floor.
                            if (this.currentObject.size > this.player.size + 20.0f) {
                                this.currentObject.size -= 1.0f;
                            }
                            if (this.currentObject.size < this.player.size + 20.0f) {
                                this.currentObject.size += 1.0f;
                            }
                            if (this.currentObject.parent == null) {
                                this.effects.addElement(new DisplayObject(this.currentObject.position, (byte) 60, this.currentObject));
                                break;
                            }
                            break;
                        case (byte) 6:
                            // Falling state: the actor drops straight down at size per frame while
                            // spinning by spinSpeed degrees on y and z.
                            this.currentObject.direction.set(0.0f, -1.0f, 0.0f);
                            this.currentObject.rotation.y += (float) this.currentObject.spinSpeed;
                            this.currentObject.rotation.z += (float) this.currentObject.spinSpeed;
                            break;
                        default:
                            break;
                    }
                    // The arrival radius is 1250 when the actor faces against the player's forward
                    // and 750 otherwise.
                    this.steerValue = GameData.dot(this.player.forward, this.currentObject.forward);
                    if (this.steerValue < 0.0f) {
                        this.steerValue = 250.0f;
                    } else {
                        this.steerValue = -250.0f;
                    }
                    // On arrival, shape 2 goes to 3 to pick a waypoint. Shape 4 picks another
                    // waypoint while within 3500 of the player; otherwise it goes back to shape 2,
                    // which targets the player.
                    if (GameData.distance(this.currentObject.position, this.currentObject.facingVector) < 1000.0f + this.steerValue) {
                        if (this.currentObject.shapeType == (byte) 2) {
                            this.currentObject.shapeType = (byte) 3;
                        }
                        if (this.currentObject.shapeType == (byte) 4) {
                            if (GameData.distance(this.currentObject.position, this.player.position) < 3500.0f) {
                                this.currentObject.shapeType = (byte) 3;
                            } else {
                                this.currentObject.shapeType = (byte) 2;
                            }
                        }
                    }
                    // A shape 4 actor more than 3500 from the player drops its waypoint at once.
                    if (GameData.distance(this.currentObject.position, this.player.position) > 3500.0f && this.currentObject.shapeType == (byte) 4) {
                        this.currentObject.shapeType = (byte) 2;
                    }
                    // The axes must match the current rotation before steering reads them.
                    applyActorPose(this.currentObject);
                    if (this.currentObject.shapeType != (byte) 6) {
                        this.headingVector = GameData.normalize(GameData.subtract(this.currentObject.facingVector, this.currentObject.position));
                        this.steerValue = GameData.dot(this.headingVector, this.currentObject.forward);
                        // The actor turns 15 degrees per frame while its heading is more than
                        // about 26 degrees off (dot below 0.9), and 1 degree when nearly aligned.
                        // The test uses abs, so a heading almost straight behind also gets the 1
                        // degree rate.
                        if (Math.abs(this.steerValue) < 0.9f) {
                            this.cameraYaw = 15.0f;
                        } else {
                            this.cameraYaw = 1.0f;
                        }
                        this.headingVector = GameData.normalize(GameData.subtract(this.currentObject.facingVector, this.currentObject.position));
                        this.steerValue = GameData.dot(this.headingVector, this.currentObject.right);
                        // A target on the negative right side turns the actor by +yaw; on the
                        // positive side, by -yaw.
                        if (this.steerValue < 0.0f) {
                            this.steerValue = this.cameraYaw;
                        } else {
                            this.steerValue = -this.cameraYaw;
                        }
                        this.currentObject.rotation.y += this.steerValue;
                        // One wrap per frame keeps yaw within -360 to 360, given steps of at most
                        // 15.
                        if (this.currentObject.rotation.y > 360.0f) {
                            this.currentObject.rotation.y -= 360.0f;
                        }
                        if (this.currentObject.rotation.y < -360.0f) {
                            this.currentObject.rotation.y += 360.0f;
                        }
                        // Shape 1 never pitches. Other shapes pitch 2 degrees toward the target,
                        // and below y 250 they always pitch +5.
                        if (this.currentObject.shapeType != (byte) 1) {
                            this.steerValue = GameData.dot(this.headingVector, this.currentObject.up);
                            if (this.steerValue < 0.0f) {
                                this.steerValue = -2.0f;
                            } else {
                                this.steerValue = 2.0f;
                            }
                            if (this.currentObject.position.y < 250.0f && this.currentObject.shapeType != (byte) 1) {
                                this.steerValue = 5.0f;
                            }
                            this.currentObject.rotation.x += this.steerValue;
                            if (this.currentObject.rotation.x > 360.0f) {
                                this.currentObject.rotation.x -= 360.0f;
                            }
                            if (this.currentObject.rotation.x < -360.0f) {
                                this.currentObject.rotation.x += 360.0f;
                            }
                        }
                    }
                    // The axes are recomputed so the firing test and the movement below use the
                    // turned pose.
                    applyActorPose(this.currentObject);
                    this.dotProduct = GameData.dot(this.headingVector, this.currentObject.forward);
                    // Only shape 2 fires, and only while aimed within about 26 degrees; state
                    // counts down on aimed frames only. Model 12 launches a linked pair (53 and
                    // 54, each the other's parent) every 20th aimed frame. Other models drop a 53,
                    // plus a 74 effect 150 units ahead, every 5th aimed frame.
                    if (this.dotProduct > 0.9f && this.currentObject.shapeType == (byte) 2) {
                        if (this.currentObject.state > 0) {
                            this.currentObject.state = (byte) (this.currentObject.state - 1);
                        }
                        if (this.currentObject.state == 0) {
                            if (this.currentObject.modelId == (byte) 12) {
                                this.cameraRigB = new DisplayObject(this.currentObject.position, this.currentObject.forward, this.currentObject.rotation, (byte) 53);
                                this.cameraRigC = new DisplayObject(this.currentObject.position, this.currentObject.forward, this.currentObject.rotation, (byte) 54);
                                this.cameraRigB.parent = this.cameraRigC;
                                this.cameraRigC.parent = this.cameraRigB;
                                this.debris.addElement(this.cameraRigB);
                                this.effects.addElement(this.cameraRigC);
                                this.currentObject.state = (byte) 20;
                            } else {
                                this.debris.addElement(new DisplayObject(this.currentObject.position, this.currentObject.forward, this.currentObject.rotation, (byte) 53));
                                this.currentObject.state = (byte) 5;
                                this.muzzlePoint = GameData.add(this.currentObject.position, GameData.scale(this.currentObject.forward, 150.0f));
                                this.effects.addElement(new DisplayObject(this.muzzlePoint, (byte) 74));
                            }
                        }
                    }
                    if (this.currentObject.shapeType == (byte) 2 || this.currentObject.shapeType == (byte) 4) {
                        // Direction moves halfway to forward each frame, so the path bends
                        // smoothly. For example, (0, 1, 0) with forward (0, 0, 1) gives (0, 0.5,
                        // 0.5), then (0, 0.25, 0.75).
                        this.currentObject.direction.x = (this.currentObject.direction.x / 2.0f) + (this.currentObject.forward.x / 2.0f);
                        this.currentObject.direction.y = (this.currentObject.direction.y / 2.0f) + (this.currentObject.forward.y / 2.0f);
                        this.currentObject.direction.z = (this.currentObject.direction.z / 2.0f) + (this.currentObject.forward.z / 2.0f);
                    }
                    // Position advances by direction times size, so size is the speed in world
                    // units per frame.
                    this.currentObject.position.x += this.currentObject.direction.x * this.currentObject.size;
                    this.currentObject.position.y += this.currentObject.direction.y * this.currentObject.size;
                    this.currentObject.position.z += this.currentObject.direction.z * this.currentObject.size;
                    // Actors more than 8192 from the camera are removed and enemiesAlive is
                    // decremented.
                    if (GameData.distance(this.currentObject.position, this.cameraPoint) > 8192.0f) {
                        this.actors.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }
                        this.enemiesAlive--;
                    }
                    // Leaving the level rectangle turns any non-falling actor into shape 6. It
                    // spawns a 78 effect, plus either a 62 effect with size 30 or a 60 effect with
                    // size 25.
                    if ((this.currentObject.position.x < LevelMap.boundaryMin || this.currentObject.position.x > LevelMap.boundaryMax || this.currentObject.position.z < LevelMap.playAreaLimit || this.currentObject.position.z > LevelMap.spawnRange) && this.currentObject.shapeType != (byte) 6) {
                        this.cameraRigC = new DisplayObject(this.currentObject.position, (byte) 78);
                        this.effects.addElement(this.cameraRigC);
                        this.currentObject.shapeType = (byte) 6;
                        int nextInt = GameData.random.nextInt(2);
                        if (nextInt == 0) {
                            this.effects.addElement(new DisplayObject(this.currentObject.position, (byte) 62, this.currentObject));
                            this.currentObject.size = 30.0f;
                        } else {
                            this.effects.addElement(new DisplayObject(this.currentObject.position, (byte) 60, this.currentObject));
                            this.currentObject.size = 25.0f;
                        }
                    }
                    // Reaching y below 0 ends the actor. It spawns effects 78 and 66 and a 73 in
                    // bullets, then the actor is removed. The tile at [linkId][targetId] is set to
                    // 25 unless either id is -1. The break skips the visibility test below.
                    if (this.currentObject.position.y < 0.0f) {
                        this.effects.addElement(new DisplayObject(this.currentObject.position, (byte) 78));
                        this.bullets.addElement(new DisplayObject(this.currentObject.position, (byte) 73));
                        this.effects.addElement(new DisplayObject(this.currentObject.position, (byte) 66));
                        this.actors.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }
                        this.enemiesAlive--;
                        if (!(this.currentObject.linkId == -1 || this.currentObject.targetId == -1)) {
                            LevelMap.tiles[this.currentObject.linkId][this.currentObject.targetId] = 25;
                        }
                        checkStageComplete();
                        break;
                    }
                    // Actors behind the camera and farther than half their path length are not drawn.
                    this.dirB = GameData.subtract(this.currentObject.position, this.cameraPoint);
                    this.distance = GameData.length(this.dirB);
                    GameData.normalize(this.dirB);
                    this.dotProduct = GameData.dot(this.dirB, this.cameraForward);
                    // A dot of 0.1 is about 84 degrees from the camera's forward. Only actors
                    // outside that cone and farther than pathLength / 2 are hidden; this is
                    // integer division, so 3000 gives 1500.
                    if (this.dotProduct < 0.1f && this.distance > ((float) (this.currentObject.pathLength / 2))) {
                        this.currentObject.enabled = false;
                        break;
                    }
                    this.currentObject.enabled = true;
                    break;
                case (byte) 2:
                    // Within 1500 of the player, the actor moves forward at player speed but never
                    // rises above the player. Beyond that, it moves backward at a quarter of
                    // player speed and never goes below y 0.
                    if (GameData.distance(this.currentObject.position, this.player.position) < 1500.0f) {
                        this.currentObject.size = this.player.size;
                        this.currentObject.position.x += this.currentObject.direction.x * this.currentObject.size;
                        this.currentObject.position.y += this.currentObject.direction.y * this.currentObject.size;
                        this.currentObject.position.z += this.currentObject.direction.z * this.currentObject.size;
                        if (this.currentObject.position.y > this.player.position.y) {
                            this.currentObject.position.y = this.player.position.y;
                        }
                    } else {
                        this.currentObject.size = (-this.player.size) / 4.0f;
                        this.currentObject.position.x += this.currentObject.direction.x * this.currentObject.size;
                        this.currentObject.position.y += this.currentObject.direction.y * this.currentObject.size;
                        this.currentObject.position.z += this.currentObject.direction.z * this.currentObject.size;
                        if (this.currentObject.position.y < 0.0f) {
                            this.currentObject.position.y = 0.0f;
                        }
                    }
                    // Removed past 5000 from the camera without touching enemiesAlive.
                    if (GameData.distance(this.currentObject.position, this.cameraPoint) > 5000.0f) {
                        this.actors.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }
                    }
                    this.dirB = GameData.subtract(this.currentObject.position, this.cameraPoint);
                    this.distance = GameData.length(this.dirB);
                    GameData.normalize(this.dirB);
                    this.dotProduct = GameData.dot(this.dirB, this.cameraForward);
                    if (this.dotProduct < 0.1f && this.distance > ((float) (this.currentObject.pathLength / 2))) {
                        this.currentObject.enabled = false;
                        break;
                    }
                    this.currentObject.enabled = true;
                    break;
                case (byte) 3:
                case (byte) 4:
                case (byte) 5:
                    // Active only within 3500 of the camera or once player.size exceeds 30. These
                    // types aim at GameData.targetPoint and never change their position.
                    if (GameData.distance(this.currentObject.position, this.cameraPoint) < 3500.0f || this.player.size > 30.0f) {
                        applyActorPose(this.currentObject);
                        this.currentObject.facingVector.set(GameData.targetPoint);
                        this.headingVector = GameData.normalize(GameData.subtract(this.currentObject.facingVector, this.currentObject.position));
                        this.steerValue = GameData.dot(this.headingVector, this.currentObject.forward);
                        if (Math.abs(this.steerValue) < 0.9f) {
                            this.cameraYaw = 15.0f;
                        } else {
                            this.cameraYaw = 1.0f;
                        }
                        this.headingVector = GameData.normalize(GameData.subtract(this.currentObject.facingVector, this.currentObject.position));
                        this.steerValue = GameData.dot(this.headingVector, this.currentObject.right);
                        if (this.steerValue < 0.0f) {
                            this.steerValue = this.cameraYaw;
                        } else {
                            this.steerValue = -this.cameraYaw;
                        }
                        this.currentObject.rotation.y += this.steerValue;
                        if (this.currentObject.rotation.y > 360.0f) {
                            this.currentObject.rotation.y -= 360.0f;
                        }
                        if (this.currentObject.rotation.y < -360.0f) {
                            this.currentObject.rotation.y += 360.0f;
                        }
                        // Pitch steps 1 degree here, against 2 for type 1 actors.
                        this.steerValue = GameData.dot(this.headingVector, this.currentObject.up);
                        if (this.steerValue < 0.0f) {
                            this.steerValue = -1.0f;
                        } else {
                            this.steerValue = 1.0f;
                        }
                        this.currentObject.rotation.x += this.steerValue;
                        if (this.currentObject.rotation.x > 360.0f) {
                            this.currentObject.rotation.x -= 360.0f;
                        }
                        if (this.currentObject.rotation.x < -360.0f) {
                            this.currentObject.rotation.x += 360.0f;
                        }
                        applyActorPose(this.currentObject);
                        this.dotProduct = GameData.dot(this.headingVector, this.currentObject.forward);
                        // Fires every 5th aimed frame, the same as a shape 2 actor whose model is
                        // not 12.
                        if (this.dotProduct > 0.9f) {
                            if (this.currentObject.state > 0) {
                                this.currentObject.state = (byte) (this.currentObject.state - 1);
                            }
                            if (this.currentObject.state == 0) {
                                this.debris.addElement(new DisplayObject(this.currentObject.position, this.currentObject.forward, this.currentObject.rotation, (byte) 53));
                                this.currentObject.state = (byte) 5;
                                this.muzzlePoint = GameData.add(this.currentObject.position, GameData.scale(this.currentObject.forward, 150.0f));
                                this.effects.addElement(new DisplayObject(this.muzzlePoint, (byte) 74));
                            }
                        }
                    }
                    if (GameData.distance(this.currentObject.position, this.cameraPoint) > 5000.0f) {
                        this.actors.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }
                        // Losing one of these types decrements combo rather than enemiesAlive.
                        this.combo--;
                    }
                    this.dirB = GameData.subtract(this.currentObject.position, this.cameraPoint);
                    this.distance = GameData.length(this.dirB);
                    GameData.normalize(this.dirB);
                    this.dotProduct = GameData.dot(this.dirB, this.cameraForward);
                    if (this.dotProduct < 0.1f && this.distance > ((float) (this.currentObject.pathLength / 2))) {
                        this.currentObject.enabled = false;
                        break;
                    }
                    this.currentObject.enabled = true;
                    break;
                case (byte) 6:
                    if (GameData.distance(this.currentObject.position, this.cameraPoint) > 5000.0f) {
                        this.actors.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }
                    }
                    this.dirB = GameData.subtract(this.currentObject.position, this.cameraPoint);
                    this.distance = GameData.length(this.dirB);
                    GameData.normalize(this.dirB);
                    this.dotProduct = GameData.dot(this.dirB, this.cameraForward);
                    if (this.dotProduct < 0.1f && this.distance > ((float) (this.currentObject.pathLength / 2))) {
                        this.currentObject.enabled = false;
                        break;
                    }
                    this.currentObject.enabled = true;
                    break;
                case (byte) 7:
                    this.dirB = GameData.subtract(this.currentObject.position, this.cameraPoint);
                    this.distance = GameData.length(this.dirB);
                    GameData.normalize(this.dirB);
                    this.dotProduct = GameData.dot(this.dirB, this.cameraForward);
                    if (this.dotProduct < 0.1f && this.distance > ((float) (this.currentObject.pathLength / 2))) {
                        this.currentObject.enabled = false;
                    } else {
                        this.currentObject.enabled = true;
                    }
                    // Type 7 is never removed; past 8200 it is hidden regardless of direction.
                    if (this.distance > 8200.0f) {
                        this.currentObject.enabled = false;
                        break;
                    }
                    break;
                case (byte) 8:
                    if (GameData.distance(this.currentObject.position, this.cameraPoint) > 5000.0f) {
                        this.actors.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }
                    }
                    this.dirB = GameData.subtract(this.currentObject.position, this.cameraPoint);
                    this.distance = GameData.length(this.dirB);
                    GameData.normalize(this.dirB);
                    this.dotProduct = GameData.dot(this.dirB, this.cameraForward);
                    if (this.dotProduct < 0.1f && this.distance > ((float) (this.currentObject.pathLength / 2))) {
                        this.currentObject.enabled = false;
                        break;
                    }
                    this.currentObject.enabled = true;
                    break;
                case (byte) 9:
                    // Follows the player's height, but not below 200.
                    this.currentObject.position.y = this.player.position.y;
                    if (this.currentObject.position.y < 200.0f) {
                        this.currentObject.position.y = 200.0f;
                    }
                    if (GameData.distance(this.currentObject.position, this.cameraPoint) > 5000.0f) {
                        this.actors.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }
                    }
                    this.dirB = GameData.subtract(this.currentObject.position, this.cameraPoint);
                    this.distance = GameData.length(this.dirB);
                    GameData.normalize(this.dirB);
                    this.dotProduct = GameData.dot(this.dirB, this.cameraForward);
                    if (this.dotProduct < 0.1f && this.distance > ((float) (this.currentObject.pathLength / 2))) {
                        this.currentObject.enabled = false;
                        break;
                    }
                    this.currentObject.enabled = true;
                    break;
                case (byte) 30:
                    if (GameData.distance(this.currentObject.position, this.cameraPoint) > 5000.0f) {
                        this.actors.removeElementAt(this.entityIndex);
                        if (this.currentObject.parent != null) {
                            this.currentObject.parent.hidden = true;
                        }
                        // Losing the type 30 actor clears bonusFlag.
                        this.bonusFlag = false;
                    }
                    this.dirB = GameData.subtract(this.currentObject.position, this.cameraPoint);
                    this.distance = GameData.length(this.dirB);
                    GameData.normalize(this.dirB);
                    this.dotProduct = GameData.dot(this.dirB, this.cameraForward);
                    if (this.dotProduct < 0.1f && this.distance > ((float) (this.currentObject.pathLength / 2))) {
                        this.currentObject.enabled = false;
                        break;
                    }
                    this.currentObject.enabled = true;
                    break;
                default:
                    break;
            }
        }
    }
}
