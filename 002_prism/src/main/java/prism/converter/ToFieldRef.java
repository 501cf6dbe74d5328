package prism.converter;

import prism.framework.footprint.FootprintSet;
import prism.framework.index.SourceElement;

/**
 * Built-in converter to convert footprints to fieldrefs.
 */
public class ToFieldRef {
		
	/**
	 * Convert footprints to field references.
	 */
	public static FootprintSet convert(FootprintSet set) {
		
		set.getFootprints();
		SourceElement e = null;
		// Reuses field conversion, then marks the set as type 2 instead of ToField's type 1.
		FootprintSet s = ToField.convert(set);
		s.setType(2);
		return s;		
	}

}
