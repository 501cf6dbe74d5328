/*
 * Iterates over the DUs named by a mask's include pattern. setUp reads the receiver name of an
 * invocation pattern, looks it up in the current world, and fills the mDUs list. That list holds
 * the type itself or, for a "+" or "-" suffix, all of its sub- or supertypes. next removes and
 * returns the head, so the list is used up as it is read.
 */
package prism.framework;

import java.util.Vector;

import prism.Prism;
import prism.framework.index.DU;
import prism.framework.index.OODU;
import prism.pattern.InvocationPattern;
import prism.pattern.PrismPattern;

public class MaskedDUIterator extends DUIterator
{		
	private int mCurrentPosition;
	private Vector mDUs;
	private PrismMask m;	
	
	public MaskedDUIterator(PrismMask mask)
	{
		super(Prism.getInstance().getCurrentWorld());
		m = mask;		
		mCurrentPosition = 0;		
	}
				
	public boolean setUp()
	{
		// Only an InvocationPattern with a receiver free of "*" fills the list. In every other
		// case setUp returns false and mDUs stays unset.
		PrismPattern p = m.getIncludes();
		
		if(p instanceof InvocationPattern)
		{
			InvocationPattern ip = (InvocationPattern)p;
			String type = ip.getReceiverName();
			
			if(type.indexOf("*") == -1)
			{
				//"+" selects all subtypes, "-" all supertypes
				if(type.endsWith("+"))
				{
					// The suffix is cut before lookup, so "a.B+" looks up "a.B".
					OODU du = (OODU)Prism.getInstance().getCurrentWorld().lookUp(type.substring(0,type.length()-1));
					mDUs = Util.getAllSubTypes(du);					
				}
				else if (type.endsWith("-")) {
					OODU du = (OODU)Prism.getInstance().getCurrentWorld().lookUp(type.substring(0,type.length()-1));
					mDUs = Util.getAllSuperTypes(du);
					}
				else
				{
					OODU du = (OODU)Prism.getInstance().getCurrentWorld().lookUp(type);
					mDUs = new Vector();
					mDUs.add(du);
				}
				
				return true;
			}
		}		
				
		return false;		
	}	
	
	public boolean hasNext()
	{	
		// mDUs is assigned only when setUp returns true, so setUp must succeed before hasNext or
		// next are called.
		if(mDUs.size() > 0)
			return true;
		
		return false;
	}		
	
	public DU next()
	{
		DU du = (DU)mDUs.get(0);
		mDUs.remove(0);
		return du;	
	}
	
	public void remove()
	{
		
	}	
	
	public int size()
	{
		return 0;
	}
	
	public void reset()
	{
		
	}
}
