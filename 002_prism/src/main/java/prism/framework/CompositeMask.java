package prism.framework;

import prism.callex.REMask;
import prism.callex.TypeMask;
import prism.framework.index.SourceElement;
import prism.pattern.PrismPattern;

/**
 * Represents a mask out composition
 */
public class CompositeMask extends PrismMask implements IRelationship {

	/** 
	 * Used relationship between two masks
	 */
	private int relationship_;
	
	/**
	 * Left mask 
	 */
	private PrismMask left_;
	
	/**
	 * Right mask 
	 */
	private PrismMask right_;
	
	/**
	 * Constructor
	 */
	public CompositeMask(PrismMask left, PrismMask right, 
						 int relation) {
		left_ = left;
		right_ = right;
		relationship_ = relation;
	}
	
	/**
	 * By checking for its left and right
	 * elements determines if we are a lexical
	 * mask
	 * 
	 * @return boolean true in case we are 
	 * 			lexical mask and false otherwise
	 */
	public boolean requireLexicalAnalysis() {
		// The mask is lexical if any leaf at any depth is an REMask. Nested composites are walked
		// recursively.
		boolean left = false;
		boolean right = false;
		if(left_ instanceof CompositeMask) {
			left = ((CompositeMask)left_).requireLexicalAnalysis();
		} else {
			left = isLexical(left_);
		}
		
		if(right_ instanceof CompositeMask) {
			right = ((CompositeMask)right_).requireLexicalAnalysis();
		} else {
			right = isLexical(right_);
		}
		
		// if either of them is lexical we are
		if(left || right) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only a direct REMask counts. Composites are handled by the caller.
	 */
	private boolean isLexical(PrismMask mask) {
		if(mask instanceof REMask) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The method controls evaluation order of sub-elements.
	 */
	private void adjustPrecedence() {
		// swap so that a type mask on the right moves to the left
		// when the left one is not a type mask
        if (right_ instanceof TypeMask &&
        	!(left_ instanceof TypeMask)) {
            // Moves a TypeMask to the left when only the right mask is one.
            PrismMask t = null;
            t = right_; right_ = left_; left_ = t;
        }
	}
	
	
	/* (non-Javadoc)
	 * @see prism.framework.PrismMask#isMaskedOut(java.lang.Object)
	 */
	public boolean isMaskedOut(Object target) {
		// Each child is asked again inside the switch, so isMaskedOut must give the same answer on
		// repeated calls.
		left_.isMaskedOut(target);
		right_.isMaskedOut(target);
		
		// perform the composition and adjust things for negation
		// here
		boolean ret = false;
		// AND masks out what either child masks out, OR what both do, XOR what just one does. An
		// unknown code never masks out before negation.
		switch(relationship_) {
		case AND:
			ret = left_.isMaskedOut(target) || 
				  right_.isMaskedOut(target);
			break;
			
		case OR:
			ret = left_.isMaskedOut(target) && 
			      right_.isMaskedOut(target);
			break;
			
		case XOR:
			ret =  left_.isMaskedOut(target) != 
								right_.isMaskedOut(target);
			break;
			
		default:
			ret = false;
			break;
		}

		// Negation flips the composed result, so an unknown code under negation masks everything
		// out.
		if(isNegated())
			return !ret;
		else
			return ret;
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

	/* (non-Javadoc)
	 * @see prism.framework.PrismMask#matched(java.lang.Object, prism.pattern.PrismPattern)
	 */
	protected boolean matched(Object target, PrismPattern pattern) {
		return false;
	}
	
	public PrismMask getLeft() {
		return left_;
	}
	
	public PrismMask getRight() {
		return right_;
	}
	
	public SourceElement[] getElements(Object target){
		// target must be a SourceElement, or the cast throws ClassCastException.
		return new SourceElement[]{(SourceElement)target};
	}
	
	/* (non-Javadoc)
	 * @see prism.framework.PrismMask#getScope()
	 */
	public int getScope() {
		return Scope.ajc$interMethod$prism_framework_Scope$prism_framework_CompositeMask$getScope(this);
	}	
}
