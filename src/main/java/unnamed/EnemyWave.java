/*
 * Runs one enemy encounter through a state value: state 0 waits 15000 ms, state 1 lowers the enemy
 * sprite over 2000 ms, and state 2 sways it sideways, plays its animations and drops up to two
 * projectiles until the remaining hit count reaches zero. It then sets off ten explosions and
 * enters state 3, which reports the round as won once 1000 ms have passed. update advances all of
 * this, draw renders it, and hitAt takes shots and lowers the count. Positions and speeds are
 * fixed point with 12 fraction bits.
 */
package unnamed;

public final class EnemyWave {

	private GameScreen listener;
	
	/**
	 * Speeds are multiplied by delta and shifted right by 10, so they are per 1024 ms; swaySpeed
	 * at delta 16 gives (40<<12)*16>>10 = 2560, which is 0.625 px.
	 */
	private final static int SPEED_SHIFT = 10;
	
	private final static int SPAWN_DELAY_MIN = 1666;
	private final static int SPAWN_DELAY_RANDOM = 1666;
	
	private final static int MAX_ENEMIES = 2;
	
	private final static int ENEMY_PIECE = 6;
	
	private final static int[] boneIds1 = { 131177, 131178, 131179, 131180, 131181, 131182 };

	private final static int[] boneIds2 = { 131183, 131184, 131185, 131186, 131187, 131188 };
	
	/**
	 * Static, so every wave shares it; reset loads it only while it is null, and release nulls it
	 * so the next reset loads again.
	 */
	private static Animation[] sprites;
	private int activeIndex, respawnTimer;

	private int swayOffset;
	
	private final static int swaySpeed = 40 << 12;
	private final static int dropHeight = 160 << 12;
	
	private int baseIndex;
	
	private int[] enemyXs;
	private int[] enemyYs;
	
	private int[] enemyDxs;
	private int[] enemyDys;
	
	private int enemyCount;
	
	private int spawnTimer;
	
	private int direction;
	
	private boolean exploded;
	
	private int remaining;
	
	private int maxRemaining;
	
	private Animation panel, marker;

	private int targetX, targetY;
	
	private int state;
	
	private int stateTime;
	
	private final static int INITIAL_DELAY = 3333;

	public EnemyWave(GameScreen game) {

		listener = game;
		
		// Determine the starting value of the remaining counter
		
		maxRemaining = 20 * ((listener.getLevel() + 1) / SelectionMenu.slotKindCount);
		
		reset();
		
	}
	
	/**
	 * Resets the enemy group
	 */
	public final void reset() {
		
		if (sprites == null) {

			// The sprite set follows the level's parity: even levels use boneIds1, odd levels use
			// boneIds2.
			final int[] ids = listener.getLevel() % 2 == 0 ? boneIds1 : boneIds2;
			
			sprites = new Animation[ids.length];
			
			for (int i = 0; i < sprites.length; ++i)
				sprites[i] = new Animation(ids[i]);
			
		}
			
		if (enemyXs == null) {
			
			enemyXs = new int[MAX_ENEMIES];
			enemyYs = new int[MAX_ENEMIES];
			
			enemyDxs = new int[MAX_ENEMIES];
			enemyDys = new int[MAX_ENEMIES];
			
		}
		
		enemyCount = 0;
		
		spawnTimer = INITIAL_DELAY;
		
		swayOffset = 0;

		selectSprite(randomSpriteIndex());
		exploded = false;
		
		remaining = maxRemaining;

		direction = 1;
		
		state = 0;
		stateTime = 0;
		
		if (panel == null)
			panel = new Animation(131190);
		
		if (marker == null)
			marker = new Animation(131189);
		
		marker.setSequence(marker.getAnimation());
		
	}
	
	/**
	 * Sets the active sprite
	 * @param index Index of the sprite to make active
	 */
	private void selectSprite(int index) {

        activeIndex = index;
        // baseIndex keeps the last chosen sprite while activeIndex is -1 between animations, so
        // draw and the end check still have a sprite to use.
        baseIndex = activeIndex;

        sprites[activeIndex].setSequence(0);

	}
	
	/**
	 * Returns a random sprite index
	 * @return Pseudo-random sprite index
	 */
	private static int randomSpriteIndex() {
		
		return MathUtil.randomInt(sprites.length - 1);

	}
	
	/**
	 * Releases all resources used by the enemy wave
	 */
	public final void release() {
		
		for (int i = 0; i < sprites.length; ++i) {
			
			sprites[i].dispose();
			sprites[i] = null;
			
		}

		sprites = null;
		
		enemyDxs = enemyDys = null;
		enemyXs = enemyYs = null;

		if (panel != null) {
			
			panel.dispose();
			panel = null;
			
		}

		if (marker != null) {
			
			marker.dispose();
			marker = null;
			
		}
		
	}

	/**
	 * Renders the enemies
	 */
	public final void draw() {

        Graphics2 g = Display2.getGraphics();
        
		final int panelX = 3 + (panel.getWidth() >> 1),
		panelY = 315 - (panel.getHeight() >> 1) - Display2.getSoftKeyHeight();
		
		if (remaining > 0) {
		    
			panel.setFrame(1);

			// The fill scales with remaining hits: 10 of 20 on a 43 px panel gives 10*40/20 = 20,
			// plus 3 is 23 rows.
			int fillHeight = remaining * (panel.getHeight() - 3) / maxRemaining;
			
			if (remaining > 0)
				fillHeight += 3;
			
			// The clip shows only the lowest fillHeight rows of the full frame, so the frame
			// shrinks from the top as hits are taken.
			g.setClip(0, panelY + panel.getHeight() - fillHeight - (panel.getHeight() >> 1), 240, fillHeight);
			
			panel.drawAt(panelX, panelY);

			g.setClip(0, 0, 240, 320);
			
		}
		
		panel.setFrame(0);
		panel.drawAt(panelX, panelY);

		for (int i = 0; i < enemyCount; ++i)
			Painter.drawImage(ENEMY_PIECE, enemyXs[i] >> 12, enemyYs[i] >> 12);

		if (state == 0)
			return;
		
		if (remaining > 0 || activeIndex != -1) {
		
			int spriteY = 0;
			
			if (state == 1)
				spriteY = -(dropHeight >> 12) + (dropHeight >> 12) * stateTime / 2000;
			
			sprites[baseIndex].drawAt(120 + (swayOffset >> 12), spriteY);
			
		}
		
		if (!marker.isFinished())
			marker.drawAt(targetX, targetY);
		
	}

	/**
	 * Updates the enemy wave
	 * @param delta Time passed since the last update in ms
	 */
	public final void update(int delta) {

		// Walking backwards means shifting later entries down on removal never skips an entry that
		// has not been moved yet.
		for (int i = enemyCount - 1; i >= 0; --i) {

			enemyXs[i] += (enemyDxs[i] * delta) >> SPEED_SHIFT;
			enemyYs[i] += (enemyDys[i] * delta) >> SPEED_SHIFT;
			
			boolean hitChain = listener.isBlocked(enemyXs[i], enemyYs[i]),
			offScreen = enemyYs[i] >> 12 > 420;

			if (hitChain || offScreen) {
				
				for (int j = i + 1; j < enemyCount; ++j) {
					
					enemyXs[j - 1] = enemyXs[j];
					enemyYs[j - 1] = enemyYs[j];
					
					enemyDxs[j - 1] = enemyDxs[j];
					enemyDys[j - 1] = enemyDys[j];
					
				}
				
				--enemyCount;

			}
			
		}

		marker.update(delta);
	    
		// States 0, 1 and 3 only count time and return, so sway, animation and spawning run only
		// in state 2.
		if (state == 0) {

			stateTime += delta;
			
			if (stateTime >= 15000) {
				
				state = 1;
				stateTime = 0;
				
			}
			
			return;
					
		} else if (state == 1) {

			stateTime += delta;
			
			if (stateTime >= 2000)
				state = 2;
			
			return;
			
		} else if (state == 3) {

			stateTime += delta;
			
			if (stateTime >= 1000)
				listener.onRoundEnd(true);

			return;
			
		}
		
		if (remaining > 0 || activeIndex != -1) {
			
			if (activeIndex == -1) {
				
				respawnTimer -= delta;
				
				// After an animation finishes, activeIndex stays -1 until the 1000 ms respawn
				// delay runs out.
				if (respawnTimer < 0)
					selectSprite(randomSpriteIndex());
				
			} else {
				
				sprites[activeIndex].update(delta);
				
				if (sprites[activeIndex].isFinished()) {
	
					activeIndex = -1;
					respawnTimer = 1000;
					
				}
				
			}
			
			if (direction == 0) {
				
				swayOffset -= (swaySpeed * delta) >> SPEED_SHIFT;
				
				// The sway turns at plus or minus (240<<12)>>3, which is 30 px either side of the
				// centre x of 120.
				if (swayOffset < (-240 << 12) >> 3)
					direction = 1;
					
			} else {
				
				swayOffset += (swaySpeed * delta) >> SPEED_SHIFT;

				if (swayOffset > (240 << 12) >> 3)
					direction = 0;
				
			}
			
		}
		
		if (remaining > 0) {
		
			spawnTimer -= delta;
			
			if (spawnTimer <= 0) {

				// The timer restarts even when both slots are full, so that spawn chance is simply
				// lost.
				spawnTimer = SPAWN_DELAY_MIN + MathUtil.randomInt(SPAWN_DELAY_RANDOM);
				
				if (enemyCount != MAX_ENEMIES) {

					final int i = enemyCount;
					
					// New enemies start at the sprite's current x and at y 50 px.
					enemyXs[i] = swayOffset + (120 << 12);
					enemyYs[i] = 50 << 12;
					
					enemyDxs[i] = (MathUtil.randomInt(201) - 100) << 12;
					enemyDys[i] = (MathUtil.randomInt(201) + 100) << 12;
					
					++enemyCount;
					
				}
				
			}
			
		} else if (sprites[baseIndex].isFinished() && !exploded) {
			
			// exploded makes the ten explosions fire only once, before state 3 starts its 1000 ms
			// countdown.
			exploded = true;
			
			for (int i = 0; i < 10; ++i)
				EffectManager.getInstance().explode(MathUtil.randomInt(240), MathUtil.randomInt(320) >> 1);
				
			state = 3;
			stateTime = 0;
			
		}
		
	}
	
	/**
	 * Checks whether a shot at the given position hits the enemy; a hit after its entry costs it one of its remaining hits
	 * @param x X position in fixed point
	 * @param y Y position in fixed point
	 * @return True if the shot hit and is used up, false otherwise
	 */
	public final boolean hitAt(int x, int y) {
		
		if (state == 0)
			return false;
		
		if (remaining <= 0)
			return false;

		if (state == 1) {
			
			// While the sprite drops, a shot counts if it is above its lower edge, 80 - 160 +
			// 160*t/2000 px; at t = 1000 that is y 0. The shot is used up, but remaining stays the
			// same.
			if (y < (80 << 12) - dropHeight + (dropHeight * stateTime / 2000)) {

				marker.setSequence(0);

				targetX = x >> 12;
				targetY = y >> 12;
				
				return true;
				
			}
			
			return false;
			
		}
		
		// After the drop, any shot above y 80 px hits. It switches to sprite 5, restarts the
		// marker at the shot and lowers remaining by one.
		if (y < (80 << 12)) {
			
			selectSprite(5);

			marker.setSequence(0);

			targetX = x >> 12;
			targetY = y >> 12;
			
			--remaining;
			
			return true;
			
		}
		
		return false;
		
	}
	
}
