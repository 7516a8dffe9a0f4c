/*
 * Holds the state of one scene object as public mutable fields that other code reads and changes
 * directly: position history, orientation vectors, scale, speed and altitude limits, shadow
 * settings, lifetime and map cell bounds. Each constructor that takes a position copies it into
 * position, previousPosition and startPosition. It stores the type and any forward, rotation or
 * parent it is given, then calls configure(), which replaces defaults according to objectType.
 * Several types draw from the shared GameData.random or read GameData fields and parent.speed, so
 * their starting values depend on that state at construction. The no-argument constructor leaves
 * every default in place.
 */
package zallanor.io;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class DisplayObject {
	
	public Vector3 position = new Vector3(0, 0, 0);
	/**
	 * Built from position's components during field initialisation, so it starts at the origin;
	 * every constructor except the no-argument one overwrites it with the given position.
	 */
	public Vector3 previousPosition = new Vector3(position.x, position.y, position.z);
	public Vector3 startPosition = new Vector3(0, 0, 0);
	
	public Vector3 direction = new Vector3(0, 0, -1);
	public Vector3 rotation = new Vector3(0, 0, 0);
	public int spinSpeed = 2;
	
	public float offsetX = 0;
	public float offsetY = 0;
	public float offsetZ = 0;
	
	public int angle = 0;
	
	public float pitchLimit = 45.0f;
	public float basePitchLimit = 45.0f;
	public int rollLimit = 500;
	
	public Vector3 trailOffset = new Vector3(0, 0, 0);
	public Vector3 exhaustOffset = new Vector3(0, 0, 0);
	public Vector3 forward = new Vector3(0, 0, -1);
	public Vector3 up = new Vector3(0, 1, 0);
	public Vector3 right = new Vector3(1, 0, 0);
	public Vector3 scale = new Vector3(1, 1, 1);
	public Vector3 startScale = new Vector3(1, 1, 1);
	public Vector3 endScale = new Vector3(1, 1, 1);
	/**
	 * Integer scale in the micro3d convention where 4096 is 1.0. configure() uses 8192 to double
	 * an axis and 256 for a height one sixteenth of the unit.
	 */
	public Vector3D modelScale = new Vector3D(4096, 4096, 4096);
	public float spread = 1.0f;
	public int hitPoints = 100;
	public int lifetime = 70;
	public int damage = 0;

	public int maxDamage = 100;
	public int countdown = 0;
	public boolean hidden = false;
	public float speed = 35.0f;
	public float targetSpeed = 35.0f;
	public float minSpeed = 10.0f;
	public float topSpeed = 100.0f;
	public float altitude = 500.0f;
	public float lowFlightHeight = 140.0f;
	public boolean lowFlight = false;
	public float minAltitude = 120.0f;
	public float maxAltitude = 1000.0f;
	public int radius = 100;

	public boolean castsShadow = false;
	public boolean shadowTurns = false;
	public Vector3D shadowSize = new Vector3D(100, 1, 100);
	public Vector3D scaledShadow = new Vector3D(100, 1, 100);
	public boolean gunSide = false;
	public int shotCooldown = 0;
	public Vector3 targetPoint = new Vector3(0,0,-1);

	public byte flightState = 1;
	public byte objectType = -1;
	public byte modelId = -1;
	public byte textureId = -1;
	public byte animType = 0;
	public byte vehicle = 0;
	public int mapColumn = -1;
	public int mapRow = -1;
	public int variant = -1;
	public int cellLeft = 0;
	public int cellTop = 0;
	/**
	 * By default the cell bounds span 0 through 63 inclusive on both axes.
	 */
	public int cellRight = 63;
	public int cellBottom = 63;

	/**
	 * The parent-taking constructors set this before configure(). The three-argument one also
	 * points the given parent back at this object.
	 */
	public DisplayObject parent = null;

	public boolean paused = false;
	public boolean enabled = true;
	public boolean emptyTile = false;
	public boolean removeTile = false;
	public boolean firstUpdateDone = false;

	/**
	 * Sets defaults by objectType. It runs after position, the start and previous positions, and
	 * parent are set, because several cases read position.y or parent.speed. Changes made to
	 * position here do not reach startPosition or previousPosition. Unknown types only print a
	 * warning and keep their field defaults.
	 */
	private void configure() {
		switch (objectType) {
			case 0:
				modelId = 0;
				vehicle = 1;
				flightState = 2;
				damage = 0;
				castsShadow = true;
				shadowTurns = true;
				shadowSize.set(100, 0, 100);
				break;

			case 1:
				// Reads GameData.nextDroneModel as it stands at construction time.
				modelId = GameData.nextDroneModel;
				speed = 1.0f;
				topSpeed = 100;
				flightState = 1;
				// The magnitude is 5 to 9 and an even coin toss makes it negative, so spinSpeed
				// ends in -9..-5 or 5..9.
				spinSpeed = 5 + GameData.random.nextInt(5);
				if (GameData.random.nextInt(2) == 0) {
					spinSpeed = -spinSpeed;
				}

				castsShadow = true;
				shadowTurns = true;
				shadowSize.set(80, 0, 100);
				break;

			case 2:
				modelId = 18;
				speed = 5.0f;
				direction.set(0.0f, 1.0f, 0.0f);
				castsShadow = true;
				shadowTurns = true;
				shadowSize.set(100, 0, 100);
				break;

			case 3:
				modelId = 15;
				// Overrides the given height. startPosition and previousPosition keep the height
				// that was passed in.
				position.y = 50;
				castsShadow = true;
				shadowTurns = true;
				shadowSize.set(100, 0, 100);
				break;

			case 4:
				modelId = 60;
				position.y = 50;
				castsShadow = true;
				shadowTurns = true;
				shadowSize.set(100, 0, 100);
				break;

			case 5:
				modelId = 63;
				position.y = 50;
				castsShadow = true;
				shadowTurns = true;
				shadowSize.set(100, 0, 100);
				break;

			case 6:
				modelId = 27;
				radius = 150;
				castsShadow = true;
				shadowTurns = false;
				shadowSize.set(150, 0, 100);
				break;

			case 7:
				modelId = 39;
				// Twice the 4096 unit on every axis.
				modelScale.set(8192,8192,8192);
				radius = 200;
				position.y = 800;
				speed = 1.0f;
				direction.set(0.0f, 1.0f, 0.0f);
				hitPoints = 3000;
				castsShadow = true;
				shadowTurns = false;
				shadowSize.set(200, 0, 200);
				break;

			case 8:
				modelId = 54;
				// nextInt(900) gives 0..899, so the height is 50..949.
				position.y = 50 + GameData.random.nextInt(900);
				speed = 1.0f;
				direction.set(0.0f, 1.0f, 0.0f);
				castsShadow = false;
				break;

			case 9:
				modelId = 57;
				position.y = 500;
				speed = 1.0f;
				direction.set(0.0f, 1.0f, 0.0f);
				castsShadow = false;
				break;

			case 20:
			case 21:
			case 22:
			case 23:
				// variant 0..2 maps straight to textureId 0..2.
				variant = GameData.random.nextInt(3);
				if (variant == 0) textureId = 0;
				if (variant == 1) textureId = 1;
				if (variant == 2) textureId = 2;
				scale.set(150.0f, 150.0f, 1.0f);
				forward.set(0.0f, 0.0f, -1.0f);
				castsShadow = true;
				shadowTurns = false;
				shadowSize.set(100, 0, 100);
				break;

			case 25:
				modelId = 30;
				castsShadow = true;
				shadowTurns = false;
				shadowSize.set(100, 0, 100);
				break;

			case 26:
				modelId = 48;
				castsShadow = false;
				break;

			case 27:
				modelId = 69;
				castsShadow = false;
				break;

			case 28:
				modelId = 33;
				castsShadow = false;
				break;

			case 29:
				modelId = 36;
				castsShadow = false;
				break;

			case 30:
				textureId = 18;
				radius = 300;
				scale.set(300.0f, 300.0f, 1.0f);
				forward.set(0.0f, 0.0f, -1.0f);
				castsShadow = false;
				break;

			case 31:
				modelId = 42;
				castsShadow = false;
				break;

			case 32:
				modelId = 45;
				castsShadow = false;
				break;

			case 33:
				modelId = 51;
				castsShadow = false;
				break;

			case 34:
				modelId = 51;
				modelScale.set(4096,256,4096);
				castsShadow = false;
				break;

			case 35:
				modelId = 66;
				castsShadow = false;
				break;

			case 36:
				modelId = 66;
				modelScale.set(4096,256,4096);
				castsShadow = false;
				break;

			case 37:
				modelId = 72;
				rotation.set(0,180.0f,0);
				castsShadow = false;
				break;

			case 38:
				modelId = 72;
				rotation.set(0,90.0f,0);
				castsShadow = false;
				break;

			case 39:
				modelId = 72;
				rotation.set(0,-90.0f,0);
				castsShadow = false;
				break;

			case 40:
				modelId = 72;
				rotation.set(0,0,0);
				castsShadow = false;
				break;

			case 41:
				modelId = 72;
				modelScale.set(4096,256,4096);
				rotation.set(0,180.0f,0);
				castsShadow = false;
				break;

			case 42:
				modelId = 72;
				modelScale.set(4096,256,4096);
				rotation.set(0,90.0f,0);
				castsShadow = false;
				break;

			case 43:
				modelId = 72;
				modelScale.set(4096,256,4096);
				rotation.set(0,-90.0f,0);
				castsShadow = false;
				break;

			case 44:
				modelId = 72;
				modelScale.set(4096,256,4096);
				rotation.set(0,0,0);
				castsShadow = false;
				break;

			case 45:			
				modelId = 21;
				speed = 15.0f + (float)GameData.random.nextInt(50);
				// Below height 200 the y component is 0..99, so the direction never points down,
				// and x and z are -25..24. Higher up, every component is -50..49.
				if (position.y < 200)
				forward.set((float)(GameData.random.nextInt(50))-25.0f, (float)(GameData.random.nextInt(100)), (float)(GameData.random.nextInt(50))-25.0f);
				else forward.set((float)(GameData.random.nextInt(100))-50.0f, (float)(GameData.random.nextInt(100))-50.0f, (float)(GameData.random.nextInt(100))-50.0f);
				GameData.normalize(forward);
				offsetX = (float)(GameData.random.nextInt(100)) - 50;
				offsetY = (float)(GameData.random.nextInt(100)) - 50;
				offsetZ = (float)(GameData.random.nextInt(100)) - 50;
				// Each axis is drawn separately as 4096 divided by 5..8. Integer division gives
				// 819, 682, 585 or 512, about a fifth to an eighth of full size.
				modelScale.set(4096 / (5 + GameData.random.nextInt(4)),4096 / (5 + GameData.random.nextInt(4)),4096 / (5 + GameData.random.nextInt(4)));
				break;

			case 50:
				// Adds GameData.playerSpeed as read at construction; later changes to it do not
				// reach this object.
				speed = 100.0f + GameData.playerSpeed;
				animType = 6;
				radius = 25;
				break;

			case 51:
				speed = 100.0f + GameData.playerSpeed;
				animType = 6;
				radius = 25;
				break;

			case 52:
				speed = 100.0f + GameData.playerSpeed;
				animType = 1;
				radius = 10;
				break;

			case 53:
				speed = 100.0f + GameData.playerSpeed;
				animType = 1;
				radius = 10;
				break;

			case 54:
				lifetime = 30;
				scale.set(5.0f, 1.0f, 1.0f);
				break;

			case 55:
				// Smaller parents give longer lifetimes. For example, parent.speed 35 gives
				// 10/35*50 = 14.28, truncated to 14, and speed 1 gives 500. parent.speed is read
				// without a null check, so this type must be built with a parent.
				lifetime = (int)((10.0f / parent.speed) * 50.0f);
				// The left shift by one doubles the lifetime, so 14 becomes 28.
				if (GameData.playerVehicle == 4 || GameData.playerVehicle == 5) lifetime = lifetime << 1;
				scale.set(5.0f, 1.0f, 1.0f);
				break;

			case 56:
				lifetime = 100;
				break;	

			case 57:
				// Same parent-speed formula as type 55, so it also needs a non-null parent. A
				// parent speed of 0 makes the float quotient infinite, and the int cast clamps
				// that to Integer.MAX_VALUE.
				lifetime = (int)((10.0f / parent.speed) * 50.0f);
				scale.set(50.0f, 50.0f, 1.0f);
				// angle is 0..179. Values below 90 spin at -2, the rest at +2.
				angle = GameData.random.nextInt(180);
				if (angle < 90) spinSpeed = -2;
				else spinSpeed = 2;
				rotation.set(0.0f, 0.0f, angle);
				// Each component is -5..4, giving a small random drift that is left unnormalized.
				forward.set((float)(GameData.random.nextInt(10))-5.0f, (float)(GameData.random.nextInt(10))-5.0f, (float)(GameData.random.nextInt(10))-5.0f);
				break;

			case 58:
				lifetime = 100;
				scale.set(50.0f, 50.0f, 1.0f);
				break;

			case 59:
				lifetime = (int)((10.0f / parent.speed) * 50.0f);
				// Capped at 20. For example, parent.speed 20 gives 25, which is cut to 20, while
				// speeds of 25 or more already give 20 or less.
				if (lifetime > 20) lifetime = 20;
				scale.set(50.0f, 50.0f, 1.0f);
				angle = GameData.random.nextInt(180);
				if (angle < 90) spinSpeed = -2;
				else spinSpeed = 2;
				rotation.set(0.0f, 0.0f, angle);
				forward.set((float)(GameData.random.nextInt(10))-5.0f, (float)(GameData.random.nextInt(10))-5.0f, (float)(GameData.random.nextInt(10))-5.0f);
				break;

			case 60:
				lifetime = 100;
				scale.set(50.0f, 50.0f, 1.0f);
				break;

			case 61:
				lifetime = 1;
				// The only parent-based lifetime that allows a missing parent; without one the
				// lifetime stays 1.
				if (parent != null) lifetime = (int)((10.0f / parent.speed) * 50.0f);
				castsShadow = true;
				scale.set(50.0f, 50.0f, 1.0f);
				forward.set((float)(GameData.random.nextInt(10))-5.0f, (float)(GameData.random.nextInt(10))-5.0f, (float)(GameData.random.nextInt(10))-5.0f);
				break;

			case 62:
				lifetime = 100;
				scale.set(50.0f, 50.0f, 1.0f);
				break;

			case 63:
				lifetime = (int)((10.0f / parent.speed) * 50.0f);
				scale.set(50.0f, 50.0f, 1.0f);
				angle = GameData.random.nextInt(180);
				if (angle < 90) spinSpeed = -2;
				else spinSpeed = 2;
				rotation.set(0.0f, 0.0f, angle);
				forward.set((float)(GameData.random.nextInt(10))-5.0f, (float)(GameData.random.nextInt(10))-5.0f, (float)(GameData.random.nextInt(10))-5.0f);
				break;	

			case 64:
				lifetime = 100;
				scale.set(50.0f, 50.0f, 1.0f);
				break;

			case 65:
				lifetime = 40;
				scale.set(150.0f, 150.0f, 1.0f);
				angle = GameData.random.nextInt(180);
				if (angle < 90) spinSpeed = -2;
				else spinSpeed = 2;
				rotation.set(0.0f, 0.0f, angle);
				// Drifts straight up at speed 10.
				forward.set(0.0f, 1.0f, 0.0f);
				speed = 10.0f;
				break;

			case 66:
				lifetime = 100;
				scale.set(1.0f, 1.0f, 5.0f);
				// Taken from the z scale, so countdown is 5.
				countdown = (int)scale.z;
				// Added on top of the given height, unlike the fixed heights that types 3 to 5
				// set.
				position.y = position.y + 50;
				break;

			case 67:
				lifetime = (int)((10.0f / parent.speed) * 50.0f);
				scale.set(1.0f, 1.0f, 50.0f);
				break;

			case 68:
				lifetime = 100;
				scale.set(1.0f, 1.0f, 50.0f);
				break;

			case 69:
				scale.set(350.0f, 350.0f, 1.0f);
				angle = GameData.random.nextInt(180);
				rotation.set(0.0f, 0.0f, angle);
				break;

			case 70:
				scale.set(200.0f, 200.0f, 1.0f);
				angle = GameData.random.nextInt(180);
				rotation.set(0.0f, 0.0f, angle);
				break;

			case 71:
				break;

			case 72:
				scale.set(20.0f, 20.0f, 1.0f);
				// Copies scale, so the start size is 20 and the end size is 350 on x and y.
				startScale.set(scale);
				endScale.set(350.0f, 350.0f, 1.0f);
				spread = 50.0f;
				angle = GameData.random.nextInt(180);
				rotation.set(0.0f, 0.0f, angle);
				break;

			case 73:
				// spread is 100..299 and becomes both the x and z scale, with y flattened to 0.
				spread = 100.0f + (float)(GameData.random.nextInt(200));
				scale.set(spread, 0.0f, spread);
				rotation.set(0.0f, (float)(GameData.random.nextInt(180)), 0.0f);
				break;

			case 74:
				lifetime = 1;
				scale.set(250.0f, 250.0f, 1.0f);
				startScale.set(scale);
				// Start and end scale are equal, so this type keeps one size.
				endScale.set(scale);
				spread = 1.0f;
				// Uses a full 0..359 turn, where most other types use 0..179.
				angle = GameData.random.nextInt(360);
				rotation.set(0.0f, 0.0f, angle);
				break;
			case 75:
				lifetime = 3;
				scale.set(500.0f, 500.0f, 1.0f);
				startScale.set(scale);
				endScale.set(scale);
				spread = 1.0f;
				angle = GameData.random.nextInt(360);
				rotation.set(0.0f, 0.0f, angle);
				break;
			case 78:
				break;

			case 79:
				lifetime = 3;
				scale.set(150.0f, 150.0f, 1.0f);
				angle = GameData.random.nextInt(180);
				rotation.set(0.0f, 0.0f, angle);
				break;

			case 80:
				lifetime = 3;
				scale.set(150.0f, 150.0f, 1.0f);
				// The tilt is limited to -45..44.
				angle = GameData.random.nextInt(90)-45;
				rotation.set(0.0f, 0.0f, angle);
				break;


			default:
				System.out.println("Warning: Not Defined DisplayObject!");
				break;
		}
	}
		
	/**
	 * forward and rotation are copied before configure(), so types that set those vectors, such as
	 * 37, 45 or 57, replace the given values.
	 */
	public DisplayObject(Vector3 _position, Vector3 _forward, Vector3 _rotation, byte _objectType) {
		position.set(_position);
		forward.set(_forward);
		rotation.set(_rotation);
		objectType = _objectType;
		previousPosition.set(_position);
		startPosition.set(_position);
		configure();
	}

	public DisplayObject(Vector3 _position, byte _objectType) {
		position.set(_position);
		objectType = _objectType;
		previousPosition.set(_position);
		startPosition.set(_position);
		configure();
	}

	/**
	 * Stores the parent without linking back to it. The parent must be non-null for types 55, 57,
	 * 59, 63 and 67, which read parent.speed.
	 */
	public DisplayObject(Vector3 _position, byte _objectType, DisplayObject _parent, byte oneWay) {
		position.set(_position);
		objectType = _objectType;
		previousPosition.set(_position);
		startPosition.set(_position);
		parent = _parent;
		configure();
	}

	/**
	 * Links both ways: the given parent's own parent field is replaced by this object. A null
	 * parent throws before configure() runs.
	 */
	public DisplayObject(Vector3 _position, byte _objectType, DisplayObject _parent) {
		position.set(_position);
		objectType = _objectType;
		previousPosition.set(_position);
		startPosition.set(_position);
		parent = _parent;
		_parent.parent = this;
		configure();
	}

	/**
	 * Skips configure(), so objectType stays -1 and every field keeps its declared default.
	 */
	public DisplayObject() {

	}

}
