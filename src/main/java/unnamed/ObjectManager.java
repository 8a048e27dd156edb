package unnamed;

// Manages all objects on screen
public final class ObjectManager implements Positions {

	private GameScreen listener;

	private int[] xs;
	private int[] ys;
	private int[] startXs;
	private int[] startYs;
    /**
     * The cursor wraps modulo count, so entries past count overwrite earlier slots.
     */
    private int count, cursor;
	private int[] timers;
	private int[] flags;
	
	private final static int ACTIVE = 1 << 16; // Active
	private final static int RANGE = 1 << 17; // Custom range
	private final static int TARGET = 1 << 18; // Target
	private final static int TAPPABLE = 1 << 20; // Tappable, also the first kind flag (shifted by the kind index)
	private final static int KICKABLE = 1 << 21; // Kickable, links two points
	private final static int LOCKING = 1 << 22; // Locks a slot and comes back after a delay
	private final static int CHASE = 1 << 23; // Notifies the movers when hit
	private final static int BONUS = 1 << 24; // Gives a bonus and deactivates when hit
	private final static int CAPTURED = 1 << 25; // Object is captured
	private final static int TOUCHED = 1 << 30; // Object is currently being touched

	private final static int LINK_SHIFT = 8; // Bits that contain the index of the linked object, or of the path a switch turns
	
    /**
     * Shared across instances, where -1 means not loaded. Slots 0 to 4 hold the per-kind icons.
     * Slots 5, 6, 7 and 8 hold the second icons for TAPPABLE, CHASE, KICKABLE and LOCKING.
     * clearIconIds must run before the first addEntry, because only -1 triggers loading.
     */
    private static int[] iconIds = new int[9];
	private Animation icon;
	
	/**
	 * Truncates the scaled 200 px to whole pixels in fixed point. A scale of 6144 (1.5) gives 300
	 * << 12.
	 */
	public static int offset = ((200 * MathUtil.getScreenScale()) >> 12) << 12;
	
	/**
	 * Creates a new object manager
	 * @param gameScreen Game screen underlying the manager
	 */
	public ObjectManager(GameScreen gameScreen) {
		listener = gameScreen;
	}
	
	/**
	 * Creates a new empty object manager
	 */
	public ObjectManager() {
	    
	    this(null);
	    
    }
	
	/**
	 * Recomputes the offset and reactivates all objects except links
	 */
	public final void updateAll() {
		
	    offset = ((200 * MathUtil.getScreenScale()) >> 12) << 12;
	    
		// Matches every kind except KICKABLE, so the second link points cleared by addLink stay
		// inactive.
		for (int i = 0; i < count; ++i)
			if (hasFlag(TAPPABLE | KICKABLE | LOCKING | CHASE | BONUS, i) && !hasFlag(KICKABLE, i)) {

		        setFlag(ACTIVE, i);
				clearFlag(CAPTURED, i);
			    
			}
		
	}
	
	/**
	 * Returns the icon id of the locking object kind
	 * @return Icon id of the locking object kind
	 */
	public static int getIconId() {
		return iconIds[2];
	}
	
	/**
	 * Clears the list of loaded icon ids
	 */
	public static void clearIconIds() {

        for (int i = 0; i < iconIds.length; ++i)
            iconIds[i] = -1;
        
	}
	
	/**
	 * Resets the object manager
	 */
	public final void reset() {
		
		xs = null;
		ys = null;
		
		startXs = null;
		startYs = null;
		
		flags = null;
		timers = null;
		
        count = 0;
        cursor = 0;
		
		if (icon != null)
			icon.dispose();
		icon = null;
		
	}
	
	/**
	 * Updates the objects
	 * @param delta Time passed since the last update in ms
	 */
	public final void tick(int delta) {
	    
	    // Only positive timers count, so each LOCKING timeout fires once before the object is
	    // reactivated.
	    if (timers != null)
        
            for (int i = 0; i < timers.length; ++i)
        
                if (timers[i] > 0 && (timers[i] -= delta) <= 0) {
            
            		setFlag(ACTIVE, i);
                 	
                 	ResourceManager.getInstance().getAnimation(iconIds[8]).setActive(false);
                 	ResourceManager.getInstance().release(iconIds[8]);
            
                }
	    
	}
	
	/**
	 * Allocates space for a given number of objects
	 * @param count Number of objects to allocate space for
	 */
	public final void allocate(int count) {
	    
		// Frees the previous icon. A count of 0 leaves the arrays null, and addEntry then returns
		// at once.
		reset();
		
		this.count = count;
		
        cursor = 0;
		
		if (count > 0) {
    	    
    	    xs = new int[count];
    		ys = new int[count];
    	    
    		startXs = new int[count];
    		startYs = new int[count];
    		
    		flags = new int[count];
	        timers = new int[count];
		}
		
	}
	
	/**
	 * Adds an object that connects two points on the track
	 * @param x1 X position of first point in pixels
	 * @param y1 Y position of first point in pixels
	 * @param x2 X position of second point in pixels
	 * @param y2 Y position of second point in pixels
	 * @param kind Type of the object
	 * @param id Unused
	 */
	public final void addLink(int x1, int y1, int x2, int y2, int kind, int id) {
	    
		int i1 = cursor;
		// Both points take consecutive slots, and each stores the other's index in bits 8-15. This
		// limits indexes to 255.
		addEntry(x1, y1, kind, -1);
		
		int i2 = cursor;
		addEntry(x2, y2, kind, -1);

		setFlag(i2 << LINK_SHIFT, i1);
		setFlag(i1 << LINK_SHIFT, i2);
		
		// Only the first point stays active, so loops draw and test the link once.
		clearFlag(ACTIVE, i2);

		if (!GameScreen.hasFlag(2048))
			GameScreen.queueHint(2048);
		
	}
	
	/**
	 * Returns the index of the object linked to a given object, or of the path a switch turns
	 * @param index Index number of the object
	 * @return Index of the linked object or path
	 */
	public final int getLinkIndex(int index) {
		
		return (flags[index] >> LINK_SHIFT) & 0xff;
		
	}
	
	/**
	 * Adds an object to the manager
	 * @param x X position in pixels
	 * @param y Y position in pixels
	 * @param kind Type of the object
	 * @param id Resource id of the animation, or -1
	 */
	public final void addEntry(int x, int y, int kind, int id) {
	    
	    if (count <= 0)
	        return;

		xs[cursor] = x << 12;
		ys[cursor] = y << 12;
		
		startXs[cursor] = xs[cursor];
		startYs[cursor] = ys[cursor];
		
		int index = kind & 0xff;
		setFlag(TAPPABLE << index, cursor);
		
	    // For RANGE, the whole kind word is ORed in. The one shared icon comes from the first id
	    // given.
	    if ((kind & RANGE) != 0) {

	        if (id != -1 && icon == null)
	            icon = new Animation(id);

	        setFlag(kind, cursor);

	    } else if ((kind & TARGET) != 0) {
		    
		    if (iconIds[index] == -1) {

                if (index == 0) {

                    iconIds[0] = ResourceManager.getInstance().load(131116);
                    iconIds[5] = ResourceManager.getInstance().load(131117);

                } else if (index == 1) {

                    iconIds[1] = ResourceManager.getInstance().load(131118);
                    iconIds[7] = ResourceManager.getInstance().load(131119);

                } else if (index == 2) {
                    
                    iconIds[2] = ResourceManager.getInstance().load(131120);
                    iconIds[8] = ResourceManager.getInstance().load(131121);

                } else if (index == 3) {
                    
                    iconIds[3] = ResourceManager.getInstance().load(131122);
                    iconIds[6] = ResourceManager.getInstance().load(131123);

                } else if (index == 4) {
                    
                    iconIds[4] = ResourceManager.getInstance().load(131124);

                }

            }
		    
		    int iconId = ResourceManager.getInstance().spawn(iconIds[index], x, y);
		    
		    ResourceManager.getInstance().activate(iconId);
		    
		    setFlag(TARGET | iconId, cursor);
		    
		    // Each hint is queued once, keyed by its GameScreen flag bit.
		    if (hasFlag(BONUS, cursor) && !GameScreen.hasFlag(1024))
		    	GameScreen.queueHint(1024);
		    
		    if (hasFlag(LOCKING, cursor) && !GameScreen.hasFlag(512))
		    	GameScreen.queueHint(512);
		    
		    if (hasFlag(CHASE, cursor) && !GameScreen.hasFlag(8192))
		    	GameScreen.queueHint(8192);
		    
		    if (hasFlag(TAPPABLE, cursor) && !GameScreen.hasFlag(4096))
		    	GameScreen.queueHint(4096);
		    
		}
		
	    setFlag(ACTIVE, cursor);
		
		++cursor;
		cursor %= count;
		
	}
	
	public final int[] getStartXs() {
		
		return startXs;
		
	}
	
	public final int[] getStartYs() {
		
		return startYs;
		
	}
	
	public final int[] getXs() {
		
		return xs;
		
	}
	
	public final int[] getYs() {
		
		return ys;
		
	}
	
	public final int getCount() {
		
		return count;
		
	}
	
	/**
	 * Sets a specified flag for a specific object
	 * @param flag Flag to set
	 * @param index Index of the object for the desired setting
	 */
	public final void setFlag(int flag, int index) {
		
		flags[index] |= flag;
		
	}
	
	/**
	 * Deletes a specified flag for a specific object
	 * @param flag Flag to delete
	 * @param index Index of the object for the desired setting
	 */
	private void clearFlag(int flag, int index) {
		
		flags[index] &= ~flag;
		
	}
	
	/**
	 * Checks if the specified flags are set for a specific object
	 * @param flag Flags to check
	 * @param index Index of the object to check
	 * @return True if any of the flags is set, false otherwise
	 */
	public final boolean hasFlag(int flag, int index) {
		
		// True if any of the given bits is set, not all of them.
		if ((flags[index] & flag) != 0)
			return true;
			
		return false;
		
	}
	
	/**
	 * Positions the animations of all objects
	 */
	public final void processTargets() {
	    
		for (int i = 0; i < count; ++i) {
		    
			if (!hasFlag(ACTIVE, i)) {
				
				// Inactive locking objects show their second icon
				if (hasFlag(LOCKING, i) && !ResourceManager.getInstance().isLoaded(iconIds[8])) {

		 			final int objectX = startXs[i] >> 12, objectY = startYs[i] >> 12;
 	
                	ResourceManager.getInstance().getAnimation(iconIds[8]).drawAt(objectX, objectY);

				}

 	            continue;

			}
			
		   	final int endX = startXs[i] >> 12, endY = startYs[i] >> 12;
	        
			int flags = this.flags[i],
			kind = flags & 0xff;
			
			if (hasFlag(RANGE, i)) {
			    
				icon.setFrame(kind);
			    final int radius = icon.getRadius();
			    
			    if (MathUtil.isCircleOnScreen(endX, endY, radius << 1))
			    	icon.drawAt(endX, endY);
			    
			} else if (hasFlag(TARGET, i)) {
			    
			    if (hasFlag(KICKABLE, i)) {
			        
			        final int targetX = startXs[getLinkIndex(i)] >> 12, targetY = startYs[getLinkIndex(i)] >> 12;
			        
			        int length = (int)MathUtil.approxHypot(targetX - endX, targetY - endY);
			        // There are at least two steps, so both ends get an icon and steps - 1 is
			        // never 0. For length 100 and range 20: 7 icons, 16 px apart.
			        int steps = 2 + length / (getRange(i) >> 12);
			        
			        int stepX = (targetX - endX) / (steps - 1), stepY = (targetY - endY) / (steps - 1);
			        
			        int objectX = endX, objectY = endY;
			        
			        int iconId = flags & 0xff;
			        
			        // A captured link shows slot 7 until that animation finishes, then drops
			        // CAPTURED.
			        if (hasFlag(CAPTURED, i)) {
			            
                        if (ResourceManager.getInstance().getAnimation(iconIds[7]).isFinished())
                            clearFlag(CAPTURED, i);
                        else iconId = iconIds[7];
			            
			        }
			        
			        int l = 0;
			        
			        // Draw the icon repeatedly along the link
			        do {
			            
	                    if (MathUtil.isOnScreen(objectX, objectY, ResourceManager.getInstance().getAnimation(iconId).getWidth(),
	                            ResourceManager.getInstance().getAnimation(iconId).getHeight()))
	                           ResourceManager.getInstance().getAnimation(iconId).drawAt(objectX, objectY);
			            
	                    objectX += stepX;
	                    objectY += stepY;
			            
			        } while (++l < steps);
			        
			    } else {
			        
			        final int diameter = ResourceManager.getInstance().getAnimation(kind).getWidth() << 1;
			    	
				    if (MathUtil.isCircleOnScreen(endX, endY, diameter)) {

				        if (hasFlag(CAPTURED, i)) {

						    if (hasFlag(TAPPABLE, i)) {

							    if (ResourceManager.getInstance().getAnimation(iconIds[5]).isFinished())
							        clearFlag(CAPTURED, i);
						        
						        ResourceManager.getInstance().getAnimation(iconIds[5]).drawAt(endX, endY);

						    } else if (hasFlag(CHASE, i)) {

							    if (ResourceManager.getInstance().getAnimation(iconIds[6]).isFinished())
							        clearFlag(ACTIVE, i);
						        
						        ResourceManager.getInstance().getAnimation(iconIds[6]).drawAt(endX, endY);
						        
						    }
							
						} else {
						    
						    int k = kind;
						    
						    if (hasFlag(LOCKING, i) && !ResourceManager.getInstance().isLoaded(iconIds[8]))
						        k = iconIds[8];
						    
						    ResourceManager.getInstance().getAnimation(k).drawAt(endX, endY);
						    
						}
							
				    }
			        
			    }
			    
			}

		}
		
	}
	
	/**
	 * Checks if a segment hits any object
	 * @param x1 X position of start point
	 * @param y1 Y position of start point
	 * @param x2 X position of end point
	 * @param y2 Y position of end point
	 * @param w Radius of the hitting body in fixed point
	 * @param shot Index of the hitting shot
	 * @return True if the segment hit an object, false otherwise
	 */
	public final boolean sweepHit(int x1, int y1, int x2, int y2, int w, int shot) {
	    
	    // Sample points along the segment

	    long length = MathUtil.approxHypot(x1 - x2, y1 - y2);

		// Samples about one point per pixel, with t in 1/4096 units. For a 10 px segment, t runs
		// 0, 409, … 3681.
		final int steps = Math.max(1, Math.min(4096, (int)length >> 12));
		
		for (int step = 0; step < 4096; step += 4096 / steps) {

			// Ends are truncated to whole pixels before interpolating.
			int x = MathUtil.lerp(x1 >> 12, x2 >> 12, step) << 12;
			int y = MathUtil.lerp(y1 >> 12, y2 >> 12, step) << 12;

			for (int i = 0; i < count; ++i) {

				// Check if object is inactive or captured
				
				if (!hasFlag(ACTIVE, i) || hasFlag(CAPTURED, i))
					continue;
											
				if (hasFlag(KICKABLE, i)) {

					int sx1 = startXs[i], sy1 = startYs[i],
			        sx2 = startXs[getLinkIndex(i)], sy2 = startYs[getLinkIndex(i)];

					int minX, maxX, minY, maxY;

				    // The box around the link is grown by w, so only nearby samples pay for the
				    // projection.
				    if (sx2 < sx1) {

				    	minX = sx2 - w;
						maxX = sx1 + w;

				    } else {

				    	maxX = sx2 + w;
				    	minX = sx1 - w;

				    }

					if (sy2 < sy1) {

						minY = sy2 - w;
						maxY = sy1 + w;
						
					} else {

						maxY = sy2 + w;
						minY = sy1 - w;

					}

					if (!MathUtil.isInsideRect(minX, minY, maxX, maxY, x, y))
						continue;

				    // The direction is scaled to a 12-bit unit vector. dot is then the projection
				    // length in pixels, and px, py is the closest point in fixed point.
				    long xl = sx2 - sx1, yl = sy2 - sy1, length2 = MathUtil.approxHypot(xl, yl);
	
				    xl /= (int)length2 >> 12;
				    yl /= (int)length2 >> 12;
					
					long dot = (int)(((x - sx1) >> 12) * xl + ((y - sy1) >> 12) * yl) >> 12;
				    
				    long px = sx1 + xl * dot, py = sy1 + yl * dot;
		        
				    long dist = (int)MathUtil.approxHypot(px - x, py - y);

				    if (dist > w)
				    	continue;
				    
				    applyEffect(i, shot);
				    
				    // Push the hitting body back out of the link
				    long ex = px - x, ey = py - y, length3 = MathUtil.approxHypot(ex, ey);
				    
				    ex /= Math.max(1, (int)length3 >> 12);
				    ey /= Math.max(1, (int)length3 >> 12);
				    
				    int distance = (getRange(i) >> 12) + Painter.getPadding();
				    
				    listener.setObjectPos((int)(px - ex * distance), (int)(py - ey * distance), shot);
				    
				    // Returns on the first hit, so one sweep affects at most one object.
				    return true;
	
		        } else if (!MathUtil.isWithinCircle(startXs[i], startYs[i], getRange(i), x, y, w)) {
		        
		        	// TOUCHED is cleared on leaving, so a body triggers an object once per entry.
		        	clearFlag(TOUCHED, i);
		        	
		        	continue;
                    		        	
		        }
				
				if (!hasFlag(TOUCHED, i)) {
					
					setFlag(TOUCHED, i);
					
				    applyEffect(i, shot);

				    if (hasFlag(CHASE, i)) {
                        
                        setFlag(CAPTURED, i);
                        
                    } else if (hasFlag(LOCKING, i)) {
						
						clearFlag(ACTIVE, i);
					    
	                    ResourceManager.getInstance().getAnimation(iconIds[8]).setActive(true);
	                    ResourceManager.getInstance().release(iconIds[8]);

				     	// tick reactivates the object after 6000 ms.
				     	timers[i] = 6000;
					    
				    }
				    
				    if (hasFlag(BONUS, i))
				    	listener.showTitle("500");
				    
				    return true;
				    
				}

			}
			
		}
			
		return false;
		
	}
	
	/**
	 * Returns the hit range of an object
	 * @param index Index of the object
	 * @return Hit range of the object
	 */
	private int getRange(int index) {

		// TARGET objects use the animation width in fixed point. Others use the shared RANGE icon,
		// which must be loaded.
		int kind = flags[index] & 0xff;

		if (hasFlag(TARGET, index)) {
		    
			return ResourceManager.getInstance().getAnimation(kind).getWidth() << 12;
			
		} else {
			
			icon.setFrame(kind);
		    return icon.getRadius();
			
		}
		
	}
	
	/**
	 * Applies a kind specific effect to the game screen when the object is hit
	 * @param index Index of the object to apply the effect to
	 * @param shot Index of the hitting shot
	 */
	private void applyEffect(int index, int shot) {
		
            // Only the first matching kind acts, in the order LOCKING, CHASE, TAPPABLE, KICKABLE,
            // BONUS.
            if (hasFlag(LOCKING, index)) {
	    
        			listener.pinShot(shot);
        	
        	    } else if (hasFlag(CHASE, index)) {
					    
        			listener.notifyMovers(xs[index], ys[index]);
        	    	
        	    	ResourceManager.getInstance().release(iconIds[6]);
        	    	
        	    } else if (hasFlag(TAPPABLE, index)) {
			        
        			// For TAPPABLE, the link bits hold the path index passed on.
        			listener.handleSlotTap(getLinkIndex(index), shot);
        			
        			ResourceManager.getInstance().release(iconIds[5]);
        	        
        			setFlag(CAPTURED, index);
        			
                } else if (hasFlag(KICKABLE, index)) {
        			
                    listener.steerObject(index, shot);

        			setFlag(CAPTURED, index);
        			
        			ResourceManager.getInstance().release(iconIds[7]);

    		    } else if (hasFlag(BONUS, index)) {
                    
                    listener.onBonusHit(shot);

            	    clearFlag(ACTIVE, index);
        	    	
                }
        
	}
	
}
