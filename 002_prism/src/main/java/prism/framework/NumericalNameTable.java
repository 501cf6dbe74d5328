package prism.framework;

import java.io.Serializable;
import java.util.Hashtable;

import prism.error.PrismException;

/**
 * Provide support for numerical indexing of a specific set of names.
 * 
 * A name can associate to IDs if: it is added to the table
 * in the time order. The first added name will get ID 0,
 * the second 1, etc. There is no duplication in the name table. i.e.
 * if a name exists and is added again, the second add will be ignored.
 * 
 * Any part of a name starting at "[" is ignored.
 */
public class NumericalNameTable implements Serializable
{
  /**
   * A hashtable mapping name to ID
   */
	private Hashtable index_ = new Hashtable();
	
	/**
	 * A hashtable that maps ID to name
	 */
	private Hashtable name_ = new Hashtable();
	
	/**
	 * The number of elements in the table.
	 */
	private int count_ = 0;	
	
	/**
	 * Put a name in the table.
	 * 
	 * @param name name string
	 */
	public void put(String name)
	{		
		// Only a '[' after the first character truncates: "a[]" becomes "a", but "[x" is kept
		// whole.
		if(name.indexOf("[") > 0)
			name = name.substring(0,name.indexOf("["));
		
		// A duplicate keeps its first ID and does not advance count_.
		if(index_.get(name) != null)
			return;
		
		// Both maps must be updated together so that IDs and names stay inverse to each other.
		index_.put(name,new Integer(count_));
		name_.put(new Integer(count_), name);	
		count_++;
	}
	
	/**
	 * Gets the ID of an item.
	 * 
	 * @param name name
	 * @return ID
	 */
	public int getNumber(String name)
	{
		if(name.indexOf("[") > 0)
			name = name.substring(0,name.indexOf("["));
		
		Object o = index_.get(name);
				
		// Unknown names return -1.
		if(o == null)
			return -1;
		
		return ((Integer)o).intValue();
	}
	
	
	/**
	 * Put the name and return the number ID
	 * 
	 * @param name name
	 * @return ID
	 */
	public int setAndGetNumber(String name)
	{
		put(name);
		return getNumber(name);
	}	
	
	/**
	 * Get the name of an ID. Since the ID is automatically set in the
	 * framework, an assertion exist here to ensure name can always be resolved.
	 * if not, it means something is wrong.
	 * 
	 * @param count ID
	 * @return name
	 */
	public String getName(int count)
	{
		String name = (String)name_.get(new Integer(count));
		
		if(name == null)
			throw new PrismException("Cannot find the name bound to ID " + count);
			
		return name;
	}
	
	/**
	 * Get all names in the table
	 * 
	 * @return a string array that includes ALL names
	 */
	public String[] getAllNames()
	{
		// The order follows the Hashtable key set, not ID order.
		String[] names = new String[index_.keySet().size()];
		index_.keySet().toArray(names);
		return names;
	}
	
	/**
	 * Clear all elements in the table
	 */
	public void clear()
	{
		index_.clear();
		name_.clear();
		// Resetting count_ makes IDs start again at 0.
		count_ = 0;
	}
	
	/**
	 * The number of elements in this table.
	 * 
	 * @return the number of elements in the table
	 */
	public int size()
	{
		return index_.keySet().size();
	}
	
	public NumericalNameTable deepCopy()
	{
		// The entries are immutable Strings and Integers, so later puts on either table do not
		// affect the other.
		NumericalNameTable t = new NumericalNameTable();
		t.count_ = count_;
		t.index_.putAll(index_);
		t.name_.putAll(name_);
		return t;
	}
}
