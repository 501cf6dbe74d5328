/*
 * Maps each footprint to the type-level element it is or refers to, collected back into the
 * cleared input set. Types, methods and blocks pass through, and a namespace becomes a wildcard
 * type. A field reference resolves its return type in the current world, other call sites resolve
 * to their declaring method, and a variable resolves its declared type. Elements that resolve to
 * nothing, or match no branch, are dropped.
 */
package prism.converter;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.Util;
import prism.framework.footprint.AbsLocation;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.Block;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.JDU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SingleNameSpace;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;

/**
 * Built-in converter to convert footprints to types.
 */
public class ToType {
		
	public static FootprintSet convert(FootprintSet set) {
		// The array is taken before clear() so the loop still sees the original inputs.
		PrismFootprint[] fps = set.getFootprints();
		set.setType(FootprintSet.TYPE);
		set.clear();
		for (int i = 0; i < fps.length; i++) {
			try{
			SourceElement e = (SourceElement) fps[i].getFootprint();

			if (e instanceof DU || e instanceof Method || e instanceof Block) {
				e.getLocation().setFootprint(e);
				set.collect(e.getLocation());
			} else if (e instanceof INameSpace) {
				// automatically convert to a default type
				SingleNameSpace c = (SingleNameSpace) e;
				// The wildcard type is placed in a location built around the namespace; no
				// footprint is set on that location here.
				DU du = new JDU("*", "*",null,null,0);
				AbsLocation l = new AbsLocation(c,du,0,0);
				set.collect(l);
			} else if (e instanceof SentMessage) {
				SentMessage msg = (SentMessage) e;
				if(msg.isFieldRef_){
					DU du = Prism.getInstance().getCurrentWorld().lookUp(msg.getReturnType());
					if(du!=null){
						du.getLocation().setFootprint(du);
						set.collect(du.getLocation());	
					}
				}else{
					// A call site with no known declaration adds nothing.
					Method m = Util.getDeclaration(msg);
					if(m != null){
						m.getLocation().setFootprint(m);
						set.collect(m.getLocation());					
					}
				}
			} else if(e instanceof Variable){
				Variable v=(Variable)e;
				DU du = Prism.getInstance().getCurrentWorld().lookUp(v.getVarType());
				if(du!=null){
					du.getLocation().setFootprint(du);
					set.collect(du.getLocation());	
				}			
			} 
			}catch(PrismException | ClassCastException e) {
				if(fps[i].getFootprint() instanceof String)
					throw new PrismException("Can't convert string results");
				else
					throw new PrismException("totype conversion error");
			}

		}
		return set;
	}
}
