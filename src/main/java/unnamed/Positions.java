package unnamed;

/**
 * Parallel coordinate arrays with 12 fraction bits, where the first getCount entries are the
 * items. ObjectManager and Path hand out their own arrays, so callers see live values.
 */
public interface Positions {

    /**
     * Returns a list of x coordinates of starting points of objects in fixed point
     * @return X coordinates of starting points in fixed point notation
     */
    public int[] getStartXs();
	
	/**
	 * Returns a list of y coordinates of starting points of objects in fixed point
	 * @return Y coordinates of starting points in fixed point notation
	 */
    public int[] getStartYs();
	
	/**
	 * Returns a list of x coordinates of objects in fixed point
	 * @return X coordinates in fixed point notation
	 */
	public int[] getXs();
	
	/**
	 * Returns a list of y coordinates of objects in fixed point
	 * @return Y coordinates in fixed point notation
	 */
	public int[] getYs();
	
	/**
	 * Returns the number of items
	 * @return Number of items
	 */
	public int getCount();
	
}
