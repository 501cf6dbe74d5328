/*
 * Serializable objects that say whether they can merge, and merge with another under an int merge
 * type.
 */
package prism.framework;

import java.io.Serializable;

public interface Mergable extends Serializable
{
	public boolean isMergable();
	
	public Mergable merge(Mergable set, int mergetype) ;
}
