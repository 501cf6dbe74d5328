package prism.framework;

import prism.converter.ConvertedTask;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.DU;

/**
 * Computes the "fingerprint" from the results of its internal task
 * by building an actual fingerprint out of the result-set
 */
public class AutoFingerprintTask extends PrismTask {

	/**
	 * Internal task
	 */
	private ConvertedTask task_;
	
	/**
	 * Result returned when the underlying task found no footprints
	 */
	private FootprintSet default_;
	
	/**
	 * Constructor
	 * @param task -
	 * 		our underlying task (for which we compute the fingerprint)
	 */
	public AutoFingerprintTask(ConvertedTask task) {
		// There is no fingerprint yet. One is composed from the inner task's footprints during
		// execute.
		super(null);
		task_ = task;
	}
	
	/**
	 * Deletes all info gathered so far and initializes the task
	 * (that is: resets the internal state of the task).
	 */
	public void reset() {
		setState(NEW);
		task_.reset();
	}
	
	/* (non-Javadoc)
	 * @see prism.framework.PrismTask#isIterative()
	 */
	public boolean isIterative() {
		return true;
	}
	

	/* (non-Javadoc)
	 * @see prism.framework.PrismTask#execute(prism.framework.index.DU)
	 */
	public FootprintSet execute(DU du) {
		FootprintSet ret = null;
		
		// check for the state of this underlying task...
		if(task_.getState() != DONE) {
			// While the inner task is not DONE it is run again on each call before its
			// footprints are read.
			PrismEngine.runTask(task_);
			FootprintSet pattern = task_.getFootprints();
			
			// if the underlying task does not have any matching 
			// patterns we may not have yet a fingerprint for the 
			// given object
			if(pattern.size() == 0) {
				// With no footprints, the empty set is kept and returned while no fingerprint
				// exists.
				default_ = pattern;
				ret = default_;
			} else {
			
				// compose the final fingerprint
				setFingerprint(Util.composeFingerprint(pattern, getMask()));
				ret = super.execute(du);
			}
		} else {
			// extract match results
			if(getFingerprint() != null) {
				// A fingerprint was composed on an earlier call, so evaluate it against this DU.
				ret = super.execute(du);
			} else {
				// This is null if the inner task was already DONE before execute ever ran
				// it.
				ret = default_;
			}
		}
		return ret;
	}
}
