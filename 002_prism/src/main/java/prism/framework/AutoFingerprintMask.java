package prism.framework;

import prism.converter.ConvertedTask;
import prism.error.PrismException;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.SourceElement;
import prism.pattern.PrismPattern;

/**
 * Mask whose pattern is built on demand from the footprints of a task.
 */
public class AutoFingerprintMask extends PrismMask {
	
	private ConvertedTask task_;
	
	public AutoFingerprintMask(ConvertedTask t) {
		task_ = t;
	}


	/**
	 * The scopes of the target at the level of the computed pattern.
	 */
	public SourceElement[] getElements(Object target) {
		return Util.getAllScopesofLevel((SourceElement)target, getScope());
	}

	protected boolean maskedOut(Object target) {
		computePattern();
		return super.maskedOut(target);
	}

	// recompute the pattern
	private void computePattern() {
		// check for the state of this underlying task...
		if(task_.getState() != PrismTask.DONE) {
			// The task runs only when it is not DONE. Its footprints become an include
			// pattern, or an exclude pattern when the mask is negated.
			PrismEngine.runTask(task_);
			FootprintSet pattern = task_.getFootprints();
			PrismPattern p = Util.convertToPattern(pattern);
			if(!isNegated()) {
				includes(p);
			} else {
				excludes(p);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see prism.framework.PrismMask#matched(java.lang.Object, prism.pattern.PrismPattern)
	 */
	protected boolean matched(Object target, PrismPattern pattern)
		throws PrismException {
		return pattern.matches(target);		
	}


	/**
	 * This mask cannot be combined with another one, and merge returns null.
	 */
	public boolean isMergable() {
		return false;
	}


	public Mergable merge(Mergable other, int operation) {
		return null;
	}


	public void ajc$privMethod$prism_framework_Scope$prism_framework_AutoFingerprintMask$computePattern() {
		computePattern();
	}


	public int getScope() {
		return Scope.ajc$interMethod$prism_framework_Scope$prism_framework_AutoFingerprintMask$getScope(this);
	}
}
