package zallanor.io;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas
{
    /**@brief 3D绘图对象*/
    private Graphics3D graphics3D;
    /**@brief 游戏当前阶段*/
    private byte gameState = 2;
    /**@brief 游戏光源*/
    private Light light;
    /**@brief 备用游戏光源*/
    private Light secondLight;
    /**@brief 时间标记*/
    private long timeStamp = 0L;
    /**@brief 游戏菜单*/
    private TextMenu menu;
    /**@brief 第二个游戏菜单*/
    private TextMenu secondMenu;
    /**@brief 游戏相机参数*/
    private int cameraStep = 0;
    /**@brief 游戏相机参数*/
    private int cameraDistance = 2000;
    /**@brief 游戏相机参数*/
    private int cameraX = -500;
    /**@brief 游戏相机参数*/
    private int cameraY = 0;
    /**@brief 游戏相机参数*/
    private int cameraZ = -550;
    /**@brief 游戏相机参数*/
    private int cameraPitch = -120;
    /**@brief 游戏相机参数*/
    private int cameraYaw = 270;
    /**@brief 游戏相机参数*/
    private int cameraRoll = 0;
    /**@brief 播放器*/
    private Player player = null;
    /**@brief 播放器音量控制*/
    private VolumeControl volumeControl = null;
    /**@brief 游戏音量*/
    private byte volume = 1;
    /**@brief 帧计数*/
    private int frameCount;
    /**@brief 游戏暂停标志*/
    private boolean paused = false;
    /**@brief 游戏结束标志*/
    private boolean gameOver = false;
    /**@brief 游戏播放音效标志*/
    private boolean soundPlaying = false;
    /**@brief 游戏运行标志*/
    private boolean running = true;
    /**@brief 游戏数值*/
    private int score = 0;
    /**@brief 游戏计数值*/
    private int counter = 0;
    /**@brief 游戏计数值*/
    private int secondCounter = 0;
    /**@brief 游戏变换矩阵*/
    private AffineTrans trans = new AffineTrans();
    /**@brief 用于返回变换矩阵的数据*/
    private int[] transData = new int[12];
    /**@brief 相机位置*/
    private Vector3D eyePosition;
    /**@brief 观察点位置*/
    private Vector3 viewPosition;
    /**@brief 相机朝向*/
    private Vector3D lookVector;
    /**@brief 观察方向*/
    private Vector3 viewDirection;
    /**@brief 相机上向量*/
    private Vector3D upVector;
    /**@brief 暂存的相机位置*/
    private Vector3D savedEyePosition;
    /**@brief 暂存的相机朝向*/
    private Vector3D savedLookVector;
    /**@brief 暂存的相机上向量*/
    private Vector3D savedUpVector;
    /**@brief 辅助向量*/
    private Vector3D auxVector;
    /**@brief 辅助向量*/
    private Vector3D secondAuxVector;
    /**@brief 临时点*/
    private Vector3 tempPoint;
    /**@brief 临时点*/
    private Vector3 secondTempPoint;
    /**@brief 临时点*/
    private Vector3 thirdTempPoint;
    /**@brief 游戏作弊标志*/
    private boolean cheatFlag = false;
    /**@brief 游戏作弊开启标志*/
    private boolean cheatEnabled = false;
    /**@brief 观察点与对象之间的方向*/
    private Vector3 direction;
    /**@brief 对象朝向角度*/
    private float facingAngle = 0.0F;
    /**@brief 方向与观察方向的点积*/
    private float viewDot = 0.0F;
    /**@brief 距离*/
    private float dist = 0.0F;
    /**@brief 计算得到的点*/
    private Vector3 point;
    /**@brief 带偏移的跟随点*/
    private Vector3 offsetPoint;
    /**@brief 新建的显示对象*/
    private DisplayObject newObject;
    /**@brief 显示对象列表*/
    private Vector objects;
    /**@brief 当前处理的显示对象*/
    private DisplayObject current;
    /**@brief 对象位置*/
    private Vector3D objectPosition;
    /**@brief 对象角度*/
    private Vector3D objectRotation;
    /**@brief 显示对象索引*/
    private int objectIndex;
    /**@brief 插值步数计数*/
    private float step;
    /**@brief 插值总步数*/
    private float steps;
    /**@brief 音效数组*/
    private static SoundPlayer[] sounds = new SoundPlayer[GameData.soundPaths.length];
    /**@brief 音效索引*/
    private byte soundIndex = 0;
    /**@brief 计时器*/
    private long missileTimer = 0L;
    /**@brief 计时器*/
    private long boostTimer = 0L;
    /**@brief 计时器*/
    private long repairTimer = 0L;

    /**
     * @brief 更新显示对象列表中每个对象的状态，并移除过期或不可见的对象
     */
    private void updateObjects()
    {
        // objectIndex is a field rather than a local, so any code that also sets it changes where
        // this loop resumes.
        objectIndex = 0;
        while(objectIndex < objects.size())
        {
            current = (DisplayObject)objects.elementAt(objectIndex);
            switch(current.objectType)
            {
                case 45:
                    current.position.x = current.position.x + (current.forward.x * current.size);
                    current.position.y = current.position.y + (current.forward.y * current.size);
                    current.position.z = current.position.z + (current.forward.z * current.size);
                    current.rotation.x = current.rotation.x + current.offsetX;
                    current.rotation.y = current.rotation.y + current.offsetY;
                    current.rotation.z = current.rotation.z + current.offsetZ;
                    // The object is dropped when it goes below y = 0, rises above 1.5 times
                    // maxLife, or gets more than 5000 units from the viewer. On removal its parent
                    // is marked hidden.
                    if (current.position.y < 0 || current.position.y > current.maxLife * 1.5f || GameData.distance(current.position, viewPosition) > 5000.0f)
                    {
                        objects.removeElementAt(objectIndex);
                        // The parent is only marked hidden here, and it stays in the list.
                        if (current.parent != null)
                        {
                            current.parent.hidden = true;
                        }
                    }
                    else
                    {
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        // A dot below 0.1 means the object lies more than about 84 degrees off the
                        // view direction. It is only switched off when it is also farther than
                        // half its pathLength, so near objects that overlap the view edge stay
                        // enabled. This type is disabled rather than removed.
                        if (viewDot < 0.1f && dist > current.pathLength / 2)
                        {
                            current.enabled = false;
                        }
                        else
                        {
                            current.enabled = true;
                        }
                    }
                    break;

                case 54:
                    // After the lifetime runs out, the beam stays in the list but shrinks scale.x
                    // by 1 per update. It is removed only once scale.x drops below 1.
                    if (-- current.lifetime < 0)
                    {
                        current.hidden = true;
                    }
                    if (current.hidden)
                    {
                        current.scale.x -= 1.0f;
                        if (current.scale.x < 1.0f)
                        {
                            objects.removeElementAt(objectIndex);
                            if (current.parent != null)
                            {
                                // On removal, the owner's parent link is cleared. The same pattern
                                // follows every emitter below that has a parent.
                                current.parent.parent = null;
                            }
                        }
                    }
                    else
                    {
                        // While active, the beam is pinned 100 units behind its parent along its
                        // own forward axis. It reads parent.position, so parent must not be null
                        // here.
                        point = GameData.add(current.parent.position, GameData.scale(current.forward, - 100.0f));
                        current.position.set(point);
                        // The width grows by 100 per update while below 500. From 0 it reaches 500
                        // after five updates.
                        if (current.scale.y < 500.0f)
                        {
                            current.scale.y += 100.0f;
                        }
                        // The length is the travel distance from startPosition plus the current
                        // width.
                        current.scale.z = GameData.distance(current.startPosition, current.position) + current.scale.y;
                    }
                    objectPosition.set((int)current.position.x, (int)current.position.y, (int)current.position.z);
                    int rotX;
                    int rotY;
                    int rotZ;
                    // 角度(0~360)转换为4096制单位
                    objectRotation.set((int)((rotX = (int)current.rotation.x) * 11.378f), (int)((rotY = (int)current.rotation.y) * 11.378f), (int)((rotZ = (int)current.rotation.z) * 11.378f));
                    // The camera fields are swapped for a fixed pose (eye at the origin, looking
                    // down -Z with +Y up) around the orientedTransform call. They are restored
                    // right after trans.get, so the rest of the frame still works from the real
                    // camera. Keep the restore after the get and before any other use of these
                    // fields.
                    savedEyePosition.set(eyePosition);
                    savedLookVector.set(lookVector);
                    savedUpVector.set(upVector);
                    eyePosition.set(0, 0, 0);
                    lookVector.set(0, 0, - 4096);
                    upVector.set(0, 4096, 0);
                    trans = orientedTransform(objectPosition, objectRotation);
                    trans.get(transData);
                    eyePosition.set(savedEyePosition);
                    lookVector.set(savedLookVector);
                    upVector.set(savedUpVector);
                    // AffineTrans.get fills a 3x4 row-major matrix, so indices 0, 4 and 8 are the
                    // first column, the object's local X axis. Dividing by 4096 turns the
                    // fixed-point value, where 4096 is 1.0, into a float. The Y and Z parts are
                    // negated to match the sign of the float vectors.
                    current.right.x = transData[0] / 4096.0f;
                    current.right.y = - transData[4] / 4096.0f;
                    current.right.z = - transData[8] / 4096.0f;
                    direction = GameData.subtract(viewPosition, current.position);
                    GameData.normalize(direction);
                    viewDot = GameData.dot(direction, current.right);
                    // The dot product (-1..1) of the viewer direction with the object's right axis
                    // becomes a facing angle. From below, the range 1..-1 maps to 90..270, with 0
                    // giving 180. From above it maps to 90..-90, with 0 giving 0.
                    if (viewPosition.y < current.position.y)
                    {
                        facingAngle = viewDot * - 90.0f + 180.0f;
                    }
                    else
                    {
                        facingAngle = viewDot * 90.0f;
                    }
                    int angleDegrees;
                    // The facing angle is truncated to whole degrees and then scaled to 4096
                    // units. For example, 90 degrees gives 1024 and 180 gives 2048.
                    current.angle = (int)((angleDegrees = (int)facingAngle) * 11.378f);
                    break;
                
                case 55:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    break;
                
                case 56:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                        if (current.parent != null)
                        {
                            current.parent.parent = null;
                        }
                    }
                    else
                    {
                        if (current.velocity.x == 0.0f)
                        {
                            dist = GameData.distance(current.parent.position, current.previousPosition);
                            // A new type 55 segment is emitted once the owner has moved more than
                            // 30 units from the last emit point. Each segment stores its length
                            // vector in position and its unit direction in forward.
                            if (dist > 30.0f)
                            {
                                newObject = new DisplayObject(current.previousPosition, (byte)55, current.parent, (byte)0);
                                point = GameData.subtract(current.parent.position, current.previousPosition);
                                // The raw segment vector has to be copied into position before
                                // normalize runs. normalize works on point itself, the same way
                                // direction is normalized in place above, so after that call point
                                // only holds the unit forward direction.
                                newObject.position.set(point);
                                newObject.forward = GameData.normalize(point);
                                objects.addElement(newObject);
                                current.previousPosition.set(current.parent.position);
                            }
                        }
                        if (current.velocity.x != 0.0f)
                        {
                            // A non-zero velocity.x offsets the emitter from the owner along its
                            // right, up and forward axes by velocity.x, .y and .z. When velocity.x
                            // is zero the trail follows the owner's position directly.
                            offsetPoint = GameData.add(current.parent.position, GameData.scale(current.parent.right, current.velocity.x));
                            offsetPoint = GameData.add(offsetPoint, GameData.scale(current.parent.up, current.velocity.y));
                            offsetPoint = GameData.add(offsetPoint, GameData.scale(current.parent.forward, current.velocity.z));
                            dist = GameData.distance(offsetPoint, current.previousPosition);
                            if (dist > 30.0f)
                            {
                                newObject = new DisplayObject(current.previousPosition, (byte)55, current.parent, (byte)0);
                                point = GameData.subtract(offsetPoint, current.previousPosition);
                                newObject.position.set(point);
                                newObject.forward = GameData.normalize(point);
                                objects.addElement(newObject);
                                current.previousPosition.set(offsetPoint);
                            }
                        }
                    }
                    break;
                
                case 57:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                        // When the lifetime runs out, the object is swapped for a type 59 at the
                        // same position.
                        objects.addElement(new DisplayObject(current.position, (byte)59, current.parent, (byte)0));
                    }
                    else
                    {
                        current.rotation.z += current.spinSpeed;
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        // Same visibility cull used by the effect types below: behind or beside
                        // the viewer (dot below 0.1) and farther than half of scale.x, the effect
                        // is removed outright.
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;
                
                case 58:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                        if (current.parent != null)
                        {
                            current.parent.parent = null;
                        }
                    }
                    else
                    {
                        dist = GameData.distance(current.parent.position, current.previousPosition);
                        if (dist > current.scale.x / 2.0f)
                        {
                            // The gap since the last spawn is filled with puffs spaced half of
                            // scale.x apart. For example, dist 250 with scale.x 100 gives steps 5,
                            // so puffs go at t = 0, 0.2, 0.4, 0.6 and 0.8. With steps 5.4 a sixth
                            // puff goes at t = 5/5.4. This needs scale.x above zero, or steps is
                            // not finite.
                            steps = dist / (current.scale.x / 2.0f);
                            step = 0.0f;
                            while (step < steps)
                            {
                                // lerp with t = 0 returns the owner's current position, so the
                                // first puff always sits on the owner and the rest trail back
                                // toward previousPosition.
                                point = GameData.lerp(current.parent.position, current.previousPosition, step / steps);
                                objects.addElement(new DisplayObject(point, (byte)57, current.parent, (byte)0));
                                step++;
                            }
                            // previousPosition only moves once a gap has been filled. Small
                            // movements add up over frames until they pass the spacing threshold.
                            current.previousPosition.set(current.parent.position);
                        }
                    }
                    break;
                
                case 59:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    else
                    {
                        current.rotation.z += current.spinSpeed;
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;
                
                case 60:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                        if (current.parent != null)
                        {
                            current.parent.parent = null;
                        }
                    }
                    else
                    {
                        // An acceleration.x of zero means the trail follows the owner's own
                        // position. Any other value offsets the emitter along the owner's right,
                        // up and forward axes by acceleration.x, .y and .z.
                        if (current.acceleration.x == 0.0f)
                        {
                            dist = GameData.distance(current.parent.position, current.previousPosition);
                            if (dist > current.scale.x / 2.0f)
                            {
                                steps = dist / (current.scale.x / 2.0f);
                                step = 0.0f;
                                while (step < steps)
                                {
                                    point = GameData.lerp(current.parent.position, current.previousPosition, step / steps);
                                    objects.addElement(new DisplayObject(point, (byte)59, current.parent, (byte)0));
                                    step++;
                                }
                                current.previousPosition.set(current.parent.position);
                            }
                        }
                        if (current.acceleration.x != 0.0f)
                        {
                            offsetPoint = GameData.add(current.parent.position, GameData.scale(current.parent.right, current.acceleration.x));
                            offsetPoint = GameData.add(offsetPoint, GameData.scale(current.parent.up, current.acceleration.y));
                            offsetPoint = GameData.add(offsetPoint, GameData.scale(current.parent.forward, current.acceleration.z));
                            dist = GameData.distance(offsetPoint, current.previousPosition);
                            if (dist > current.scale.x / 2.0f)
                            {
                                steps = dist / (current.scale.x / 2.0f);
                                step = 0.0f;
                                while (step < steps)
                                {
                                    point = GameData.lerp(offsetPoint, current.previousPosition, step / steps);
                                    newObject = new DisplayObject(point, (byte)59, current.parent, (byte)0);
                                    objects.addElement(newObject);
                                    step++;
                                }
                                current.previousPosition.set(offsetPoint);
                            }
                        }
                    }
                    break;
                
                case 61:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                        if (current.collidable)
                        {
                            objects.addElement(new DisplayObject(current.position, (byte)59, current.parent, (byte)0));
                        }
                    }
                    else
                    {
                        // A random angle every update gives the flicker. On expiry a type 59
                        // follows only when collidable is set.
                        current.rotation.z = GameData.random.nextInt(360);
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;
                
                case 62:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                        if (current.parent != null)
                        {
                            current.parent.parent = null;
                        }
                    }
                    else
                    {
                        dist = GameData.distance(current.parent.position, current.previousPosition);
                        if (dist > current.scale.x / 2.0f)
                        {
                            steps = dist / (current.scale.x / 2.0f);
                            step = 0.0f;
                            while (step < steps)
                            {
                                point = GameData.lerp(current.parent.position, current.previousPosition, step / steps);
                                objects.addElement(new DisplayObject(point, (byte)61, current.parent, (byte)0));
                                step++;
                            }
                            current.previousPosition.set(current.parent.position);
                        }
                    }
                    break;
                
                case 63:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    else
                    {
                        current.rotation.z += current.spinSpeed;
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;
                
                case 64:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                        if (current.parent != null)
                        {
                            current.parent.parent = null;
                        }
                    }
                    else
                    {
                        dist = GameData.distance(current.parent.position, current.previousPosition);
                        if (dist > current.scale.x / 2.0f)
                        {
                            steps = dist / (current.scale.x / 2.0f);
                            step = 0.0f;
                            while (step < steps)
                            {
                                point = GameData.lerp(current.parent.position, current.previousPosition, step / steps);
                                objects.addElement(new DisplayObject(point, (byte)63, current.parent, (byte)0));
                                step++;
                            }
                            current.previousPosition.set(current.parent.position);
                        }
                    }
                    break;
                
                case 65:
                    dist = GameData.distance(current.position, viewPosition);
                    // Within 300 units of the viewer, lifetime is forced to 0. The decrement below
                    // then takes it to -1, so the object is removed in this same update.
                    if (dist < 300.0f)
                    {
                        current.lifetime = 0;
                    }
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    else
                    {
                        current.position.x = current.position.x + (current.forward.x * current.size);
                        current.position.y = current.position.y + (current.forward.y * current.size);
                        current.position.z = current.position.z + (current.forward.z * current.size);
                        current.rotation.z += current.spinSpeed;
                        current.scale.x -= 1.0f;
                        current.scale.y -= 1.0f;
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;
                
                case 66:
                    dist = GameData.distance(current.position, viewPosition);
                    // Same early removal as above, but at 500 units.
                    if (dist < 500.0f)
                    {
                        current.lifetime = 0;
                    }
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                        if (current.parent != null)
                        {
                            current.parent.parent = null;
                        }
                    }
                    else if (current.thickness > 0)
                    {
                        current.thickness --;
                    }
                    else
                    {
                        objects.addElement(new DisplayObject(current.position, (byte)65));
                        // The countdown is reloaded from scale.z and then randomly nudged by one.
                        // nextInt(180) < 90 is an even chance, so the interval is scale.z - 1 or
                        // scale.z + 1.
                        current.thickness = (int)current.scale.z;
                        if (GameData.random.nextInt(180) < 90)
                        {
                            current.thickness --;
                        }
                        else
                        {
                            current.thickness ++;
                        }
                    }
                    break;
                
                case 67:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    break;
                
                case 68:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                        if (current.parent != null)
                        {
                            current.parent.parent = null;
                        }
                    }
                    else
                    {
                        dist = GameData.distance(current.parent.position, current.previousPosition);
                        // Segments of type 67 are emitted every 50 units of owner movement. They
                        // store the segment vector in position, but unlike type 55 they set no
                        // forward.
                        if (dist > 50.0f)
                        {
                            newObject = new DisplayObject(current.previousPosition, (byte)67, current.parent, (byte)0);
                            point = GameData.subtract(current.parent.position, current.previousPosition);
                            newObject.position.set(point);
                            objects.addElement(newObject);
                            current.previousPosition.set(current.parent.position);
                        }
                    }
                    break;
                
                case 69:
                    if (current.variant < 8)
                    {
                        current.variant ++;
                        // The variant counter walks a 3-by-3 grid of 64-unit cells, with the
                        // column taken from variant % 3 and the row from variant / 3. The +63
                        // gives the inclusive far edge. For example, variant 5 gives the cell from
                        // (128, 64) to (191, 127). Once variant reaches 8, the next update removes
                        // the object.
                        current.timeCounter = 64 * (current.variant % 3);
                        current.stepCount = 64 * (current.variant / 3);
                        current.layerMask = current.timeCounter + 63;
                        current.collisionMask = current.stepCount + 63;
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    else
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    break;
                
                case 70:
                    if (current.variant < 8)
                    {
                        current.variant ++;
                        current.timeCounter = 64 * (current.variant % 3);
                        current.stepCount = 64 * (current.variant / 3);
                        current.layerMask = current.timeCounter + 63;
                        current.collisionMask = current.stepCount + 63;
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    else
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    break;
                
                case 71:
                    // Starting at 0, this emits one type 69 and sets a 10-update countdown. When
                    // the countdown reaches 0, the object replaces itself with a type 70.
                    if (current.thickness > 0)
                    {
                        current.thickness --;
                        if (current.thickness == 0)
                        {
                            objects.removeElementAt(objectIndex);
                            newObject = new DisplayObject(current.position, (byte)70);
                            objects.addElement(newObject);
                        }
                    }
                    else
                    {
                        newObject = new DisplayObject(current.position, (byte)69);
                        objects.addElement(newObject);
                        current.thickness = 10;
                    }
                    break;
                
                case 72:
                    // The object grows by spread each update until scale.x reaches endScale.x,
                    // then spread is negated. Because the second check below runs in the same
                    // update, shrinking starts right away. The object is removed once scale.x is
                    // back at startScale.x.
                    if (current.spread > 0.0f)
                    {
                        if (current.scale.x < current.endScale.x)
                        {
                            current.scale.x += current.spread;
                            current.scale.y += current.spread;
                            current.rotation.z = GameData.random.nextInt(360);
                            direction = GameData.subtract(current.position, viewPosition);
                            dist = GameData.length(direction);
                            GameData.normalize(direction);
                            viewDot = GameData.dot(direction, viewDirection);
                            if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                            {
                                objects.removeElementAt(objectIndex);
                            }
                        }
                        else
                        {
                            current.spread = - current.spread;
                        }
                    }
                    if (current.spread < 0.0f)
                    {
                        if (current.scale.x > current.startScale.x)
                        {
                            current.scale.x += current.spread;
                            current.scale.y += current.spread;
                            current.rotation.z = GameData.random.nextInt(360);
                            direction = GameData.subtract(current.position, viewPosition);
                            dist = GameData.length(direction);
                            GameData.normalize(direction);
                            viewDot = GameData.dot(direction, viewDirection);
                            if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                            {
                                objects.removeElementAt(objectIndex);
                            }
                        }
                        else
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;
                
                case 74:
                    current.rotation.z = GameData.random.nextInt(360);
                    direction = GameData.subtract(current.position, viewPosition);
                    dist = GameData.length(direction);
                    GameData.normalize(direction);
                    viewDot = GameData.dot(direction, viewDirection);
                    // For these types the visibility cull runs before the lifetime countdown, so
                    // an off-screen object is removed without touching lifetime.
                    if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    else
                    {
                        if (-- current.lifetime < 0)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;
                
                case 75:
                    current.rotation.z = GameData.random.nextInt(360);
                    direction = GameData.subtract(current.position, viewPosition);
                    dist = GameData.length(direction);
                    GameData.normalize(direction);
                    viewDot = GameData.dot(direction, viewDirection);
                    if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    else
                    {
                        if (-- current.lifetime < 0)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;
                
                case 78:
                    // The visibility check runs only on the first update. Clearing enabled as well
                    // as removing the object keeps the rest of this case from running for it.
                    if (!current.cheatStarted)
                    {
                        current.cheatStarted = true;
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            current.enabled = false;
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    if (current.enabled)
                    {
                        // A positive thickness counts down to a final removal. On reaching 0, the
                        // object is replaced by a type 72 if it is more than 2800 units from the
                        // viewer, and by a type 69 otherwise.
                        if (current.thickness > 0)
                        {
                            current.thickness --;
                            if (current.thickness == 0)
                            {
                                objects.removeElementAt(objectIndex);
                                if (GameData.distance(viewPosition, current.position) > 2800.0f)
                                {
                                    objects.addElement(new DisplayObject(current.position, (byte)72));
                                }
                                else
                                {
                                    objects.addElement(new DisplayObject(current.position, (byte)69));
                                }
                            }
                        }
                        else if (current.thickness < 0)
                        {
                            current.thickness ++;
                        }
                        else
                        {
                            // At 0 the object fires: it emits a type 75, resets the countdown to
                            // 3, and launches projectiles.
                            newObject = new DisplayObject(current.position, (byte)75);
                            objects.addElement(newObject);
                            current.thickness = 3;
                            // With missileTimer at 0, three type 45 objects are spawned and only
                            // the first gets a type 56 trail. Otherwise a single type 45 is
                            // spawned with no trail.
                            if (missileTimer == 0L)
                            {
                                objectIndex = 0;
                                while(objectIndex < 3)
                                {
                                    newObject = new DisplayObject(current.position, (byte)45);
                                    objects.addElement(newObject);
                                    if (objectIndex == 0)
                                    {
                                        objects.addElement(new DisplayObject(current.position, (byte)56, newObject, (byte)0));
                                    }
                                    objectIndex++;
                                }
                            }
                            else
                            {
                                objects.addElement(new DisplayObject(current.position, (byte)45));
                            }
                            GameCanvas canvas = this;
                            if (missileTimer < 2500L)
                            {
                                // One of the sounds at indices 9 to 11 is picked at random.
                                canvas.soundIndex = (byte)(9 + GameData.random.nextInt(3));
                                sounds[canvas.soundIndex].wake();
                                // Setting all three timers to 3500 keeps this sound branch closed
                                // until missileTimer is below 2500 again.
                                canvas.missileTimer = 3500L;
                                canvas.repairTimer = 3500L;
                                canvas.boostTimer = 3500L;
                            }
                        }
                    }
                    break;
                
                case 79:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    else
                    {
                        current.rotation.z = GameData.random.nextInt(360);
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;
                
                case 80:
                    if (-- current.lifetime < 0)
                    {
                        objects.removeElementAt(objectIndex);
                    }
                    else
                    {
                        // The angle is random within -45..44 degrees, unlike the full 0..359 spin
                        // used by the other types.
                        current.rotation.z = GameData.random.nextInt(90) - 45;
                        direction = GameData.subtract(current.position, viewPosition);
                        dist = GameData.length(direction);
                        GameData.normalize(direction);
                        viewDot = GameData.dot(direction, viewDirection);
                        if (viewDot < 0.1f && dist > current.scale.x / 2.0f)
                        {
                            objects.removeElementAt(objectIndex);
                        }
                    }
                    break;

                default:
                    break;
            }
            objectIndex++;
        }
    }
}
