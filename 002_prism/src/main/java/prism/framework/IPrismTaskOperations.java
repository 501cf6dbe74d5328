/*
 * Read and control operations that every task exposes: kind, mask, state, negation, iteration and
 * the selected DUs.
 */
package prism.framework;

import prism.framework.index.DU;

public interface IPrismTaskOperations
{
	public int getKind();
	public PrismMask getMask();
	public int getState();	
	public void negate();	
	public boolean isIterative();
	public DU[] getSelected();
}
