package prism.callex;

import prism.error.PrismException;
import prism.framework.IConstants;
import prism.framework.Mergable;
import prism.framework.PrismMask;
import prism.framework.Scope;
import prism.framework.Util;
import prism.framework.index.ControlBlock;
import prism.framework.index.DU;
import prism.framework.index.SourceElement;
import prism.pattern.PrismPattern;

public class CBMask extends PrismMask {
	
	private int kind_;

	/**
	 * Copies the includes and excludes of pm. kind_ is the control block kind that a match
	 * requires.
	 */
	public CBMask(int kind, PrismMask pm) {
		includes(pm.getIncludes());
		excludes(pm.getExcludes());
		kind_ = kind;
	}
	
	
	/* (non-Javadoc)
	 * 
	 * This simply looks up the control block in the index via the duh
	 * surrounding something. The data between the braces is yielded if
	 * the data is a control block. After that it's very simple pattern matching.
	 */
	protected boolean matched(Object data, PrismPattern pattern) throws PrismException {
		SourceElement[] dus = Util.getAllScopesofLevel((SourceElement)data, IConstants.DU);
		// When no includes are set, the excludes pattern is the one matched against the condition.
		PrismPattern includes = null;
		if(this.getIncludes() == null) {
			includes = this.getExcludes();
		} else {
			includes = this.getIncludes();
		}
		SourceElement result = null;
		// The first enclosing DU-level scope that returns a condition for the block wins.
		for(int i = 0; i < dus.length; i++) {
			result = ((DU)dus[i]).getCBCondition((ControlBlock)data);
			if(result != null) {
				break;
			}
		}

		// A block whose condition no enclosing scope can supply throws instead of simply not
		// matching.
		if(result == null) {
			throw new PrismException("No condition on block " + data.toString());
		}

		// A match needs both the block kind to equal kind_ and the condition to match the chosen
		// pattern.
		if( (kind_ == ((ControlBlock)data).getKind()) && (includes.matches(result)) ) {
			return true; 
		} 
		return false;
	}
	
	public void setKind(int kind) {
		kind_ = kind;
	}

	/* (non-Javadoc)
	 * @see prism.framework.Mergable#isMergable()
	 */
	public boolean isMergable() {
		return false;
	}

	/* (non-Javadoc)
	 * @see prism.framework.Mergable#merge(prism.framework.Mergable, int)
	 */
	public Mergable merge(Mergable mergable, int mask) {
		return null;
	}

	/* (non-Javadoc)
	 * @see prism.framework.PrismMask#getElements(java.lang.Object)
	 */
	public SourceElement[] getElements(Object obj) {
		SourceElement se = (SourceElement)obj;
		return Util.getAllScopesofLevel(se, IConstants.BRANCH);
	}

    public int getScope() {
    	return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_CBMask$getScope(this); 
    }

}
