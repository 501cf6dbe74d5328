/*
 * Decides whether a target is masked out by testing each of its source elements against an exclude
 * pattern and an include pattern; subclasses supply the elements and the matching.
 */
package prism.framework;

import prism.error.PrismException;
import prism.framework.index.SourceElement;
import prism.pattern.PrismPattern;

public abstract class PrismMask implements Mergable,IScope{
	protected PrismPattern mIncluded;
	protected PrismPattern mExcluded;
	private int mSize;
	private boolean mNegated = false; 
	
	public PrismMask(){
		mSize = 0;
	}
	
	public void SizeIncrement(){
		mSize++; 
	}
	public int GetSize(){
		return mSize;
	}
	
	abstract public SourceElement[] getElements(Object target);

	/**
	 * One masked-out element masks out the whole target, and an empty element array masks out
	 * nothing.
	 */
	public boolean isMaskedOut(Object target){
		
		SourceElement es[] = getElements(target);
		
		for(int i=0;i<es.length;i++){
			if(maskedOut(es[i]))
				return true;
		}
		return false;
				
	}
	
	/**
	 * Exclusion wins: an element that matches the exclude pattern is out even if it also matches
	 * the include pattern. When an include pattern is set, any element that fails to match it is
	 * out; when neither pattern is set, nothing is out.
	 */
	protected boolean maskedOut(Object target){
		boolean ret = false;
		if(mExcluded==null && mIncluded==null){
			ret = false;
		}
		
		if(mExcluded!=null && matched(target,mExcluded)){
			ret = true;
			return ret;
		}
		
		if(mIncluded!=null){
			return !matched(target,mIncluded);
		}
		
		return false;
	}
	
	protected abstract boolean matched(Object target, PrismPattern pattern) throws PrismException;
	
	public void excludes(PrismPattern s){
		mExcluded = s;
	}
	
	public void includes(PrismPattern s){
		mIncluded = s;
	}
	
	public PrismPattern getExcludes(){
		return mExcluded;
	}
	
	public PrismPattern getIncludes(){
		return mIncluded;
	}
	
	public boolean isNegated() {
	    return mNegated;
	}
	
	public void setNegated(boolean val) {
	    mNegated = val;
	}
	
}
