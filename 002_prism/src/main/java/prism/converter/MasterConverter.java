/*
 * Picks one of the built-in converters by an exact, case-sensitive match on its name and returns
 * that converter's result.
 */
package prism.converter;

import prism.error.PrismException;
import prism.framework.footprint.FootprintSet;

public class MasterConverter {

	private static final String TYPE = "totype";
	private static final String CALL = "tocall";
	private static final String FIELD = "tofield";
	private static final String FIELDREF = "tofieldref";
	private static final String METHOD = "tomethod";
	private static final String PARENTS = "toparents";
	private static final String CHILDREN = "tochildren";
	private static final String EXTENSION = "toextension";
		
	public static FootprintSet convert(String name, FootprintSet set) {
		
		// A null set returns at once, before the name is checked, so an unknown name is not
		// reported in that case.
		if(set==null) return set;
		
		if (name.equals(TYPE)) {
			return ToType.convert(set);
		}
		if (name.equals(CALL)) {
			return ToCallSite.convert(set);
		}
		if (name.equals(FIELD)) {
			return ToField.convert(set);
		}
		if (name.equals(FIELDREF)) {
			return ToFieldRef.convert(set);
		}
		if (name.equals(METHOD)) {
			return ToMethod.convert(set);
		}
		// The three extension names share one converter and differ only in direction: parents is
		// UP, children is DOWN, extension is ALL.
		if (name.equals(PARENTS)) {
			return ToExtension.convert(set, ToExtension.UP);
		}
		if (name.equals(CHILDREN)) {
			return ToExtension.convert(set, ToExtension.DOWN);
		}
		if (name.equals(EXTENSION)) {
			return ToExtension.convert(set, ToExtension.ALL);
		}
		throw new PrismException("Unknown converter type " + name);

	}

}
