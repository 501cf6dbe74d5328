package prism.converter;

import prism.error.PrismException;
import prism.framework.Util;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.DU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SingleNameSpace;
import prism.framework.index.SourceElement;

/**
 * Built-in converter to convert footprints to call sites.
 * The convert function is generic, for a given input
 * parameter (either footprint, method or call site),
 * the function will first return all call sites.
 */
public class ToCallSite {
		
	public static FootprintSet convert(FootprintSet set) {

		PrismFootprint[] fp = set.getFootprints();
		
		set.setType(FootprintSet.CALLSITE);
		SourceElement e = null;
		// The first footprint decides the conversion for the whole set, and later footprints are
		// cast on that assumption. An empty set leaves e null and comes back empty.
		if (fp.length > 0) {
			Object o = fp[0].getFootprint();
			if (o instanceof String)
				throw new PrismException("Cannot convert String to Call");
			 e = (SourceElement) o;
		}

		// first check if the input is already callsites
		if (e instanceof SentMessage)
			return set;

		// fp was taken before clearing, so the loop still reads the original footprints while the
		// set is refilled.
		set.clear();
		for (int i = 0; i < fp.length; i++) {
			if( e instanceof Method) {
				Method m = (Method)fp[i].getFootprint();
				
				// Each result is the element's own location, whose footprint is overwritten in
				// place.
				m.getLocation().setFootprint(Util.convert(m));
				set.collect(m.getLocation());
			}
			else if(e instanceof DU)
			{
				DU du = (DU)fp[i].getFootprint();
				// A DU becomes a wildcard call: any message with any arguments and return type,
				// sent to a receiver with the DU's full name.
				SentMessage m = new SentMessage();
				m.setArgType("..");
				m.setMsgName("*");
				m.setReceiverName(du.fullName());
				m.setReturnType("*");
				du.getLocation().setFootprint(m);
				set.collect(du.getLocation());
			}
			else if(e instanceof SingleNameSpace)
			{
				// A namespace becomes a fully wildcarded call.
				SentMessage m = new SentMessage();
				m.setArgType("..");
				m.setMsgName("*");
				m.setReceiverName("*");
				m.setReturnType("*");
				SourceElement space = (SourceElement)fp[i].getFootprint();
				space.getLocation().setFootprint(m);
				set.collect(space.getLocation());
			}
			else
				throw new PrismException("Cannot convert type :"+e.getClass().toString());
		}
		return set;
	}
	
	public FootprintSet convertToSourcoid(FootprintSet set) {
		return null;
	}
	

}
