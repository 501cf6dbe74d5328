/*
 * Turns type and namespace footprints into wildcard field patterns, collected into the same set. A
 * namespace gives a variable with name pattern "*..*.*" and type "*". A type gives the same name
 * pattern with the variable type set to that type's full name.
 */
package prism.converter;

import prism.error.PrismException;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.DU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SingleNameSpace;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;

/**
 * Built-in converter to convert footprints to fields.
 */
public class ToField {
		
	/**
	 * Convert footprints to fields.
	 */
	public static FootprintSet convert(FootprintSet set) {
		
		
		// An empty set is returned before its type is touched.
		if(set.size()==0)
			return set;
		
		PrismFootprint[] fp = set.getFootprints();
		SourceElement e = null;
		// The type is set before the Variable check, so a set that already holds variables comes
		// back relabelled as TYPE.
		set.setType(FootprintSet.TYPE);
		if (fp.length > 0) {
			Object o=fp[0].getFootprint();
			if(o instanceof String)
				throw new PrismException("Cannot convert String to Call");
			e = (SourceElement) o;
		}
		// if its fields, return
		if (e instanceof Variable)
			return set;
		for (int i = 0; i < fp.length; i++) {
			// Each element is cast on its own, so a later non-SourceElement throws
			// ClassCastException.
			e = (SourceElement) fp[i].getFootprint();
			if( e instanceof SingleNameSpace) {
				Variable v = new Variable();
				v.setVarName("*..*.*");
				v.setVarType("*");
				e.getLocation().setFootprint(v);
				set.collect(e.getLocation());
			}
			else if(e instanceof DU)
			{
				Variable v = new Variable();
				v.setVarName("*..*.*");
				v.setVarType(e.fullName());
				e.getLocation().setFootprint(v);
				set.collect(e.getLocation());
			}
			else if(e instanceof Method||e instanceof SentMessage) {
				throw new PrismException(
						"Invalid conversion: converting methods to fields is not supported.");
			}
			else
				throw new PrismException("Cannot convert type :"+e.getClass().toString());
		}
		return set;
	}

}
