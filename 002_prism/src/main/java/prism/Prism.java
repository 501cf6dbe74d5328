package prism;

import prism.error.PrismException;
import prism.framework.DUIterator;
import prism.framework.PrismTask;
import prism.framework.index.DU;
import prism.framework.index.PrismWorld;

/**
 * Singleton....probably not a good idea. 
 */
public class Prism {

	/** instance of singleton */
	private static Prism mInstance;

	/** defines the iterator to be used in processing a transition */
	private DUIterator mDUIterator;
	
	/** the task to be performed at commit checker run */
	private PrismTask mPrismTask;
	
	/** Index curently in use.... for now... */
	private PrismWorld mCurrentWorld;
	
	/** current context */
	private DU mCurrentDU;

	/** Construct the Prism singleton */
	private Prism() {}

	/** Save current state */
	public void save() {}
	
	/** Sets a du as being the 'current' context/scope/etc... */
	public void setCurrentDU(DU du) {
		mCurrentDU = du;
	}

	/** returns the 'current' context/scope. */
	public DU getCurrentDU() {
		return mCurrentDU;
	}
	
	/**
	 * Synchronized so that two threads making the first call cannot each create an instance. Every
	 * later call returns the same object.
	 */
	public static synchronized Prism getInstance( ) {
		if (mInstance == null) {
			mInstance = new Prism();
		}
		return mInstance;
	}

	public DUIterator getDUIterator() {
		return mDUIterator;
	}

	public void setDUIterator(DUIterator duIterator) {
		mDUIterator = duIterator;
	}

	public PrismTask getPrismTask() {
		return mPrismTask;
	}

	public void setPrismTask(PrismTask prismTask) {
		this.mPrismTask = prismTask;
	}
	
	/**
	 * After this, getPrismTask returns null until a new task is set.
	 */
	public void removePrismTask() {
		mPrismTask = null;
	}

	/** returns the index currently in use; fails if none has been loaded */
	public PrismWorld getCurrentWorld() {
		// Throws instead of returning null, so callers can chain lookUp straight off the result.
		// setCurrentWorld must have been called first.
		if(mCurrentWorld == null) {
			throw new PrismException("No indecies available. Please load a prism file");
		}
		return mCurrentWorld;
	}

	public void setCurrentWorld(PrismWorld world) {
		mCurrentWorld = world;
	}
}
