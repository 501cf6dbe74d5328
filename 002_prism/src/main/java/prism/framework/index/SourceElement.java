/*
 * Base of every index element: each has an enclosing scope element and a footprint location, and
 * each subclass supplies fullName and isSameAs, which the index uses to compare elements.
 */
package prism.framework.index;

import java.io.Serializable;

import prism.framework.footprint.PrismFootprint;

/**
 * Element of the Prism namespace
 */
public abstract class SourceElement implements Serializable {
	private SourceElement scope_;

	private PrismFootprint location_;
	
	abstract public String fullName();

	public abstract boolean isSameAs(SourceElement s);
	
	public SourceElement getScope() {
		return scope_;
	}
	
	public void setScope(SourceElement el) {
		scope_ = el;
	}
	
	public PrismFootprint getLocation() {
		return location_;
	}
	
	public void setLocation(PrismFootprint l) {
		location_ = l;
	}
	
}
