package prism.converter;

import prism.framework.footprint.FootprintSet;

/**
 * Built-in converter to convert footprints to fieldrefs.
 */
public class ToFieldRef {
		
	/**
	 * Convert footprints to field references.
	 */
	public static FootprintSet convert(FootprintSet set) {
		
		// Reuses field conversion, then marks the set as CALLSITE instead of ToField's TYPE.
		FootprintSet s = ToField.convert(set);
		s.setType(FootprintSet.CALLSITE);
		return s;		
	}

}
