package unnamed;

/**
 * Class to manage data structure for paths
 *
 */
public final class Path implements Positions {
	
	/**
	 * level holds the id given to the constructor.
	 */
	int count, cursor, level, depth, curveCount, pathLength, index;
	
	int[] xs, ys, startXs, startYs;
	int[] curveLengths, controlYs, controlXs;
	
	public int holeHandle;
	
	boolean closed;
	short[] pathIds;
	
	private Sprite map;

	/**
	 * Creates a path that handles all path data
	 * @param id Path identifier
	 */
	public Path(int id, Sprite map) {
		
		level = id;
		this.map = map;
		
	}
	
    /**
	 * Returns a list of x coordinates of starting points of objects in fixed point
	 * @return X coordinates of starting points in fixed point notation
	 */
	public final int[] getStartXs() {
		
		return startXs;
		
	}
	
	/**
	 * Returns a list of y coordinates of starting points of objects in fixed point
	 * @return Y coordinates of starting points in fixed point notation
	 */
	public final int[] getStartYs() {
		
		return startYs;
		
	}
	
	/**
	 * Returns a list of x coordinates of objects in fixed point
	 * @return X coordinates in fixed point notation
	 */
	public final int[] getXs() {
		
		return xs;
		
	}
	
	/**
	 * Returns a list of y coordinates of objects in fixed point
	 * @return Y coordinates in fixed point notation
	 */
	public final int[] getYs() {
		
		return ys;
		
	}
	
	/**
	 * Returns the number of items
	 * @return Number of items
	 */
	public final int getCount() {
		
		return count;
		
	}	
	
	/**
	 * Points the cursor at a branch if that branch exists
	 * @param index Index to set
	 */
	public final void setCursor(int index) {
		
		// Branches stored as -1 are ignored, so the cursor keeps its earlier branch. The index
		// must be within pathIds.
		if (pathIds[index] != -1)
			cursor = index;
		
	}
	
	/**
	 * Returns the id of the branch path the cursor points at
	 * @return Id of the selected branch path
	 */
	public final int currentId() {
		
		return pathIds[cursor];
		
	}
	
	/**
	 * Returns the depth of a given path entry
	 * @param entry Path to determine the depth of
	 * @return Depth of the given path
	 */
	final int depthOf(Path entry) {
		
		// Counts this entry and follows the selected branch through map frames while depth > 0. An
		// entry with depth 1 whose branch has depth 0 gives 2. A chain that never reaches depth 0
		// recurses without end.
		int depth = 1;
		
		if (entry.depth > 0)
			depth += depthOf(map.getFrame(entry.currentId()));
		
		return depth;
		
	}
	
}
