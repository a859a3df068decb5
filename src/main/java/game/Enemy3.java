/*
 * Drives one enemy actor per tick. start derives patrol bounds, detection band and hit points from
 * the parameter bytes. update first reads facing and move code back out of frameFlags and handles
 * the target's grab interaction, then runs one of three state machines chosen by kind; each one
 * branches on state and uses counter and timer as tick counters. onCollide reacts to projectiles
 * by moving the actor into state 9. render makes the actor blink while flashTimer counts down, and
 * several death states wait for that countdown before calling stop.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy actor whose behaviour depends on kind: kinds 1 and 2 use updateChase while roaming is set
 * and updateWander otherwise, and kind 18 uses updateLeader. The high byte of frameFlags holds the
 * facing flip bit, and the low 24 bits hold the move code.
 */
public final class Enemy3 extends MovingSprite
{

	/**
	 * In updateChase, a countdown that skips ticks while the world is alerted; in updateWander, a
	 * tick count whose multiples of 60 pick a new horizontal speed.
	 */
	int	timer;

	/**
	 * General tick counter, reset on most state changes and compared against limit or fixed tick
	 * counts.
	 */
	int	counter;

	int	startX;

	/**
	 * Patrol length from p[1], shifted left by 10 before it is added to or subtracted from startX.
	 */
	int	span;

	/**
	 * From p[0]; 0 puts the patrol span to the left of startX and the initial facing at 0, any
	 * other value puts it to the right.
	 */
	int	direction;

	/**
	 * Upper and lower offsets from posY; the target must lie between them to be aimed at in
	 * updateChase.
	 */
	int	bandTop;

	int	bandBottom;

	/**
	 * Set from p[2] for kinds 1 and 2 and to 0 for kind 18; gives hitPoints of roamDepth + 1 and,
	 * when positive, enables the alternating state 8 attack.
	 */
	int	roamDepth;

	int	leftBound;

	int	rightBound;

	/**
	 * 0 means facing toward smaller X (negative speeds); Integer.MIN_VALUE (0x80000000) is the
	 * flip bit and means facing toward larger X.
	 */
	int	facing;

	/**
	 * Number of ticks an engaged actor waits before attacking; raised to 12 or 15 after each shot.
	 */
	int	limit;

	int	hitPoints;

	int	moveCode;

	/**
	 * Behaviour state: 0 idle or aiming, 1 pausing to turn, 3 walking, 4 dying, 5 and 8 attacking,
	 * 6 and 10 leader retreat, 7 walking back, 9 hit, 11 recovering.
	 */
	int	state;

	int	subState;

	int	flashTimer;

	boolean	alternate;

	boolean	held;

	boolean	engaged;

	boolean	roaming;

	/**
	 * Cleared by start; when set, removal also lowers world.soldiersLeft and state 4 leaves the
	 * spawned table untouched.
	 */
	boolean	persistent;

	Plane	target;

	GameCore	world;

	/**
	 * Cleared by start; updateWander keeps it 30720 above the actor and detachWeapon stops it.
	 */
	MovingSprite	weapon;

	/**
	 * Create the actor for the given world.
	 *
	 * @param id actor id passed to the base sprite
	 * @param data sprite definition passed to the base sprite
	 * @param gameworld owning world, used for spawning projectiles
	 */
	public Enemy3(int id, SpriteDef data, GameCore gameworld)
	{
		super(id, data);
		world = gameworld;
	}

	/**
	 * Activate the actor with the supplied parameter bytes. Type specific state is derived from the kind and the
	 * parameter bytes.
	 *
	 * @param frame initial frame code
	 * @param p parameter bytes
	 * @param collected true to ignore the call
	 * @return true when the actor was activated
	 */
	public final boolean start(int frame, int x, int y, byte[] p, boolean collected)
	{
		// A collected record returns before any field is reset.
		if (collected)
			return false;
		super.start(frame, x, y, p, collected);
		looping = true;
		startX = posX;
		alternate = false;
		held = false;
		engaged = false;
		counter = 0;
		timer = 0;
		flashTimer = 0;
		target = world.plane;
		persistent = false;
		weapon = null;

		// Values 0 to 3 select the band; any other value keeps the previous one. For example, p[3]
		// = 1 accepts targets with posY - 40960 < target.posY < posY + 81920.
		switch (p[3])
		{
			case 0 :
				bandTop = 40960;
				bandBottom = -40960;
				break;
			case 1 :
				bandTop = 81920;
				bandBottom = -40960;
				break;
			case 2 :
				bandTop = 40960;
				bandBottom = -81920;
				break;
			case 3 :
				bandTop = 81920;
				bandBottom = -81920;
				break;
		}
		// Only kinds 1 and 2 set roaming; other kinds keep their earlier roaming and limit values.
		switch (kind)
		{
			case 1 :
			case 2 :
				roaming = true;
				roamDepth = p[2];
				palette = roamDepth;
				limit = 3;
				break;

			case 18 :
				roamDepth = 0;
				break;
		}
		direction = p[0];
		span = p[1];
		// For example, p[2] = 2 gives 3 hit points, so three kind 21 hits are needed.
		hitPoints = roamDepth + 1;
		state = 0;
		// For example, startX = 100000 and span = 10 with direction 0 give leftBound 89760 and
		// rightBound 100000.
		if (direction == 0)
		{
			leftBound = startX - (span << 10);
			rightBound = startX;
			facing = 0;
			setFrame(frame | facing);
		}
		else
		{
			leftBound = startX;
			rightBound = startX + (span << 10);
			facing = Integer.MIN_VALUE;
			setFrame(frame | facing);
		}
		return true;
	}

	public final void update()
	{
		if (world.gameState == 21)
			return;
		facing = frameFlags & ~0xffffff;
		moveCode = frameFlags & 0xffffff;
		// A target in animState 19 that overlaps a live actor is pulled 8192 against its facing
		// and set to frame 20. The early return skips the rest of this tick.
		if (target.animState == 19 && state != 4 && overlaps(target))
		{
			target.counter = 0;
			target.speedX = 0;
			target.timer = 0;
			held = true;
			target.posX += target.facingLeft ? 8192 : -8192;
			target.setFrame(20 | target.facing);
			return;
		}
		else if (held)
		{
			// While held, a target in animState 21 within 40960 horizontally kills the actor
			// outright; any animState other than 20 releases the hold.
			if (target.animState == 21 && state != 4 && Math.abs(posX - target.posX) < 40960)
			{
				speedX = 0;
				hitPoints = 0;
				state = 9;
				held = false;
				if (kind == 18)
				{
					looping = false;
					setFrame(3 | facing);
				}
				else
				{
					setFrame(7 | facing);
				}
				GameCore.playSound(4, 1, 200);
			}
			else if (target.animState != 20)
			{
				held = false;
			}
		}
		switch (kind)
		{
			case 1 :
			case 2 :
			if (roaming)
				updateChase();
			else
				updateWander();
				break;
			case 18 :
			updateLeader();
				break;
		}
	}

	/**
	 * Behaviour of kind 1 and 2 actors while roaming.
	 */
	public final void updateChase()
	{
		// The post-decrement lets the tick run once timer reaches 0, leaving timer at -1.
		if (world.alerted && timer-- > 0)
			return;
		// turn around to face the player when they pass behind us
		if (overlaps(target))
			if ((state != 7 && state != 5 && state != 9 && state != 4) || ((state == 5 && counter < limit)))
			{
				if ((facing != 0 && target.posX < posX) || (facing == 0 && posX < target.posX))
				{
					facing ^= 0x80000000;
					setFrame(moveCode | facing);
					counter = 0;
				}
			}
		// In states 0, 1 and 3, a target within 30720 in front and 10240 vertically starts a melee
		// attack (state 5, subState 1), unless the target is in one of the six excluded
		// animStates.
		if (state == 0 || state == 3 || state == 1)
		{
			if (((facing == 0 && (posX > target.posX && posX - target.posX < 30720)) || (facing != 0 && target.posX > posX && target.posX - posX < 30720))
					&& Math.abs(target.posY - posY) < 10240)
				if (target.animState != 23 && target.animState != 15 && target.animState != 16 && target.animState != 20 && target.animState != 21
						&& target.animState != 19)
			{
				subState = 1;
				speedX = 0;
					counter = 0;
				state = 5;
					engaged = false;
				setFrame(4 | facing);
				return;
			}

			if (target.posY < posY + bandTop && target.posY > posY + bandBottom)
			{
				int range = 140 * 1024;
				if ((facing == 0 && (posX > target.posX && posX - target.posX < range)) || (facing != 0 && posX < target.posX && target.posX - posX < range))
				{
					// engaged is set on the first tick the target is in range. With limit 3,
					// counter then climbs to 4 and the attack starts on the fifth tick after that.
					// The attack alternates between state 8 and state 5 when roamDepth is
					// positive.
					if (engaged && counter++ > limit)
					{
						state = roamDepth > 0 && alternate ? 8 : 5;
						subState = 0;
						counter = 0;
						speedX = 0;
						engaged = false;
						alternate = !alternate;
					}
					else if (!engaged)
					{
						counter = 0;
						speedX = 0;
						state = 0;
						engaged = true;
						if (roamDepth > 0 && alternate)
						{
							setFrame(8 | facing);
						}
						else if (kind == 2)
							setFrame(0 | facing);
						else
							setFrame(2 | facing);
					}
				}
				else
				{
					engaged = false;
				}
			}
			else
			{
				engaged = false;
			}
		}

		switch (state)
		{
				case 0 :
			if (!engaged)
			{
					counter = 0;
				if (isFinished())
				{
					// Once the animation finishes, an actor with span walks toward the bound it is
					// facing, or stands if it is already past it, and moves to state 3 in both
					// cases.
					if (span > 0)
					{
						if ((facing == 0 && posX > leftBound) || (facing != 0 && posX < rightBound))
						{
							speedX = facing == 0 ? -3072 : 3072;
							setFrame(1 | facing);
						}
					else
					{
							speedX = 0;
							setFrame(0 | facing);
						}
						state = 3;
					}
					else
			{
						setFrame(0 | facing);
					}
				}
			}
				break;
				case 1 :
			// Turns around at tick 10 and walks off again at tick 20.
			if (++counter == 10)
			{
				facing = facing == 0 ? 0x80000000 : 0;
				setFrame(moveCode | facing);
			}
			else
				if (counter >= 20)
				{
					counter = 0;
					state = 3;
					speedX = facing == 0 ? -3072 : 3072;
					setFrame(1 | facing);
				}
			break;
			case 3 :
				// Keeps walking until posX passes the bound on its facing side, then pauses in
				// state 1.
				if (facing == 0 && posX >= leftBound || facing != 0 && posX <= rightBound)
					break;
				speedX = 0;
				counter = 0;
				state = 1;
				if (kind == 2)
				{
					setFrame(0 | facing);
				}
				else
					setFrame(2 | facing);
				break;
			case 4 :
				// Frame 5 runs for three ticks before frame 6 starts a 15-tick blink; the actor is
				// removed only once render has counted flashTimer back to 0.
				if (moveCode == 5)
				{
					if (counter++ > 1)
					{
						flashTimer = 15;
						setFrame(6 | facing);
					}
				}
				else if (moveCode == 6 && flashTimer == 0)
				{
					// A persistent actor lowers soldiersLeft as well as counting as a kill.
					stop();
					world.kills++;
				if (persistent)
						world.soldiersLeft--;
				}
				break;
			case 5 :
			case 8 :
				switch (subState)
				{
					case 0 :
					switch (kind)
						{
						// Kind 2 grenade sequence: move code 2 waits for its animation and then
						// shows frame 3, move code 3 returns to idle, and any other code throws.
						// State 8 holds frame 8 for 12 ticks instead.
						case 2 :
						if (state == 8)
						{
							setFrame(8 | facing);
							if (counter++ > 10)
							{
								counter = 0;
								state = 0;
							}
							return;
						}
						else if (moveCode == 2)
						{
							if (isFinished())
							{
								setFrame(3 | facing);
							}
							return;
						}
						else if (moveCode == 3)
							{
							state = 0;
							setFrame(0 | facing);
							}
						else
						throwGrenade();
							return;
						case 1 :
						if (state == 8 && roamDepth == 1)
							{
							if (counter++ > 10)
							{
								counter = 0;
								state = 0;
							}
							return;
						}
						// The shot spawns 32 << 10 above posY in state 5 and 14 << 10 above in
						// state 8. If spawning fails, nothing changes and the attack is retried
						// next tick.
						Enemy4 effect = fireShot(state == 5 ? 32 : 14);
							if (effect != null)
							{
							if (state == 5)
							{
								setFrame(3 | facing);
							}
							else
								setFrame(9 | facing);
							// A blocked shot is set to frame 1; otherwise it gets an extra 12288
							// of speed in the facing direction. Either way the actor recovers in
							// state 11.
							if (effect.isBlocked(facing == 0))
								effect.setFrame(1);
							else
								effect.speedX += facing == 0 ? -12288 : 12288;
								state = 11;
							limit = roamDepth > 0 ? 12 : 15;
							}
							break;

						}
						break;
					case 1 :
						// After the melee animation, the target loses 1 and is pushed 8192 away
						// from the actor, unless a wall check of 100 against the tile map fails on
						// that side.
						if (isFinished())
						{
							target.takeDamage(1);
							if ((posX <= target.posX && !target.hitsRightWall(world.tileMap, 100))
									|| (posX >= target.posX && !target.hitsLeftWall(world.tileMap, 100)))
							{
								target.posX += posX >= target.posX ? -8192 : 8192;
							}
							state = 0;
							setFrame(0 | facing);
						}
						break;
				}
				break;
			case 7 :
				// Walks back at 4096 toward the side that direction names until it passes the
				// opposite bound, then idles.
				if (direction == 0 && posX > rightBound || direction != 0 && posX < leftBound)
			{
					speedX = direction == 0 ? -4096 : 4096;
				break;
			}
			speedX = 0;
			state = 0;
				break;
			case 9 :
				// counter++ > 1 is first true on the third tick. A survivor then turns toward the
				// target and idles, and a dead actor enters state 4.
				if (counter++ > 1)
			{
					counter = 0;
				if (hitPoints > 0)
				{
					state = 0;
						engaged = false;
					facing = posX < target.posX ? 0x80000000 : 0;
						setFrame(0 | facing);
				}
				else
				{
						state = 4;
						looping = false;
				// Only non-persistent actors record their recordIndex in the stage's spawned table.
				if (!persistent)
						world.stage.spawned[recordIndex] = true;
						setFrame(5 | facing);
				}
			}
				break;
			case 11 :
				// Holds recovery for six ticks (counter 0 to 5) while swapping the finished firing
				// frame for its idle pose.
				if (isFinished())
			{
					if (moveCode == 3)
					{
						setFrame(2 | facing);
					}
					else if (moveCode == 9)
				{
						setFrame(8 | facing);
				}
			}
				if (counter++ > 4)
			{
				counter = 0;
				state = 0;
				}
				break;
		}
	}

	/**
	 * Behaviour of kind 1 and 2 actors when not roaming.
	 */
	public final void updateWander()
	{
		if (weapon != null && weapon.enabled)
		{
			weapon.posX = posX;
			weapon.posY = posY - 30720;
		}
		if (state == 0)
		{
			if ((facing == 0 && posX < target.posX))
			{
				facing = 0x80000000;
				setFrame(moveCode | facing);
			}
			else if ((facing != 0 && posX > target.posX))
			{
				facing = 0;
				setFrame(moveCode | facing);
			}
			// Both random speeds are positive, so the actor always drifts toward larger X. Near
			// the left screen edge it uses the faster 9216, and near the right edge the slower
			// 7168.
			if (posY < target.posY)
			{
				if (speedY > 0)
				{
					if (timer++ % 60 == 0)
					{
						if (posX > world.cameraX + 61440 && posX < world.cameraX + GameCore.viewWidth - 61440)
						{
							speedX = GameMIDlet.randomBit(1) == 1 ? 9216 : 7168;
						}
					}

					if (posX < world.cameraX + 40960)
					{
						speedX = 9216;
					}
					else if (posX > world.cameraX + GameCore.viewWidth - 40960)
					{
						speedX = 7168;
					}
				}
			}

			// Kind 2 attacks once it falls more than 40960 below floorY, and kind 1 once it comes
			// within 30720 above the target. In both cases the actor must also be more than 40960
			// away horizontally and counter must pass limit.
			if ((kind == 2 && posY > world.floorY + 40960) || (kind == 1 && posY >= target.posY - 30720))
			{
				if (Math.abs(posX - target.posX) > 40960 && counter++ > limit)
				{
					counter = 0;
					state = 5;
				}
			}
		}

		// Drifting outside the horizontal screen span removes the actor and lowers soldiersLeft.
		if (posX < world.cameraX || posX > world.cameraX + GameCore.viewWidth)
		{
			stop();
			detachWeapon();
			world.kills++;
			world.soldiersLeft--;
			return;
		}

		// Falling to 25600 below the target ends the fall. An actor that was hit then goes into
		// the dying state 4.
		if (posY >= target.posY + 25600 && speedY > 0)
		{
			speedY = 0;
			speedX = 0;
			detachWeapon();
			if (state == 9)
			{
				setFrame(5 | facing);
				state = 4;
			}
			else
				setFrame(0 | facing);
			return;
		}
		else if (state != 4 && state != 9 && overlaps(target.target))
		{
			state = 9;
			speedX = 0;
			counter = 0;
			speedY = 10240;
			hitPoints = 0;
			setFrame(7 | facing);
		}

		switch (state)
		{
			case 0 :
			if (isFinished())
			{
					setFrame(0 | facing);
			}
				break;

			case 5 :
				switch (kind)
				{
			case 1 :
				MovingSprite obj;
					if ((obj = fireShot(28)) != null)
				{
					state = 0;
					obj.speedX += facing == 0 ? -12288 : 12288;
					setFrame(3 | facing);
						limit = 12;
				}
				break;
				case 2 :
				if (moveCode == 2)
				{
					if (isFinished())
					{
						setFrame(3 | facing);
					}
					return;
				}
				else if (moveCode == 3)
				{
						state = 0;
					setFrame(0 | facing);
					return;
				}
				else
				throwGrenade();
					break;
				}
				return;

			case 9 :
				detachWeapon();
				// A falling hit actor drops at no less than 12288.
				if (speedY > 0 && speedY < 12288)
				{
					speedY = 12288;
					return;
				}
				break;

			case 4 :
				if (moveCode == 5)
				{
					if (counter++ > 1)
						setFrame(6 | facing);
				}
				break;
		}
		return;
	}

	private final void throwGrenade()
	{
		// The grenade spawns 30720 above the actor and turns toward the facing side. On a failed
		// spawn, counter and limit stay unchanged.
		Enemy4 shot = world.spawn(20, 0, 0, posX, posY - 30720, 1);
		if (shot != null)
		{
			counter = 0;
			shot.turn(facing != 0 ? 1 : 0);
			setFrame(2 | facing);
			limit = roamDepth > 0 ? 12 : 15;
		}
	}

	private final Enemy4 fireShot(int row)
	{
		// The offset is 29.5 * 1024 = 30208 ahead of the actor. The spawned frame carries the flip
		// bit when the actor's facing is 0, which is the reverse of the actor's own convention.
		int offsetX = 29 * 1024 + 512;
		if (facing == 0)
			offsetX = -offsetX;
		return world.spawn(21, 0 | (facing == 0 ? 0x80000000 : 0), 0, posX + offsetX, posY - (row << 10), 1);
	}

	private final void detachWeapon()
	{
		if (weapon != null)
		{
			weapon.stop();
		}
	}

	/**
	 * Behaviour of kind 18 actors.
	 */
	public final void updateLeader()
	{
			if (state == 0 || state == 1 || state == 3)
		{
			int range = 128 * 1024;
			if (Math.abs(posX - target.posX) < range)
		{
				if (target.posY < posY + 60 * 1024 && target.posY > posY - 10 * 1024 && Math.abs(posX - target.posX) < 80 * 1024)
			{
				speedX = 4096;
				state = 6;
				facing = 0x80000000;
				setFrame(1 | 0x80000000);
			}
			else if (world.alerted && world.soldiersLeft <= 0 && posX < world.cameraX + GameCore.viewWidth - 40960)
			{
				speedX = 0;
				state = 5;
				facing = 0;
				setFrame(2);
			}
		}
		}
		switch (state)
		{
			case 0 :
			if (isFinished())
			{
					setFrame(0 | facing);
			}
			// Idles for 11 ticks, then walks at 2560 in its facing direction.
			if (counter++ > 10)
			{
				counter = 0;
				state = 3;
				speedX = facing == 0 ? -2560 : 2560;
					setFrame(1 | facing);
				}
				break;
			case 1 :
			// Pauses for 21 ticks, then turns and walks.
			if (counter++ > 20)
			{
				counter = 0;
				state = 3;
				facing = facing == 0 ? 0x80000000 : 0;
				speedX = facing == 0 ? -2560 : 2560;
				setFrame(1 | facing);
			}
				break;
			case 3 :
				if (facing == 0 && posX >= leftBound || facing != 0 && posX <= rightBound)
					break;
				speedX = 0;
				state = 1;
				setFrame(0 | facing);
				break;

			case 4 :
			case 9 :
				if (moveCode == 3)
			{
					if (counter++ > 2)
				{
						// Only a target with flag bit 0 set triggers the flash and gameState 19.
						if ((target.flags & 1) != 0)
						{
							flashTimer = 10;
							setFrame(4 | facing);
							world.gameState = 19;
						}
					}
				}
				else if (moveCode == 4 && flashTimer == 0)
					stop();
				break;
			case 5 :
			if (isFinished())
			{
					state = 0;
				// Reinforcements are requested at the right screen edge once the call animation
				// ends.
				world.callReinforcements(1, 3, world.cameraX + GameCore.viewWidth, 5 * 64 * 1024, 1, 1);
				}
				break;
			case 6 :
				// Running stops 20480 past the right screen edge, and the leader waits there
				// facing toward smaller X.
				if (posX > world.cameraX + GameCore.viewWidth + 20480)
				{
					speedX = 0;
					facing = 0;
					state = 10;
					setFrame(0 | facing);
				}
				break;
			case 10 :
			// Setting counter to 11 makes state 0 start walking on its next tick, since 11 > 10.
			if (target.posY - posY > 70 * 1024)
			{
				state = 0;
				counter = 11;
			}
				break;
		}
	}

	public final void onCollide(Enemy4 a)
	{
		// Variant 1 (an enemy projectile) is ignored. Actors in states 4, 9 and 10 cannot be hit.
		if (a.variant != 1)
		{
			if (state != 4 && state != 9 && state != 10)
			{
				boolean hit = false;
				// Kinds 10 and 16 kill outright, and kinds 20 and 15 only spark and are destroyed.
				// Kind 21 costs one hit point, and only when its move code is 0.
				switch (a.kind)
				{
					case 10 :
					case 16 :
						hitPoints = 0;
						hit = true;
						break;
					case 20 :
					case 15 :
						{
							// spawn a spark at the projectile and destroy it
							int offsetX = a.speedX > 0 ? 8192 : -8192;
							world.spawn(16, 0, 0, a.posX + offsetX, a.posY + 8192, 0);
							a.stop();
							GameCore.playSound(5, 1, 220);
						}
						break;
					case 21 :
					if (!((a.frameFlags & 0xffffff) == 0))
							break;
						a.stop();
						hitPoints--;
						hit = true;
						break;
				}
				if (hit)
				{
					counter = 0;
					speedX = 0;
					state = 9;
					if (kind == 18)
					{
						looping = false;
						setFrame(3 | facing);
					}
					else
					{
						setFrame(7 | facing);
					}
				}
				if (hitPoints <= 0)
				{
					GameCore.playSound(4, 1, 200);
				}
			}
		}
	}

	public final void render(Graphics g, int x, int y)
	{
		// flashTimer is decremented here, so blinking depends on render calls. From 15, the actor
		// is hidden at 14, drawn at 13, and so on; it is hidden at 0 on that render and drawn
		// normally afterwards.
		if (flashTimer == 0 || (--flashTimer > 0 && (flashTimer & 1) != 0))
		{
			super.render(g, x, y);
		}
	}

};
