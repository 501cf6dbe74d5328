/*
 * Pairs a type name with the footprints found in it; toString() prints the name, then each
 * location on its own tab-indented line.
 */
package prism.framework.footprint;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class LocationSet implements Serializable {
	String name;
	List locations;
	
	public LocationSet(String name, List list){
		this.name = name;
		locations = list;
	}
	
	public List getLocations() {
		return locations;
	}

	public String getName() {
		return name;
	}

	public void setLocations(List list) {
		locations = list;
	}

	public void setName(String string) {
		name = string;
	}

	public String toString() {
		String s = name + "\n";
		for(Iterator it = locations.iterator();it.hasNext();){
			s += "\t "+it.next()+"\n";
		}
		return  s;
	}
}
