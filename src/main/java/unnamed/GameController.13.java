package unnamed;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {
	private static GameController instance;
	// held-key bitmask
	static int frameFlags;
	private static int cursorX;
	private static boolean loaded;
	private static final String[] recordStoreNames = { "HPDH_OPTIONS", "HPDH_SAVE" };
	private static boolean dirty;
	private static int frameCount3;

	private static int frameCounter = 0;

	private static int menuIndex;
	private static int menuCount;
	private static byte[] saveBuffer = new byte[8];

	static int cameraX, cameraY;
	
	
	static Sprite[] actors = null;
	static int spriteCount = 0;

	private static Sprite[] layers = null;
	static Sprite player; // player sprite entity

	static Sprite targetUnit;
	
	
	
	static Sprite cursorSprite;

	
	static Sprite bankParty;

	static int gameMode;

	private static short[] textIds;

	private static short[] nameIds;
	private static short[] descIds;

	private static int pendingCommand;

	static int stepCount = 0;

	static int cameraX2;

	private static int busyTicks;

	static SpriteSheet[] sprites;

	
	
	public final int getStatus(int which) {
		int result = 0;
		switch (which) {
		case 1:
			// Query 1 reports 1 only while busyTicks is 0 or below. Unknown queries return 0.
			result = busyTicks <= 0 ? 1 : 0;
			break;
		case 2:
			result = Config.primaryStatus;
			break;
		case 3:
			result = Config.secondaryStatus;
			break;
		default:
			break;
		}
		return result;
	}

	
	/**
	 * Props 0 and 8 ignore id. The others do nothing when id matches no entity, and unknown props
	 * are ignored.
	 */
	private static void setSpriteProperty(int id, int prop, int value) {
		
		// Prop 1 routes the value to the setter that matches the actor's type. Any other type gets
		// it written straight to state.
		switch (prop) {
		case 0:
			player.state = value;
			return;
		case 1:
			Sprite actor;
			if ( (actor = findEntity(id)) != null)
				if (actor.type == 0)
					actor.setAction(value);
				else if (actor.type == 2)
					actor.setUnitState(value);
				else if (actor.type == 12)
					actor.setStage(value);
				else if (actor.type == 9)
					actor.setCondition(value);
				else if (actor.type == 35)
					actor.setLevel(value);
				else if (actor.type == 31)
					actor.setStep(value);
				else if (actor.type == 51)
					actor.setStatus(value);
				else {
					actor.state = value;
				}
			return;
		case 2:
			if ( (actor = findEntity(id)) != null)
				actor.setPosition(value, actor.y);
			return;
		case 3:
			if ( (actor = findEntity(id)) != null)
				actor.setPosition(actor.x, value);
			return;
		case 4:
			if ( (actor = findEntity(id)) != null) {
				// For id 16000 the facing goes through player.moveAndFace at the player's current
				// position instead of setFacing on the found actor.
				if (id == 16000)
					player.moveAndFace(player.x, player.y, value);
				else
					actor.setFacing(value);
			}
			return;
		case 5:
			if ( (actor = findEntity(id)) != null)
				actor.setAnimation(value);
			return;
		case 6:
			if ( (actor = findEntity(id)) != null)
				actor.frame = value;
			return;
		case 7:
			if ( (actor = findEntity(id)) != null)
				actor.mode = value;
			return;
		case 8:
			pendingCommand = value;
			return;
		default:
			return;
		}
	}


	
	
	

	private static boolean paused = false;

	private static int phase;

	public static int countdown;

	
	
	private static int hitCount;

	// drift and steering of the aim cursor
	private static int velocityX, velocityY;
	private static int swingX, swingY;

	// last weapon type selected
	private static int lastSelect;

	// animation active flag
	private static boolean isAnimating;

	

	public static void resetPhase() {   
		phase = 0;
		
	}
	
	
	public static final short[] animFrames = { 460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471,
			472, 473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492,
			350, 493, 494, 495, 496, 316 };

	
	private static boolean[] itemEnabled = { true, true, true, true, true, false, true, true, true, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false, false };
	

	
	private static short[] frameIds = { 497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510,
			511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530,
			531, 532, 533, 316 };

	

	public static void updateDrive() {
		Sprite actor;
		
		
		
		int dy, dx;
		int[] coord;
		byte[] point;

		switch (phase) {
		case 0: {
			// Without a type-19 target, every phase of the drive ends at once and hands the camera
			// back to the player.
			if (targetUnit == null || targetUnit.type != 19) {
				followPlayer(false);
				player.setAction(7);

				return;
			}

			actor = createActor(13);

			if(targetUnit.type == 19)
			{
				actor.setup(player.x, player.y - 37, 10, 400);

				// attributes[0] indexes animFrames, so it must lie in 0..40.
				actor.setText(animFrames[targetUnit.attributes[0]], 1, targetUnit.attributes[3]);
				
			}
			else
				actor.setup(player.x, player.y - 37, 10, 400);

			addEntity(actor);

			phase = 1;
			break;
		}

		case 1: {
			if (targetUnit == null || targetUnit.type != 19) {
				followPlayer(false);
				player.setAction(7);

				return;
			}

			
			int frame = sprites[player.sheetIndex].frameIndex(player.animation, player.frame);
			coord = sprites[player.sheetIndex].anchor(frame, player.x, player.y);

			dx = coord[0] - targetUnit.x;
			dy = coord[1] - targetUnit.y;

			
			

			if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
				
				phase = 2;
				playSoundIfReady(10, false);
				break;
			}

			// The pull moves the unit about 10 units per tick toward the anchor, whatever the
			// distance. For dx=30, dy=40: isqrt(2500<<6)=400, <<3 gives 3200, magnitude
			// 40960/3200=12, so x += (12*30)>>6 = 5 and y += (12*40)>>6 = 7. dist is never zero
			// here, since at least one axis is 10 or more.
			int dist = isqrt((dx * dx + dy * dy) << 6);
			dist <<= 3;

			int magnitude = (64 * 64 * 10) / dist;

			targetUnit.x += (magnitude * dx) >> 6;
			targetUnit.y += (magnitude * dy) >> 6;
			break;
		}

		case 2: {
			if (targetUnit == null || targetUnit.type != 19) {
				followPlayer(false);
				player.setAction(7);

				return;
			}

			// A negative attributes[0] grants nothing and leaves the unit in place.
			if ((point = targetUnit.attributes)[0] >= 0) {
				addItem(point[0], point[3]);

				removeEntity(targetUnit);
			}

			followPlayer(false);
			player.setAction(7);

			break;
		}
		}
	}
	

	public static void reset() {
		phase = 0;

		followActor(targetUnit, 0, 0);

		
		playSoundIfReady(8, false);
	}


	
	

	
	public static void finishMotion() {
		if (targetUnit == null)
			return;

		if (targetUnit.params == null)
			return;

		if (targetUnit.type != 2)
			return;

		int[] point = targetUnit.params;

		if (point[5] >= 0) {
			point[5] = -313 - 136;
			point[6] = 64;
			point[7] = 64;
			point[8] = 64;
			point[9] = 0;
		} else {
			point[6] = 0;
			point[7] = 0;
			point[8] = 0;
			point[9] = 64;
		}

		phase = 3;
		targetUnit.setActive(false);

		targetUnit = null;

		followPlayer(false);
		player.setAction(7);
	}
	

	public static void updateTargetMotion() {
		Sprite actor = null;

		int[] coord = null;
		short[] parm = null;
		byte[] misc1 = null;

		if (targetUnit != null && targetUnit.type == 2) {
			coord = targetUnit.params;
			parm = targetUnit.stats;
			misc1 = targetUnit.attributes;
		} else
			phase = 3;

		switch (phase) {
		case 0: {
			targetUnit.resetMotion();

			coord[6] = 64;
			coord[7] = 64;
			coord[8] = 64;
			coord[9] = 0;

			misc1[6] = 3;
			misc1[7] = 0;
			misc1[8] = 32;

			coord = player.params;

			coord[4] = targetUnit.x;
			coord[5] = targetUnit.y;

			actor = createActor(13);

			actor.setup(player.x, player.y - 37, 10, 403);

			addEntity(actor);

			phase = 1;
			break;
		}

		case 1: {
			int delta;

			// turn toward the unit but keep the current animation frame
			if (player.faceToward(targetUnit.x, targetUnit.y)) {
				delta = player.frame;

				player.setAnimation(12 + player.attributes[0]);

				player.frame = delta;
			}

			if (targetUnit.state != 1) {
				coord[9] = 64 * 4;

				phase = 3;
			}

			int dx = coord[3];
			int dy = coord[4];
			int dz = coord[5];

			// The step per tick grows as parm[2] shrinks. parm[2]=64 gives 64+64=128. parm[2] must
			// not be zero.
			delta = 64 + 64 * 64 / parm[2];

			if ((frameFlags & (4 + 2048)) != 0)
				dx = Math.max(-16 * 64, dx - delta);

			if ((frameFlags & (8 + 8192)) != 0)
				dx = Math.min(16 * 64, dx + delta);

			if ((frameFlags & (512 + 1)) != 0)
				dy = Math.max(-16 * 64, dy - delta);

			if ((frameFlags & (32768 + 2)) != 0)
				dy = Math.min(16 * 64, dy + delta);

			// Reaching the clamp on either axis ends the motion, using the same end values
			// finishMotion writes for a negative point[5].
			if (Math.abs(dx) >= 16 * 64 || Math.abs(dy) >= 16 * 64) {
				coord[6] = 0;
				coord[7] = 0;
				coord[8] = 0;
				coord[9] = 64;

				phase = 3;
			}

			if (isHeld(4096 + 16)) {
				dz = -313 - 136;

				phase = 2;
			}

			coord[3] = dx;
			coord[4] = dy;
			coord[5] = dz;

			coord = player.params;

			// The tint fades from near white to pure red as the offset nears the ±16*64 limit. For
			// max offset 512: 250-(512<<8)/1024 = 122, giving 0xFF7A7A. At 1024 the value would be
			// -6, so it is clamped to 0.
			delta = Math.max(0, 250 - (Math.max(Math.abs(dx), Math.abs(dy)) << 8) / (16 * 64));
			coord[3] = 0xFF0000 | (delta << 8) | delta;

			break;
		}

		// Phase 2 holds until coord[2]>>6 drops to 0 or below (coord[2] under 64), then falls
		// through into phase 3's cleanup.
		case 2: {
			if ((coord != null ? coord[2] >> 6 : 0) > 0)
				break;
		}

		case 3: {
			followPlayer(false);
			player.setAction(7);

			break;
		}
		}
	}

	public static void startSteer() {
		phase = 0;

		Sprite actor;
		byte[] misc1;
		int dx, dy;

		if ((actor = findEntity(addNewEntity(36))) != null) {
			actor.sheetIndex = 35;
			actor.mode = 2;

			misc1 = player.attributes;

			dx = player.x;
			dy = player.y;

			// Facing 0..3 places the unit 30 px ahead and starts it at full speed, 13*64, in that
			// direction, matching the clamp in updateSteer. The 0xFF mask stops a negative byte
			// from matching a case.
			switch (misc1[0] & 0xFF) {
			case 0:
				dy += -30;
				actor.params[1] = -13 * 64;
				break;

			case 1:
				dx += 30;
				actor.params[0] = 13 * 64;
				break;

			case 2:
				dy += 30;
				actor.params[1] = 13 * 64;
				break;

			case 3:
				dx += -30;
				actor.params[0] = -13 * 64;
				break;
			}

			actor.setAnimation(misc1[0]);
			actor.setPosition(dx, dy);
		}

		// If the entity cannot be found, targetUnit becomes null and the next updateSteer goes
		// straight to phase 3.
		targetUnit = actor;

		followActor(targetUnit, 0, 0);

		
		playSoundIfReady(2, false);
	}

	
	public static void stopSteer() {
		Sprite actor;

		if ((actor = targetUnit) == null)
			return;

		if (actor != null && actor.type == 36)
			removeEntity(actor);

		followPlayer(false);
	}

	public static void updateSteer() {
		Sprite actor;
		int[] coord = null;

		if ((actor = targetUnit) == null) {
			phase = 3;
		} else {
			coord = actor.params;
		}

		int dx, dy, delta;

		switch (phase) {
		case 0: {
			

			coord = player.params;

			coord[4] = targetUnit.x;
			coord[5] = targetUnit.y;

			phase = 1;
			break;
		}

		case 1: {
			// turn toward the unit but keep the current animation frame
			if (player.faceToward(targetUnit.x, targetUnit.y)) {
				dx = player.frame;

				player.setAnimation(12 + player.attributes[0]);

				player.frame = dx;
			}

			dx = coord[0];
			dy = coord[1];

			delta = 128;

			if ((frameFlags & (4 + 2048)) != 0)
				dx = Math.max(-13 * 64, dx - delta);

			if ((frameFlags & (8 + 8192)) != 0)
				dx = Math.min(13 * 64, dx + delta);

			if ((frameFlags & (512 + 1)) != 0)
				dy = Math.max(-13 * 64, dy - delta);

			if ((frameFlags & (32768 + 2)) != 0)
				dy = Math.min(13 * 64, dy + delta);

			coord[0] = dx;
			coord[1] = dy;

			coord = player.params;

			coord[4] = targetUnit.x;
			// The aim point sits 40 px, (64*5)/8, above the unit.
			coord[5] = targetUnit.y - (64 * 5) / 8;

			// This is the same tint as the drive, scaled to the ±13*64 limit: an offset of 832
			// gives 250-256, which clamps to 0 (pure red).
			delta = Math.max(0, 250 - (Math.max(Math.abs(dx), Math.abs(dy)) << 8) / (13 << 6));
			coord[3] = 0xFF0000 | (delta << 8) | delta;

			break;
		}

		case 2:
		case 3: {
			stopSteer();

			player.setAction(7);

			break;
		}
		}
	}

	private static void spawnItem() {
		Sprite actor;
		int dx, dy, tileX, tileY, angle, pushed;

		actor = findEntity(addNewEntity(38));

		if (actor != null) {
			actor.sheetIndex = 37;
			actor.mode = 1;

			tileX = player.x;
			tileY = player.y;

			dx = 0;
			dy = 0;

			switch (player.attributes[0] & 0xFF) {
			case 0:
				tileY += -20;
				dy = 20;
				break;

			case 1:
				tileX += 20;
				dx = -20;
				break;

			case 2:
				tileY += 20;
				dy = -20;
				break;

			case 3:
				tileX += -20;
				dx = 20;
				break;
			}

			pushed = 0;

			// step back toward the player while the spot is blocked
			while (isBlocked(tileX, tileY)) {
				tileX += dx;
				tileY += dy;

				pushed = 1;
			}

			angle = Sprite.directionOf(tileX - player.x, tileY - player.y);

			actor.setFacing(angle);
			actor.setPosition(tileX, tileY);

			actor.stats[0] = 0;
			actor.state = 0;

			actor.refresh();

			// If the spot had to be moved, the player turns to face the item where it finally
			// landed.
			if (pushed != 0)
				player.moveAndFace(player.x, player.y, angle);

			player.setAction(13);
		}

		actor.setEnabled(true);

		targetUnit = actor;

		followActor(targetUnit, 0, 0);
		
		playSoundIfReady(8, false);
	}



	
	public static void startAim() {
		hitCount = 0;

		countdown = 7;

		swingY = swingX = 0;
		phase = 0;

		setFlagBit(0);
		
		playSoundIfReady(7, false);
	}
	

	public static void updateAim() {

		Sprite actor;
		int[] coord;

		int dx, dy, delta, offX, offY, xCam = 0, yCam = 0;

		if (targetUnit == null || targetUnit.type != 2) {
			phase = 4;
			playSoundIfReady(9, false);
		}

		coord = player.params;

		xCam = targetUnit.x - cameraX;
		yCam = targetUnit.y - cameraY;
		offX = 0;
		offY = 0;

		// These offsets keep the ring at least 33 px inside the screen edges. The same offsets
		// shift the hit test below and the ring drawn in drawProgressRing, so both stay aligned.
		if (xCam < 33)
			offX = 33 - xCam;
		else if (xCam > Config.screenWidth - 33)
			offX = Config.screenWidth - 33 - xCam;

		if (yCam < 33)
			offY = 33 - yCam;
		else if (yCam > Config.screenHeight - 33)
			offY = Config.screenHeight - 33 - yCam;

		switch (phase) {
		case 0: {

			phase = 1;

			actor = createActor(13);

			actor.setup(player.x, player.y - 37, 10, 402);
			addEntity(actor);

			coord[4] += offX;
			coord[5] += offY;
			break;
		}

		case 1: {
			// startAim sets countdown to 7, so this phase lasts 7 ticks. It leaves countdown at 0,
			// which makes phase 2 roll a drift on its first tick.
			if (--countdown == 0) {
				phase = 2;

				break;
			}

			break;
		}

		case 2: {
			// The drift is re-rolled every 25 ticks. Each axis gets (random + bias)/25 with a
			// random sign, and stats[5] of the unit sets the spread.
			if (countdown == 0) {
				countdown = 25;

				int range = 27, bias = 0;

				if (randomBelow(100) <= 100) {
					range = targetUnit.stats[5];
					bias = 27;
				}

				velocityX = (randomBelow(range) + bias) / 25;
				velocityY = (randomBelow(range) + bias) / 25;

				int x = randomBelow(2);
				int y = randomBelow(2);

				if (x == 0)
					velocityX = -velocityX;

				if (y == 0)
					velocityY = -velocityY;
			}

			countdown--;

			// Pressing against the current swing first halves it, then pushes by 2, clamped to ±4.
			// With no key held the swing halves toward 0, since int division truncates (-1/2 is
			// 0).
			if ((frameFlags & (4 + 2048)) != 0) {
				if (swingX > 0)
					swingX /= 2;

				swingX -= 2;

				if (swingX < -4)
					swingX = -4;
			} else if ((frameFlags & (8 + 8192)) != 0) {
				if (swingX < 0)
					swingX /= 2;

				swingX += 2;

				if (swingX > 4)
					swingX = 4;
			} else
				swingX /= 2;

			if ((frameFlags & (512 + 1)) != 0) {
				if (swingY > 0)
					swingY /= 2;

				swingY -= 2;

				if (swingY < -4)
					swingY = -4;
			} else if ((frameFlags & (32768 + 2)) != 0) {
				if (swingY < 0)
					swingY /= 2;

				swingY += 2;

				if (swingY > 4)
					swingY = 4;
			} else
				swingY /= 2;

			coord[4] += velocityX + swingX;
			dx = coord[4] - targetUnit.x - offX;

			coord[5] += velocityY + swingY;
			dy = coord[5] - targetUnit.y - offY;

			// A hit means staying inside radius 27, the ring's inner edge. Misses cost a point
			// only on even countdown values, so progress drains at half the fill rate.
			if (dx * dx + dy * dy < 27 * 27) {
				hitCount++;
			} else if (countdown % 2 == 0) {
				hitCount--;
			}

			if (hitCount == targetUnit.stats[4]) {
				phase = 3;

				break;
			}

			if (hitCount == 0) {
				phase = 4;
				
				playSoundIfReady(9, false);
				break;
			}

			break;
		}
		// There is no break here. A successful aim falls through into phase 4 so that both
		// outcomes share the player reset and flag cleanup.
		case 3:
			targetUnit.setUnitState(5);
			
			playSoundIfReady(6, false);
			
			targetUnit.setEnabled(false);
		case 4: {
			player.setAction(7);

			clearFlagBit(0);

			if (isAnimating) {
				setFlagBit(2);

				isAnimating = false;
			}
			break;
		}

		}
	}
	

	static void drawProgressRing(Painter painter) {
		if (targetUnit == null || targetUnit.type != 2)
			return;

		// The sweep is proportional to progress: with stats[4]=8 and hitCount=2 it is 90 degrees.
		// stats[4] must be non-zero. updateAim leaves phase 2 once hitCount reaches stats[4], so
		// the sweep tops out at 360.
		int angle = (360 * hitCount) / targetUnit.stats[4];

		int dx = targetUnit.x - cameraX;
		int dy = targetUnit.y - cameraY;

		int offX = 0, offY = 0;

		if (dx < 33)
			offX = 33 - dx;

		if (dx > Config.screenWidth - 33)
			offX = Config.screenWidth - 33 - dx;

		if (dy < 33)
			offY = 33 - dy;
		else if (dy > Config.screenHeight - 33)
			offY = Config.screenHeight - 33 - dy;

		dx += offX;
		dy += offY;

		// draw the progress arcs
		painter.setColor(0xFF00);

		// Six concentric outlines, radii 27 to 32, are each drawn as arcs of at most 90 degrees
		// until the sweep is used up.
		for (int step = 27; step < 33; step++) {
			int orientation = 0;
			int lengthRemaining = angle;
			int swept = orientation;

			while (lengthRemaining > 0) {
				painter.drawRoundRect(dx - step, dy - step, step << 1, step << 1, swept, Math.min(90, lengthRemaining));

				swept += 90;
				lengthRemaining -= 90;
			}
		}

		int[] coord = player.params;

		sprites[51].drawFrame(0, dx, dy, 0);

		painter.setColor(0xFFFFFF);
		for (int t = -2; t <= 2; t++)
			painter.drawLine(coord[4] - cameraX + t, coord[5] - cameraY + t, coord[4] - cameraX + t + 13,
					coord[5] - cameraY + t + 13);
	}
	
	

	public static void setWeaponType(int weapon) {
		lastSelect = weapon;

		player.attributes[7] = 0;

		switch (weapon) {
		case 1:
			player.attributes[7] = 1;
			break;

		case 8:
			player.attributes[7] = 5;
			break;

		case 4:
			player.attributes[7] = 2;
			break;

		case 16:
			player.attributes[7] = 8;
			break;

		case 2:
			player.attributes[7] = 2;
			break;

		case 4096:
			player.attributes[7] = 4;
			break;

		case 32:
			player.attributes[7] = 4;
			break;

		case 8192:
			player.attributes[7] = 4;
			break;

		case 64:
			player.attributes[7] = 20;

			// Weapon 64 drops from 20 to 17 at cameraX2 ≥ 900 and to 14 at ≥ 1000.
			if (cameraX2 >= 1000)
				player.attributes[7] -= 6;
			else if (cameraX2 >= 900)
				player.attributes[7] -= 3;

			break;

		case 128:
			player.attributes[7] = 12;
			break;
		}
	}

	public static int lookupCodeA(int key) {
		int value = 60;

		switch (key) {
		case 1:
		case 4:
		case 10:
		case 13:
			value = 61;
			break;

		case 7:
			value = 59;
			break;

		case 0:
			value = 57;
			break;

		case 2:
			value = 58;
			break;
		}

		return value;
	}

	public static int lookupCodeB(int key) {
		int value = 60;

		switch (key) {
		case 0:
			value = 54;
			break;

		case 1:
		case 4:
		case 7:
		case 10:
		case 13:
			value = 48;
			break;

		case 2:
			value = 51;
			break;
		}

		return value;
	}
}
