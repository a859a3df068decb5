/*
 * Runs several hostile sprite behaviours, chosen by kind: a timed hazard that hurts the player
 * (10), wall-hitting shots (15, 21), a play-once animation (16) and an arcing shot that bursts on
 * tiles (20). Each update first reports overlaps to every actor, then steps the kind's small state
 * machine using the frame, timer and cooldown. seekTarget and turn set the velocities that update
 * later checks, and start reads per-record parameters for kind 10. Positions are fixed-point with
 * 10 fractional bits, so 1 << 10 is one pixel.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Enemy4 extends MovingSprite
{
	GameCore game;
	int timer;
	int originX;
	int variant;
	int cooldown;
	int waitFrames;
	int pace;
	int mode;
	////////////////////////////////////////////////
	public Enemy4(int id, SpriteDef def, GameCore core)
	{
		super(id, def);
		game = core;
	}
	////////////////////////////////////////////////
	public final void update()
	{
		// Overlap callbacks go out before the enabled check, so actors are notified even on
		// updates where this sprite is disabled.
		for (int i = 0; i < game.actorCount; i++)
		{
			if (this.overlaps(game.actors[i]))
			{
				game.actors[i].onCollide(this);
			}
		}
		if (!enabled) return;
		// Only the low 24 bits hold the animation frame number; the higher bits are masked off.
		int frame = frameFlags & 0xFFFFFF;
		MovingSprite player = game.plane;
		switch (kind)
		{
			case 10:
				if (variant == 2)
				{
					// Kind 10 always has variant 2 from start, so nothing happens until waitFrames
					// runs out; because of the post-decrement, a value of 3 skips three updates.
					if (waitFrames-- > 0)
						return;
					if (overlaps(game.plane))
					{
						game.plane.takeDamage(2);
					}
				}
				switch (frame)
				{
					// Frame 0 plays once; when it ends, a variant-2 hazard rests in frame 1 for
					// about pace updates, and any other variant stops.
					case 0:
						if (isFinished())
						{
							if (variant == 2)
							{
								timer = pace;
								setFrame(1);
							}
							else stop();
						}
						break;
					case 1:
						// start sets timer to -1, so the first pass through frame 1 leaves at
						// once; after that, a pace of 4 is checked as 4, 3, 2, 1, 0, -1 and the
						// frame changes on the sixth update.
						if (timer-- < 0)
						{
							if (mode == 1)
							{
								// Mode 1 passes Integer.MIN_VALUE, whose low 24 bits are zero,
								// rather than plain 0.
								setFrame(Integer.MIN_VALUE);
							}
							else setFrame(0);
						}
						break;
					default: break;
				}
				return;
			case 15:
			case 21:
				//switch on current animation
				switch (frame)
				{
					//case on normal movement
					case 0:
						if (game.gameMode != 4)
						{
							//on impact with tiles
							if (collideLeft(game.tileMap) || collideRight(game.tileMap))
							{
								if (kind == 21)
								{
									posX += deltaX;
									this.setFrame(1);
								}
								else
								{
									game.spawn(16, 0, 0, posX, posY, variant);
									stop();
									GameCore.playSound(5, 1, 220);
								}
							}
							else
							{
								//if moving right and too far from the origin, remove
								if (speedX > 0)
								{
									// 204800 is 200 pixels in 10-bit fixed point, so a shot that
									// travels that far from originX in its direction of motion is
									// removed.
									if (posX - originX > 204800)
										stop();
								}
								//if moving left and too far from the origin, remove
								else if (speedX < 0)
								{
									if (originX - posX > 204800)
										stop();
								}
							}
						}
						//if off-camera, remove
						if (posX < game.cameraX || posX > game.cameraX + GameCore.viewWidth)
							stop();
						break;
					case 1:
						//if explosion finished, remove
						if (isFinished())
							stop();
						break;
					default: break;
				}
				return;
			case 0x10:
				if (isFinished()) stop();
				break;
			case 0x14:
				if (variant == 1)
				{
					// For variant 1, sideways motion lasts only while the cooldown set by turn
					// runs; after that the shot drifts at the scroll speed in mode 4, or stops
					// moving sideways otherwise.
					if (--cooldown < 0)
					{
						this.speedX = (game.gameMode == 4) ? game.scrollSpeedX : 0;
					}
				}
				// Outside mode 4 the shot bursts on floor or wall tiles; in mode 4 it ignores
				// tiles and bursts once it is 30 pixels below the player. In both cases a kind 16
				// sprite with the same variant takes its place.
				if (game.gameMode != 4)
				{
					if (collideFloor(game.tileMap) || collideLeft(game.tileMap) || collideRight(game.tileMap))
					{
						game.spawn(16, 0, 0, posX, posY, variant);
						stop();
						GameCore.playSound(5, 1, 220);
						return;
					}
				}
				else
				{
					//if far below the player
					if (posY >= player.posY + (30 << 10))
					{
						game.spawn(16, 0, 0, posX, posY, variant);
						stop();
						GameCore.playSound(5, 1, 220);
						return;
					}
				}
				// timer counts the updates the shot survives; render keeps kind 20 hidden while
				// this count is below 2.
				timer++;
				return;
			default: break;
		}
	}
	////////////////////////////////////////////////
	public final void render(Graphics g, int x, int y)
	{
		if (kind == 0x14 && timer < 2)
			return;
		super.render(g, x, y);
	}
	////////////////////////////////////////////////
	public final void seekTarget()
	{
		// A dist of 0 means no target has been found yet, so a target at exactly zero vertical
		// distance can be replaced by a later one.
		int dist = 0;
		int dy = 0;
		int ty = 0;
		int dx = 0;
		// Find the target closest in y
		for (int i = 0; i < game.actorCount; i++)
		{
			if (this.isTargetType(game.actors[i].kind))
			{
				// Targets are kinds 1 and 2. The chosen one is nearest in height to a point 15
				// pixels above it, the aim line ty is 20 pixels above it, and dy holds the
				// horizontal gap.
				if (dist > (dx = Math.abs(posY - game.actors[i].posY + (15 << 10))) || dist == 0)
				{	
					dist = dx;
					ty = game.actors[i].posY - (20 << 10);
					dy = Math.abs(posX - game.actors[i].posX);
				}
			}
		}
		// Accelerate towards the right or left
		speedX += ((game.plane.facing == 0) ? (12 << 10) : -(12 << 10));
		// With no target, or within 10 pixels of the aim line, the shot flies level.
		if (dist == 0 || posY > (ty - (10 << 10)) && posY < (ty + (10 << 10)))
		{
			speedY = 0;
			return;
		}
		// Worked example: a 60-pixel horizontal gap at |speedX| of 12 pixels takes 5 updates, so a
		// 30-pixel vertical gap gives a speedY of 6 pixels toward ty and both gaps close together.
		// The floor of 1 stops a division by zero when the gap is shorter than one step.
		dy /= Math.abs(speedX);
		if (dy <= 0) dy = 1;
		dist /= dy;
		speedY = (posY > ty) ? -dist : dist;
	}
	////////////////////////////////////////////////
	public final boolean isBlocked(boolean facingLeft)
	{
		int i;
		for (i = 0; i < game.actorCount; i++)
		{
			// Kinds 7 and 9 block; the first one that overlaps is told of the collision and ends
			// the search.
			if (isBlockerKind(game.actors[i].kind))
			{
				if (overlaps(game.actors[i]))
				{
					game.actors[i].onCollide(this);
					return true;
				}
			}
		}
		int pixelY = posY >> 10;
		// Tiles are 16 pixels wide; the row bounds shrink the hitbox by 1 at the top and 2 at the
		// bottom.
		int tx = posX >> 14;
		// Both the sprite's own column and the neighbour column are tested, and a tile value of 1
		// in either one blocks. For example, pixelY 100 with hitTop 0 and hitBottom 20 scans rows
		// 6 to 7.
		int sideX = facingLeft ? (tx + 1) : (tx - 1);
		i = (pixelY + hitTop + 1) >> 4;
		int k = (pixelY + hitBottom - 2) >> 4;
		for (; i <= k; i++)
		{
			//check collision with left and right tiles at same time
			if (game.tileMap.tileAt(tx, i, false) == 1 || game.tileMap.tileAt(sideX, i, false) == 1)
				return true;
		}
		return false;
	}
	////////////////////////////////////////////////
	public final void turn(int direction)
	{
		int i = Math.abs(game.plane.posX - posX);
		// The 40-pixel floor keeps k at 8 or more, so scale is at least 6 and the division below
		// never divides by zero.
		if (i < (40 << 10)) i = 40 << 10;
		// Worked with the 40-pixel floor: k = 8 steps, i2 = 4, scale = 0+1+2+3 = 6 and j = 3/8 of
		// 40960 = 15360, so the acceleration is 2560 and the starting upward speed is 3 * 2560 =
		// 7680.
		int k = i / (5 << 10); // Number of steps
		int i2 = k >>> 1;
		int scale = 0;
		for (int j = 0; j < i2; j++)
		{
			scale += j;
		}
		int quarter = i >>> 2;
		quarter *= 3;
		int j = quarter >>> 1;
		// Slowing from (i2 - 1) * accel to zero, by accel each update, rises accel * scale in
		// total. The peak is therefore about 3/8 of the horizontal distance, unless the 15-pixel
		// cap below cuts it.
		i = j / scale; // acceleration
		i2 = (i2 - 1) * i;
		// Direction 0 pushes left by 5 pixels per update, and any other value pushes right.
		speedX += (direction == 0) ? -(5 << 10) : (5 << 10);
		if (i2 > (15 << 10))
			i2 = 15 << 10;
		speedY = -i2;
		accelY = i;
		maxSpeedY = i2;
		// cooldown keeps the step count, and update counts it down for variant 1 before ending
		// sideways motion.
		this.cooldown = k;
	}
	////////////////////////////////////////////////
	private boolean isBlockerKind(int kind)
	{
		if (kind != 7 && kind != 9) return false;
		return true;
	}
	////////////////////////////////////////////////
	private boolean isTargetType(int kind)
	{
		if (kind != 2 && kind != 1) return false;
		return true;
	}
	////////////////////////////////////////////////
	public final boolean start(int frame, int x, int y, byte data[], boolean collected)
	{
		// A record that is already collected starts nothing and returns false, which createSprite
		// treats as a refusal.
		if (collected) return false;
		super.start(frame, x, y, data, collected);
		if (kind == 10)
		{
			// Kind 10 needs at least three parameter bytes: the initial wait, the rest length in
			// frame 1, and the mode, where mode 2 also sets the orientation to 270.
			waitFrames = data[0];
			pace = data[1];
			mode = data[2];
			timer = -1;
			looping = false;
			variant = 2;
			orientation = (this.mode == 2) ? 270 : 0;
			setFrame(1);
			
		}
		return true;
	}
	////////////////////////////////////////////////
}
