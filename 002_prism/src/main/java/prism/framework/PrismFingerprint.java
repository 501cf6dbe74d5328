/*
 * Base for fingerprints that a task evaluates against source elements, either filling a footprint
 * set or giving a yes/no answer; PrismTask.execute installs the task's mask here before each
 * evaluation.
 */
package prism.framework;

import java.io.Serializable;

import prism.framework.footprint.FootprintSet;
import prism.framework.index.SourceElement;

public abstract class PrismFingerprint implements Cloneable,Serializable,IScope{
			
	protected PrismMask mMask;
	private String name_;
	private boolean negated_ = false;
	public PrismFingerprint confinement_;
	
	public boolean negated(){
		return negated_;
	}
	public abstract void negate ();
	
	/**
	 * Because the class is Cloneable, super.clone makes a shallow copy that shares the mask and
	 * confinement; if cloning fails, the error is printed and null is returned.
	 */
	public Object clone() throws CloneNotSupportedException{
			PrismFingerprint fp = null;
			try{
				fp = (PrismFingerprint) super.clone();
			}catch(CloneNotSupportedException e){
				e.printStackTrace();
			}
			return fp;
	}

	public void setMask(PrismMask mask){
		mMask = mask;
	}
	
	public PrismMask getMask(){
		return mMask;
	}
	
	public  abstract void evaluate(SourceElement elem,FootprintSet set);

	public abstract boolean evaluate(SourceElement elem);
		
} //end of PrismFingerprint
