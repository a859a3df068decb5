/*
 * Collectibles and triggers that act when the player's plane touches them: kind 3 refills a weapon
 * chosen by variant, kind 11 restores health up to 10, and kind 13 marks the exit and switches the
 * game to state 21. After a pickup, timer and triggered drive a short flashing phase. The record
 * is also marked spawned, so createSprite refuses it until loadChunk clears the flags. update
 * waits while timer is positive and render counts timer down, so both must run each frame.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends MovingSprite
{
	GameCore game;
	int variant;
	int timer;
	int power;
	boolean triggered;
	public Pickup(int id, SpriteDef def, GameCore core)
	{		
		super(id, def);
		game = core;
	}
	public final boolean start(int frame, int x, int y, byte data[], boolean collected)
	{
		if (collected) return false;
		super.start(frame, x, y, data, collected);
		timer = 0;
		triggered = false;
		switch (kind)
		{
			case 3:
				variant = data[0];
				this.setFrame(variant);
				// The number shown matches the reward: 6 for variants 0 and 3, otherwise 3.
				power = variant == 0 || variant == 3 ? 6 : 3;
				break;
			case 11:
				power = data[0];
				this.setFrame(variant);
				break;
			default: break;
		}
		return true;
	}
	
	public final void update()
	{
		// While the countdown runs the pickup is held still vertically; once render has brought
		// timer to 0, the next update removes it.
		if (timer > 0)
		{
			this.speedY = 0;
			return;
		}
		if (triggered)
		{
			this.stop();
			return;
		}
		switch (kind)
		{
			case 3:
				if (overlaps(game.plane))
				{
					GameCore.playSound(1, 1, 255);
					switch (variant)
					{
						case 0: case 3:
							// Blast and rocket pools grow, while grenades are set to 3 rather than
							// added to.
							game.plane.blastPool += 6;
							break;
						case 1: case 4:
							game.plane.grenades = 3;
							break;
						case 2: case 5:
							game.plane.rocketPool += 3;
							break;
						default: break;
					}
					timer = 10;
					triggered = true;
					game.stage.spawned[this.recordIndex] = true;
					return;
				}
				break;
			case 11:
				// Health is only given while the plane is alive, and the total is capped at 10.
				if(overlaps(game.plane) && game.plane.health > 0)
				{
					GameCore.playSound(1, 1, 255);
					game.plane.health += power;
					if (game.plane.health > 10) game.plane.health = 10;
					timer = 10;
					triggered = true;
					game.stage.spawned[this.recordIndex] = true;
					return;
				}
				break;
			case 13:
				if (overlaps(game.plane))
				{
					game.exitReached = true;
				}
				// Touching the exit only sets exitReached; the level end waits until bit 0 of the
				// plane's flags is set, which may happen on a later update.
				if (game.exitReached && !triggered && (game.plane.flags & 1) != 0)
				{
					triggered = true;
					timer = 10;
					game.stage.spawned[this.recordIndex] = true;
					game.plane.speedX = 0;
					game.scrollSpeedX = 0;
					game.gameState = 21;
					game.plane.grounded = false;
					game.plane.setFrame(0 | game.plane.facing);
					GameCore.playSound(1, 1, 255);
				}
				break;
			default: break;
		}
	}
	
	public final void render(Graphics g, int x, int y)
	{
		// Short-circuiting means timer is decremented only when it is nonzero. Starting from 10,
		// the sprite draws at 9, 7, 5, 3 and 1 and is hidden on even counts, which makes it blink.
		if (timer == 0 || --timer > 0 && (timer & 1) != 0)
		{
			super.render(g, x, y);
		}
		if (timer > 0 && (kind == 3 || kind == 11))
		{
			x = (posX - game.cameraX) >> 10;
			y = (posY - game.cameraY - 20  * 1024) >> 10;
			// The value floats up from 20 pixels above the pickup: timer 9 lifts it 3 pixels and
			// timer 1 lifts it 27.
			game.drawGlyph(g, power, x, y - (30 - 3 * timer), false, true);
		}
	}
}
