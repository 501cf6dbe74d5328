package prism.converter;

import prism.error.PrismException;
import prism.framework.footprint.AbsLocation;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.JDU;
import prism.framework.index.JMethod;
import prism.framework.index.SentMessage;
import prism.framework.index.SingleNameSpace;

public class ToMethod {
		
	public static FootprintSet convert(FootprintSet set) {
		PrismFootprint[] fps = set.getFootprints();
		set.setType(FootprintSet.TYPE);
		// A set whose first footprint is a call site is returned unchanged, with the type set to
		// TYPE.
		if(fps.length>0) {
			if(fps[0].getFootprint() instanceof SentMessage){
				return set;
			}
		}
		// fps was taken before clearing, so the loop still reads the original footprints.
		set.clear();
		for (int i = 0; i < fps.length; i++) {
			if(fps[i].getFootprint() instanceof DU) {
				DU du = (DU)fps[i].getFootprint();
				// automatically convert to a default method
				JMethod method = new JMethod(); // assume java for now
				method.mName = "*";
				method.setReturnType("*");
				method.mParent = du;
				method.setScope(du);
				AbsLocation l = new AbsLocation(du,method,0,0);
				l.setFootprint(method);
				set.collect(l);
			} else if(fps[i].getFootprint() instanceof String){
				throw new PrismException("Can't convert string results");
			}else if(fps[i].getFootprint() instanceof INameSpace){
				// Any INameSpace is cast to SingleNameSpace, so other implementations fail the
				// cast.
				SingleNameSpace c = (SingleNameSpace)fps[i].getFootprint();
				// A wildcard placeholder type serves as parent and scope of the method.
				JDU m = new JDU("*", "*",null,null,0);
				// automatically convert to a default method
				JMethod method = new JMethod(); // assume java for now
				method.mName = "*";
				method.setReturnType("*");
				method.mParent = m;
				method.setScope(m);
				AbsLocation l = new AbsLocation(c,method,0,0);
				set.collect(l);
			}
			else{
				// Footprints of any other kind abort the whole conversion.
				throw new PrismException("tomethod conversion error");
			}
		}
		return set;
	}

}
