/*
 * Tests of the player's moves, weapons, pickups and hazards on stage 0, driven through the
 * GameTestCase helpers on the one shared GameCore. Each test first calls stage(0), which reloads
 * the stage and runs one tick, so kills, keys, pools and health start afresh. Then it presses or
 * holds keys, runs ticks and reads pixel positions through x() and y(), which drop the 10
 * fixed-point bits.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The player's jobs on stage 0. */
public class PlayerTest extends GameTestCase
{
	@Test
	public void startsOnStageZeroAtRecordZero()
	{
		// The plane should stand at the first chunk's offsets, which loadStage passes to
		// loadChunk.
		Plane p = stage(0);
		assertEquals(0, core.levelId);
		assertEquals(10, core.gameState);
		assertTrue(p.enabled);
		assertEquals(core.stage.xOffsets[0], x(p));
		assertEquals(core.stage.yOffsets[0], y(p));
		assertEquals(10, p.health);
	}

	@Test
	public void walksTurnsAndIsStoppedByAWall()
	{
		Plane p = stage(0);
		// keyReleased clears only bits 1 to 8 (keyBit & 15), so after 40 ticks RIGHT is gone from
		// keyState.
		hold(RIGHT, 40);
		// the block at tile columns 18 to 21 stops the plane
		assertEquals(278, x(p));
		assertEquals(304, y(p));
		// the first press only turns
		hold(LEFT, 1);
		assertTrue(p.frameFlags < 0);
		assertEquals(278, x(p));
		hold(LEFT, 5);
		assertTrue(x(p) < 278);
	}

	@Test
	public void jumpsAndLands()
	{
		Plane p = stage(0);
		// JUMP_RIGHT is bit 128, above 15, so the release leaves it set and the next tick consumes
		// it.
		press(JUMP_RIGHT, 2);
		assertTrue(y(p) < 304);
		// Bit 1 of flags is clear in the air and set again once the plane is back on y 304.
		assertEquals(0, p.flags & 1);
		ticks(10);
		assertEquals(304, y(p));
		assertEquals(1, p.flags & 1);
		assertTrue(x(p) > 40);
	}

	@Test
	public void climbsALadderUpAndDown()
	{
		Plane p = stage(0);
		hold(RIGHT, 14);
		// x 152 >> 4 is tile column 9, where the map has a ladder tile (RulesTest reads tile 2 at
		// column 9).
		assertEquals(152, x(p));
		ticks(2);
		hold(UP, 30);
		// standing on the ledge over the ladder
		assertEquals(208, y(p));
		assertEquals(1, p.flags & 1);
		ticks(2);
		hold(DOWN, 30);
		assertEquals(304, y(p));
		assertEquals(0, p.flags & 8192);
	}

	/** Fires the weapon in hand at the kind 1 soldier from x and waits for him to fall. */
	private static Enemy3 shootSoldier(int projectile, int x)
	{
		// Group 1 is built as Enemy3, and this is its first soldier.
		Enemy3 soldier = (Enemy3) sprite(1, 0);
		moveTo(x, 304);
		// FIRE is bit 16, so it survives the release and is consumed by the tick.
		press(FIRE, 1);
		boolean flew = false;
		// flew records whether any sprite of the projectile's pool was ever enabled while the
		// soldier lived, for at most 40 ticks.
		for (int i = 0; i < 40 && soldier.enabled; i++)
		{
			for (int j = 0; j < Stage.spriteGroups[projectile].length; j++)
				flew |= sprite(projectile, j).enabled;
			ticks(1);
		}
		assertTrue("projectile " + projectile, flew);
		return soldier;
	}

	@Test
	public void eachWeaponKillsASoldier()
	{
		int[] projectiles = { 21, 10, 15 };
		// the blast does not fly: it bursts 35 px ahead
		int[] from = { 360, 390, 360 };
		for (int weapon = 0; weapon < 3; weapon++)
		{
			Plane p = stage(0);
			// Each NEXT press is followed by 8 ticks, so weapon n takes n presses.
			for (int i = 0; i < weapon; i++)
				press(NEXT, 8);
			assertEquals(weapon, p.weapon);
			int loaded = p.ammoCount;
			Enemy3 soldier = shootSoldier(projectiles[weapon], from[weapon]);
			assertEquals(loaded - 1, p.ammoCount);
			assertFalse("weapon " + weapon + " state " + soldier.state + " hp " + soldier.hitPoints, soldier.enabled);
			assertEquals(1, core.kills);
			// The soldier's record stays marked as spawned after his death.
			assertTrue(core.stage.spawned[soldier.recordIndex]);
		}
	}

	@Test
	public void nextWeaponAndReload()
	{
		Plane p = stage(0);
		ticks(2);
		press(NEXT, 8);
		// the blast loads 3 from its pool of 6
		assertEquals(1, p.weapon);
		assertEquals(3, p.ammoCount);
		assertEquals(3, p.blastPool);
		press(FIRE, 8);
		assertEquals(2, p.ammoCount);
		// Reload moves one round from the pool: ammo goes 2 to 3, pool 3 to 2.
		press(RELOAD, 8);
		assertEquals(3, p.ammoCount);
		assertEquals(2, p.blastPool);
		press(NEXT, 8);
		// the rounds left go back to the blast's pool; the rocket loads 1 of its 3
		assertEquals(2, p.weapon);
		// Worked case: pool 2 plus the 3 loaded rounds gives 5.
		assertEquals(5, p.blastPool);
		assertEquals(1, p.ammoCount);
		assertEquals(2, p.rocketPool);
		press(NEXT, 8);
		// Back to the pistol: the rocket's loaded round returns, so its pool is 2 + 1 = 3.
		assertEquals(0, p.weapon);
		assertEquals(10, p.ammoCount);
		assertEquals(3, p.rocketPool);
	}

	@Test
	public void grenadeArcsAndExplodes()
	{
		Plane p = stage(0);
		ticks(2);
		// GRENADE is bit 1024, kept by the release like FIRE.
		press(GRENADE, 1);
		assertEquals(2, p.grenades);
		Enemy4 grenade = (Enemy4) sprite(20, 0);
		assertTrue(grenade.enabled);
		int top = y(grenade);
		boolean exploded = false;
		for (int i = 0; i < 40 && grenade.enabled; i++)
		{
			ticks(1);
			// top keeps the smallest y seen, which shows the arc rose more than 35 px above the
			// floor.
			top = Math.min(top, y(grenade));
		}
		assertFalse(grenade.enabled);
		assertTrue(top < 304 - 35);
		assertTrue(x(grenade) > 100);
		// After the grenade is gone, the first sprite of pool 16 is enabled as its burst.
		assertTrue(sprite(16, 0).enabled);
	}

	@Test
	public void pickupsGiveAmmoGrenadesRocketsAndHealth()
	{
		Plane p = stage(0);
		// Health and grenades are lowered first so each pickup's gain shows, e.g. health 5 becomes
		// 8.
		p.health = 5;
		p.grenades = 0;
		moveTo(88, 304);
		assertEquals(8, p.health);
		moveTo(200, 208);
		assertEquals(12, p.blastPool);
		moveTo(312, 272);
		assertEquals(3, p.grenades);
		moveTo(616, 304);
		assertEquals(6, p.rocketPool);
		// a taken pickup blinks out and does not come back
		Pickup rockets = (Pickup) sprite(3, 0);
		// Finds the group 3 pickup whose variant is 2, the rocket pickup just taken at x 616.
		for (int i = 1; rockets.variant != 2; i++)
			rockets = (Pickup) sprite(3, i);
		ticks(12);
		assertFalse(rockets.enabled);
		assertTrue(core.stage.spawned[rockets.recordIndex]);
	}

	@Test
	public void slideKickHoldsAndKillsASoldier()
	{
		Plane p = stage(0);
		moveTo(376, 304);
		// Two one-tick DOWN holds with a tick between, after which the low 24 bits of frameFlags
		// are 19.
		hold(DOWN, 1);
		ticks(1);
		hold(DOWN, 1);
		assertEquals(19, p.frameFlags & 0xffffff);
		Enemy3 soldier = (Enemy3) sprite(1, 0);
		boolean held = false;
		// Runs until the soldier's hitPoints reach 0, at most 10 ticks, noting whether he was ever
		// held.
		for (int i = 0; i < 10 && soldier.hitPoints > 0; i++)
		{
			ticks(1);
			held |= soldier.held;
		}
		assertTrue(held);
		assertEquals(0, soldier.hitPoints);
		ticks(30);
		assertFalse(soldier.enabled);
		assertEquals(10, p.health);
	}

	@Test
	public void placedHazardHurts()
	{
		Plane p = stage(0);
		moveTo(500, 304);
		for (int i = 0; i < 30 && p.health == 10; i++)
			ticks(1);
		// The placed hazard takes 2 health at once.
		assertEquals(8, p.health);
	}

	@Test
	public void deathRestartsTheStage()
	{
		Plane p = stage(0);
		p.health = 2;
		moveTo(500, 304);
		boolean died = false;
		// After death, gameState 20 with health at most 0 makes tick reload the same stage, which
		// puts the plane back at x 40.
		for (int i = 0; i < 60 && x(p) != 40; i++)
		{
			ticks(1);
			died |= p.health <= 0;
		}
		assertTrue(died);
		assertEquals(0, core.levelId);
		assertEquals(10, p.health);
		assertEquals(40, x(p));
		assertEquals(10, core.gameState);
	}

	@Test
	public void soldiersShootThrowAndStrike()
	{
		Plane p = stage(0);
		moveTo(370, 304);
		for (int i = 0; i < 30 && p.health == 10; i++)
			ticks(1);
		assertEquals(9, p.health);
		// The shot that cost 1 health comes from pool 21, with variant 1.
		assertEquals(1, ((Enemy4) sprite(21, 0)).variant);
		// closer than 30 px he strikes
		Enemy3 soldier = (Enemy3) sprite(1, 0);
		ticks(6);
		// Moving right for 4 ticks brings the plane within striking range.
		hold(RIGHT, 4);
		boolean struck = false;
		int before = p.health;
		for (int i = 0; i < 30 && p.health == before; i++)
		{
			// state 5 with subState 1 is the strike seen before the health drops.
			struck |= soldier.state == 5 && soldier.subState == 1;
			ticks(1);
		}
		assertTrue(struck);
		assertEquals(before - 1, p.health);
		// kind 2 throws a grenade that bursts where the plane stands
		stage(0);
		moveTo(660, 304);
		Enemy4 grenade = (Enemy4) sprite(20, 0);
		for (int i = 0; i < 30 && !grenade.enabled; i++)
			ticks(1);
		assertTrue(grenade.enabled);
		assertEquals(1, grenade.variant);
		for (int i = 0; i < 40 && p.health == 10; i++)
			ticks(1);
		// The burst costs 3 health.
		assertEquals(7, p.health);
	}
}
