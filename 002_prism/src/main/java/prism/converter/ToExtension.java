/*
 * Expands type or method footprints along the type hierarchy into a new set marked TYPE. The input
 * set is only read. Util supplies each type's supertypes, subtypes or both. java.lang.Object is
 * dropped, and foreign types are resolved through the current world. For methods, the matching
 * method is looked up in each related type.
 */
package prism.converter;

import java.util.Iterator;
import java.util.Vector;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.IConstants;
import prism.framework.Util;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.Method;
import prism.framework.index.OODU;

/**
 * Built-in converter to convert a type/method to its parents (automatically)
 */
public class ToExtension {


	public final static int UP=1;
	public final static int DOWN=2;
	public final static int ALL=3;

	/**
	 * Convert type or method footprints to their supertypes, subtypes or both,
	 * depending on the given direction.
	 */
	public static FootprintSet convert(FootprintSet set,int direction) {
		
		PrismFootprint[] fps = set.getFootprints();

		// An empty input is returned as is, so its set type is not changed to TYPE.
		if(fps.length==0) return set;
		
		if(!(fps[0].getFootprint() instanceof OODU)&&
				!(fps[0].getFootprint() instanceof Method))
		{
			throw new PrismException("Auto-parent conversion can only happen to types.");
		}
		
		FootprintSet results=new FootprintSet();
		results.setType(FootprintSet.TYPE);
		for(int i=0; i<fps.length; i++)
		{
			Vector extended = new Vector();
			
			OODU targetdu=null;
			
			// The first footprint's kind decides how every element is cast, so a set mixing types
			// and methods fails with ClassCastException.
			if(fps[0].getFootprint() instanceof OODU)
				targetdu = (OODU)fps[i].getFootprint();
			else{
				Method m = (Method)fps[i].getFootprint();
				// Methods named IConstants.EINIT or IINIT are skipped and add nothing to the
				// result.
				if(m.Name().equals(IConstants.EINIT)||m.Name().equals(IConstants.IINIT))
					continue;
				targetdu=(OODU)m.getScope();
			}
			// The starting type is included, so UP on a class yields the class plus its
			// supertypes.
			extended.add(targetdu);
			
			Vector temp = null;
			switch(direction)
			{
			case UP:
				temp = Util.getAllSuperTypes(targetdu);
				break;
			case DOWN:
				temp=Util.getAllSubTypes(targetdu);
				break;
			// For ALL, subtypes are only added when the supertype list is non-null.
			default:
				temp = Util.getAllSuperTypes(targetdu);
				if(temp!=null)
				{
					Vector sub=Util.getAllSubTypes(targetdu);
					if(sub!=null)
						temp.addAll(sub);
				}
			}
			
			// When Util returns null, not even the starting type is collected for this element.
			if(temp!=null)
			{
				extended.addAll(temp);
				// Object is removed even when it is the starting type itself.
				extended.removeIf(du -> ((DU)du).fullName().equals("java.lang.Object"));
				for(Iterator it=extended.iterator();it.hasNext();)
				{
					
					DU du=(DU)it.next();
					if(du instanceof ForeignDU)
					{
						// A foreign type is swapped for the world's entry of the same full name,
						// and skipped if there is none or that entry is still foreign.
						du = Prism.getInstance().getCurrentWorld().lookUp(du.fullName());
						if(du==null)
							continue;
						else if(du instanceof ForeignDU)
							continue;
					}
						
					if(fps[0].getFootprint() instanceof OODU){
						du.getLocation().setFootprint(du);
						results.collect(du.getLocation());
					}
					else
					{
						Method m = (Method)fps[i].getFootprint();
						// Each related type is searched for the method matching the input one, and
						// types without such a method are skipped.
						m=du.findCurrentMethod(m);
						if(m==null) continue;
						m.getLocation().setFootprint(m);
						results.collect(m.getLocation());
					}
				}
			}
			

		}
		return results;
	}
		

}
