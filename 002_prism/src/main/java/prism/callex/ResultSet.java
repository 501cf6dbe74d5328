/*
 * Holds footprint sets ordered by size, largest first, with an optional cap on how many are kept.
 * Insert enforces the cap by dropping the smallest set, while insert adds without it. The contents
 * can be read back as text, an iterator or an array, all in that same order.
 */
package prism.callex;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import prism.framework.footprint.FootprintSet;

public class ResultSet
{
    private int mSize;
    private TreeSet mSet;

    private class ResultCompare implements Comparator
    {
	ResultCompare(){}
	
	public int compare( Object one, Object two )
	{
	    // Yields size(two) minus size(one), so sizes 5 and 3 give -2 and the larger set sorts
	    // first; distinct sets of equal size are told apart by identity, so the TreeSet keeps both.
	    int bySize = ( -(((FootprintSet)one).size()) + ((FootprintSet)two).size());
	    return bySize != 0 ? bySize : Integer.compare(System.identityHashCode(one), System.identityHashCode(two));
	}
	
	public boolean equals( final Object o )
	{
	    return ( o instanceof ResultCompare );
	}
    }
    
    public ResultSet(int size)
    {
	mSize = size;
	mSet = new TreeSet( new ResultCompare() );
    }

    public void Insert(FootprintSet s) {
	// Past the cap the last, smallest set is removed after adding, so the largest sets stay.
	mSet.add(s);
	if(mSize + 1 == mSet.size()) 
	    mSet.remove(mSet.last());
    }
    
    void insert(FootprintSet s) {
	mSet.add(s);	
    }
    
    void Size(int s) {
	mSize = s;
    }
    
    Iterator Iterator() {
	return mSet.iterator();
    }
    
    public String ToText() {
	FootprintSet  inner_set;
	String s = new String();
	for(Iterator it = mSet.iterator(); it.hasNext(); ) {
	    inner_set = (FootprintSet)(it.next());
	    // One line per set holds its name and size.
	    s += (inner_set.name() + " " + inner_set.size() + "\n");
	}
	return s;
    }
    
    FootprintSet[] toArray() {
	FootprintSet[] set = new FootprintSet[mSet.size()];
	return (FootprintSet[])mSet.toArray(set);
    }
}
