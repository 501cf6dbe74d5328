/*
 * Static helpers for the query framework, which turn query results (footprint sets of indexed
 * source elements) into patterns, masks and fingerprints. They combine footprint sets under AND,
 * OR and XOR in two ways: as sets keyed by each footprint's hash string, and as merged
 * source-position ranges grouped by top-level type. They walk scope chains and type hierarchies of
 * the current world's index and resolve sent messages to method declarations, through local parent
 * types or through library class files read with BCEL. The static table_ cache is filled by
 * preresolve and read first by getDeclaration, and the verbose flag gates all logging.
 */
package prism.framework;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.aspectj.apache.bcel.Repository;
import org.aspectj.apache.bcel.classfile.JavaClass;

import prism.Prism;
import prism.callex.CBFingerprint;
import prism.callex.InvocationFingerprint;
import prism.callex.REMask;
import prism.callex.TypeFingerprint;
import prism.callex.TypeMask;
import prism.error.PrismException;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.Block;
import prism.framework.index.ControlBlock;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.INameSpace;
import prism.framework.index.JDU;
import prism.framework.index.JMethod;
import prism.framework.index.Method;
import prism.framework.index.OODU;
import prism.framework.index.PrismWorld;
import prism.framework.index.SentMessage;
import prism.framework.index.SingleNameSpace;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;
import prism.pattern.ArrayPattern;
import prism.pattern.CBPattern;
import prism.pattern.FieldRefPattern;
import prism.pattern.InvocationPattern;
import prism.pattern.NamePattern;
import prism.pattern.PrismPattern;
import prism.pattern.REPattern;

public class  Util {
	
	/**
	 * Cache for getDeclaration keyed by a sent message's toString; values are the resolved Method
	 * or, when preresolve found none, a placeholder string that getDeclaration does not return.
	 */
	private static Hashtable table_ = new Hashtable();
	public static boolean verbose = false;
	
	
	/**
	 * Prints to standard output only when verbose is set; error does the same on standard error,
	 * so both are silent by default.
	 */
	public static void log(String s)
	{
		if(verbose)
			System.out.println(s);
	}
	
	
	
	public static void error(String s)
	{
		if(verbose)
			System.err.println(s);
	}
	
	
	/**
	 * Footprints are deduplicated through a HashSet of their wrapped elements before conversion,
	 * so equal elements yield one sub-pattern and the ArrayPattern's order follows the set's
	 * iteration order.
	 */
	public static PrismPattern convertToPattern(FootprintSet set)
	{
		PrismFootprint[] fps = set.getFootprints();

		HashSet mset = new HashSet();
		for (int i = 0; i < fps.length; i++) {
			mset.add(fps[i].getFootprint());
		}
		
		ArrayPattern p = new ArrayPattern();
		Iterator it = mset.iterator();
		while(it.hasNext())
		{
			SourceElement e = (SourceElement)it.next();
			p.addPattern(convert(e));
		}

		return p;
	}
	
	
	/**
	 * The instanceof tests run in order and the first match wins; an element of none of these
	 * kinds raises a PrismException.
	 */
	public static PrismPattern convert(SourceElement el)
	{
		if(el instanceof SingleNameSpace)
			return new REPattern(el.fullName());
		
		if(el instanceof DU)
		{
			// A type maps to an invocation pattern that matches any of its methods. Declarations
			// use kind TYPE and sent messages use kind CALL.
			InvocationPattern p = new InvocationPattern(el.fullName() + "." + IConstants.WILDMETHOD + "(..)" );
			p.setKind(InvocationPattern.TYPE);
			return p;
		}
		
		if(el instanceof Method)
		{
			InvocationPattern p = new InvocationPattern(el.fullName());
			p.setKind(InvocationPattern.TYPE);
			return p;
		}
		
		// For type int, scope a.B and name x this builds "int a.B.x", which extractFieldRefPattern
		// turns into a field reference with type name int and invocation pattern a.B.x(..); with
		// no scope it is just "int x".
		if(el instanceof Variable){
			Variable v = (Variable)el;
			String type = (v.getScope() == null)? "" : v.getScope().fullName() + ".";
			return extractFieldRefPattern(v.getVarType() + " " + type + v.getVarName());
		}
		if(el instanceof SentMessage)
		{
			
			InvocationPattern p = new InvocationPattern((SentMessage)el);
			p.setKind(InvocationPattern.CALL);
			
			return p;
		}
		
		
		// A control block becomes a pattern of its block kind whose condition is converted
		// recursively through this same method.
		if(el instanceof ControlBlock)
		{
			return new CBPattern(((ControlBlock)el).getKind(), convert(((ControlBlock)el).getCondition()));
		}
		
		
		// Any other block is replaced by the pattern of its enclosing scope, recursing outward
		// until a convertible element is reached.
		if(el instanceof Block)
		{
			return convert(((Block)el).getScope());
		}
		else
		{
			throw new PrismException("Unknown footprint type. Binary type is " + el.getClass().toString() + " value is " + el.toString());
		}
	}
	
	
	/**
	 *  merge two footprint sets according to selection set op
	 * @param left
	 * @param right
	 * @param kind
	 * @return
	 */
	public static FootprintSet merge(FootprintSet left, FootprintSet right,
			int kind) {

		// The result's type is taken from left unless left's type is -1, in which case right's
		// type is used. For OR and XOR the returned set can be one of the inputs itself, so
		// callers may get back an argument rather than a new set.
		FootprintSet results = new FootprintSet();

		Hashtable set = new Hashtable();

		// With one side missing, AND yields an empty set carrying the other side's type, while OR
		// and XOR return the other set unchanged.
		if (left == null && right == null)
			return results;
		
		if (left == null || right == null) {
			
			if(kind == IRelationship.AND)
			{
				results.setType(left == null ? right.getType():left.getType());
				return results;
			}
			
			return left == null ? right : left;
		}
		
		//special case pruning
		if (left != null && right != null) {
			try {
				// Both sides empty gives an empty result typed from whichever side has a type
				// other than -1.
				if (left.size() == 0 && right.size() == 0) {
					results.setType(left.getType() != -1 ? left.getType() : right.getType());
					return results;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		results.setType(left.getType() == -1 ? right.getType() : left.getType());

		switch (kind) {
		case IRelationship.AND:
			// Intersection with exactly one empty side is empty. For OR and XOR the non-empty
			// side is returned as is.
			if((left.size() != 0 && right.size() == 0) || 
					(left.size() == 0 && right.size() != 0)){
				
				return results;
			}
			break;
		case IRelationship.OR:
		case IRelationship.XOR:
			if (left.size() != 0 && right.size() == 0)
				return left;
			if (left.size() == 0 && right.size() != 0)
				return right;
			break;
		}
		
		

		// Footprints of left are indexed by hash string, so two footprints with equal hash strings
		// count as the same element in every case below.
		if (left.size() != 0 && right.size() != 0) {
			Iterator iterator = left.getIterator();
			while (iterator != null && iterator.hasNext()) {
				PrismFootprint footprint = (PrismFootprint) iterator.next();
				String s = footprint.hashString();
				set.put(s, footprint);
			}
		}

		switch (kind) {
		// Right's footprints missing from left are added into left, and left is returned; left is
		// modified. For example left {a, b} and right {b, c} leaves left as {a, b, c}.
		case IRelationship.OR:
			Iterator iterator;
			if (right != null) {
				iterator = right.getIterator();
				while (iterator != null && iterator.hasNext()) {
					PrismFootprint footprint = (PrismFootprint) iterator.next();
					if (set.containsKey(footprint.hashString()) == false)
						left.collect(footprint);
				}
			}
			results = left;
			break;
		case IRelationship.AND:
			// Only left's instance of each common footprint is collected, so left {a, b} and right
			// {b, c} give a new set holding left's b.
			iterator = right.getIterator();
			while (right != null && iterator.hasNext()) {
				PrismFootprint footprint = (PrismFootprint) iterator.next();
				String s = footprint.hashString();
				if (set.containsKey(s) == true)
					results.collect((PrismFootprint) set.get(footprint
							.hashString()));
			}
			break;
		// XOR keeps the footprints found on only one side. Common ones are removed from left
		// here and from right afterwards, and then the rest of right is added to left. Both inputs
		// are modified.
		case IRelationship.XOR:
			HashSet tempset = new HashSet();
			iterator = right.getIterator();

			while(iterator != null && iterator.hasNext()){
				PrismFootprint footprint = (PrismFootprint)iterator.next();
				if(set.containsKey(footprint.hashString())){
					left.remove(footprint);
					tempset.add(footprint);
				}
			}
			
			Iterator i = tempset.iterator();
			while(i.hasNext()){
				right.remove((PrismFootprint)i.next());
			}
			left.collect(right);
			return left;
			
			
		}
		return results;
	}

	/*
	
	union : union all locations and merge.
		intersection : pick out the common part of two locations. If there is any conflicts, it should have been caught in type check.

	*/
	
	public static PrismFootprint[] mergeRange(PrismFootprint[] locations, int kind)
	{
		// Zero or one footprint is returned as the same array. Otherwise the footprints in the
		// array are changed in place: their start and end positions are overwritten while merging.
		if(locations.length <= 1)
			return locations;
		
		Vector result = new Vector();
		
		// Footprints are ordered by start position, then by end position, so the TreeSet keeps
		// only one of two footprints with the same range.
		TreeSet sortedset = new TreeSet(new Comparator() {

			@Override
			public int compare(Object left, Object right) {
				PrismFootprint l = (PrismFootprint)left;
				PrismFootprint r = (PrismFootprint)right;
				int start = l.getStartPosition() - r.getStartPosition();
				return start != 0 ? start : l.getEndPosition() - r.getEndPosition();
			}
			
		});
		
		
		for(int i = 0; i < locations.length; i++)
		{
			sortedset.add(locations[i]);
		}
		
		PrismFootprint[] all = new PrismFootprint[sortedset.size()];
		sortedset.toArray(all);
		
		// Walks the sorted footprints with one running range. Under OR, for [0,10], [5,20],
		// [30,40]: 5 is not past 10, so the range grows to [0,20]; 30 is past 20, so [0,20] is
		// emitted and [30,40] becomes current, giving [0,20] and [30,40].
		PrismFootprint currentlocation = all[0];
		for(int i = 1; i < all.length; i++)
		{
			if(kind == IRelationship.OR)
			{
				if(currentlocation.getEndPosition() >= all[i].getStartPosition())
				{
					if(currentlocation.getEndPosition() <= all[i].getEndPosition())
						currentlocation.setEndPosition(all[i].getEndPosition());
				}else
				{
					result.add(currentlocation);
					currentlocation = all[i];
				}
					
			}
			
			// Under AND the running range shrinks to the overlap, so [0,10] and [5,20] give
			// [5,10]; any footprint that does not overlap makes the whole result null.
			if(kind == IRelationship.AND)
			{
				//this should have been caught in type check.
				if(!(currentlocation.getEndPosition() < all[i].getStartPosition() || currentlocation.getStartPosition() > all[i].getEndPosition()))
				{
					// The later start and the earlier end of the two ranges bound their overlap.
					int newstart = currentlocation.getStartPosition() >= all[i].getStartPosition() ? currentlocation.getStartPosition(): all[i].getStartPosition();
					
					int newend =  currentlocation.getEndPosition() >= all[i].getEndPosition()?  all[i].getEndPosition() : currentlocation.getEndPosition();
					currentlocation.setStartPosition(newstart);
					currentlocation.setEndPosition(newend);
				}else{
					//empty locaion set
					return null ;
				}
				
			}
		}
		// For kinds other than AND and OR the loop changes nothing, so only the footprint with the
		// smallest start is returned.
		result.add(currentlocation);
		
		PrismFootprint[] ls = new PrismFootprint[result.size()];
		result.copyInto(ls);
		return ls;
	}
	
	/**
	 * Merge footprint from two prism footprint sets but also eliminate dups and merge ranges.
	 * @param left
	 * @param right
	 * @param kind
	 * @return
	 */
	public static FootprintSet mergeWeak(FootprintSet left, FootprintSet right, int kind)
	{
		//first, compose a hashtable
		Hashtable leftset = new Hashtable();
		// Right's footprints are added to the same table as left's, so a group mixes footprints
		// from both sets that share a top-level type.
		Iterator iterator = left.getIterator();
		while(iterator.hasNext())
		{
			PrismFootprint footprint = (PrismFootprint)(iterator.next());
			String classname = extractTopScopeName(footprint);
			
			if(leftset.get(classname) == null)
			{
				leftset.put(classname, new Vector());
			}
			Vector sections = (Vector)leftset.get(classname);
			sections.add(footprint);
		}
		
		Iterator iterator1 = right.getIterator();
		while(iterator1.hasNext())
		{
			PrismFootprint footprint = (PrismFootprint)(iterator1.next());
			String classname = extractTopScopeName(footprint);
			
			if(leftset.get(classname) == null)
			{
				leftset.put(classname, new Vector());
			}
			Vector sections = (Vector)leftset.get(classname);
			sections.add(footprint);
			
		}
		
		FootprintSet returnset = new FootprintSet();
		// Footprints from both sets are grouped by the full name of their top-level type, and
		// mergeRange merges each group separately. A group with a single footprint passes through
		// unchanged, and a group whose intersection is empty adds nothing. Hashtable key order is
		// unspecified, so the output order is too.
		Enumeration entries = leftset.keys();
		while(entries.hasMoreElements())
		{
			Vector footprints = (Vector)leftset.get(entries.nextElement());
			PrismFootprint[] l = new PrismFootprint[footprints.size()];
			footprints.copyInto(l);
			l = mergeRange(l, kind);
			
			for(int i = 0; l != null && i < l.length; i++)
			{
				returnset.collect(l[i]);
			}
		}
		
		return returnset;
	}
	
	
	/**
	 * An invocation pattern gets a type mask and a regular-expression pattern an RE mask; include
	 * chooses whether the pattern is added as an inclusion or an exclusion. Any other pattern kind
	 * raises a PrismException. Unlike the other helpers this method is not static.
	 */
	public PrismMask convertToMask(PrismPattern p, boolean include)
	{
		PrismMask mask = null;
		
		if(p instanceof InvocationPattern)
			mask = new TypeMask();
		
		if(p instanceof REPattern)
			mask = new REMask();
		
		if(mask != null){
			if(include){
				mask.includes(p);
			}else{
				mask.excludes(p);
			}
			return mask;
		}
		
		throw new PrismException("I don't know how to convert this pattern " + p.getClass().toString() + " to a mask");
	}
	
	
	/**
	 * Recurses up the scope chain and returns the outermost element still below a name space, or
	 * the element reached when the chain ends at null.
	 */
	private static SourceElement getTopScope(SourceElement el)
	{
		// A top-level type is the top scope; the name space above it holds every file.
		if(el.getScope() == null || el.getScope() instanceof INameSpace)
			return el;
		else
			return getTopScope(el.getScope());
	}
	
	
	/**
	 * Get all the scopes of a specific scope level of a element. 
	 *  
	 * @param o
	 * @param level
	 * @return
	 */
	public static SourceElement[] getAllScopesofLevel(SourceElement o, int level)
	{
		// Each round finds the nearest enclosing element of the level, starting at o, then
		// continues from that element's scope, so a class nested in a nested class yields both at
		// level INNER, innermost first. The loop ends when getScopeAtLevel returns null.
		Vector v = new Vector();
		
		while(true)
		{
			SourceElement e = getScopeAtLevel(o, level);
			if(e == null)
				break;
			v.add(e);
			o = e.getScope();
		}
		
		SourceElement[] es = new SourceElement[v.size()];
		v.copyInto(es);
		return es;
	}
	
	
	/**
	 * Get a certain scope of a certain level of an object. null if the object does not contain such scope
	 * @param o
	 * @param level
	 * @return
	 */
	public static SourceElement getScopeAtLevel(Object o, int level)
	{
		SourceElement e;
		
		if(o == null)
			return null;
		
		if(o instanceof SourceElement){
			e = (SourceElement)o;
			
			// The element's own scope code is compared numerically with the requested level; when
			// it is lower the search stops with null before any climbing.
			int actual = getScope(o);
			
			if(actual < level)
 				return null;
			
			
			switch(level)
			{
			case IConstants.COMPONENT:
				if(e instanceof SingleNameSpace)
					return e;
				break;
				
			case IConstants.DU:
				if(e instanceof DU)
					return e;			
				break;
			case IConstants.INNER:
				if(e instanceof DU && (e.getScope() instanceof SingleNameSpace) == false)
					return e;
				break;
			case IConstants.METHOD:
				if(e instanceof Method)
					return e;
				break;
			case IConstants.BRANCH:
				if(e instanceof ControlBlock)
					return e;
				break;
			case IConstants.CALLSITE: 
				if(e instanceof SentMessage)
					return e;
				break;
			default :
				throw new PrismException("Don't know how to handle scope " + level);
			}
			
			// The element itself is not of the level, so the search moves to its enclosing scope;
			// reaching a null scope ends it with null.
			return getScopeAtLevel(e.getScope(), level);
		}else{
			throw new PrismException("Don't know how to get scope for  object type: " + o.getClass().toString());
		}		
	}
	
	
	/**
	 * A footprint without a scope raises a PrismException; otherwise the full name of its
	 * top-level type is returned, which mergeWeak uses as its grouping key.
	 */
	public static String extractTopScopeName(PrismFootprint fp)
	{
		if(fp.getScope() == null)
		{
			throw new PrismException("Cannot extract type info");
		}
		
		SourceElement el = fp.getScope();
		SourceElement top = getTopScope(el);
		
		return top.fullName();
	}
	
	/**
	 * 
	 * Get all the sub types of the given type recursively
	 * 
	 * @param root
	 * @return
	 */
	public static Vector getAllSubTypes(OODU root)
	{
		Vector v = new Vector();
		Vector current = new Vector();
		current.add(root);
		Vector collect = new Vector();
		
		
		// Breadth-first over getChildren: each round gathers the children of the current frontier
		// into collect, which then becomes the next frontier, until a round finds no children. A
		// type reached along two paths is added twice.
		do{
			
			
			for(int i = 0; i < current.size(); i++)
			{
				OODU du = (OODU)current.get(i);
		
				DU[] children = du.getChildren();
				for(int j = 0; j < children.length; j++)
				{
					collect.add(children[j]);
					v.add(children[j]);
				}
			}
			
			
			current.clear();
			current.addAll(collect);
			collect.clear();
			
		}while(current.size() != 0);
		
		
		// No subtypes gives null rather than an empty vector, so callers must check for null.
		if(v.size() > 0)
			return v;
		else
			return null;
	}
	
	
	
	/**
	 * Get all the super types of a given type recursively.
	 * @param root
	 * @return
	 */
	public static Vector getAllSuperTypes(OODU root)
	{
		Vector v = new Vector();
		
		// A null root gives an empty vector, while a root with no parents gives null after the
		// walk, so the two cases differ.
		if(root == null)
			return v;
		
		
		Vector current = new Vector();
		current.add(root);
		Vector collect = new Vector();
		
		do{
			for(int i = 0; i < current.size(); i++)
			{
				OODU du = (OODU)current.get(i);
				
				DU[] parents = du.getParents();
				
				
				for(int j = 0; j < parents.length; j++)
				{
					collect.add(parents[j]);
					v.add(parents[j]);
				}
			}
			
			current.clear();
			current.addAll(collect);
			collect.clear();
		
			
		}while(current.size() != 0);
		
		if(v.size() > 0)
			return v;
		else
			return null;
	}
	
	/**
	 * @param root
	 * @return
	 */
	public static Vector getAllTypesInSameHierarchy(OODU root)
	{
		Vector v = new Vector();
		Vector t = getAllSubTypes(root);
		if(t != null)
			v.addAll(t);
		t = getAllSuperTypes(root);
		if(t != null)
			v.addAll(t);
		// The root is added last, after subtypes and then supertypes, and the vector may hold
		// duplicates.
		v.add(root);
		return v;
	}
	
	
	
	/**
	 * preresolve the references to methods for performance reasons
	 */
	public static void preresolve()
	{
		// Resolves every sent message of every method in the current world and stores the result
		// in table_ keyed by the message's toString, storing a placeholder string when no
		// declaration is found.
		PrismWorld w = Prism.getInstance().getCurrentWorld();
		DUIterator it = w.getIterator();
		
		String nullstr = new String("");
		while(it.hasNext())
		{
			DU du = it.next();
			Method[] ms = du.getMethods();
			
			for(int i = 0; i < ms.length; i++)
			{
				SentMessage[] s = ms[i].getSentMessages();
				
				for(int j = 0; s != null && j < s.length; j++)
				{
					Method m = getDeclaration(s[j]);
					if(m != null)
						table_.put(s[j].toString(), m);
					else
						table_.put(s[j].toString(), nullstr);
				}
			}
		}
	}
	
	/**
	 * resolve the method references into declarations
	 * some additional optimization could be applied here 
	 * for example, parent sets could be cached. This will cost extra memory usage
	 * 
	 * @param m
	 * @return
	 */
	public static Method getDeclaration(SentMessage m)
	{
		
		// Only a cached value whose string form is non-empty is returned as a Method; any other
		// value leads to resolution again.
		Object cached = table_.get(m.toString());
		if(cached != null && cached.toString().length() != 0)
		{
			return (Method)cached;
		}
		
		
		Vector parents = new Vector(); //parentset:

		
		Method parentcandidate = null;
		
		// The receiver is looked up by name in the current world; an unknown receiver has no local
		// declaration.
		DU du = (OODU)Prism.getInstance().getCurrentWorld().lookUp(m.getReceiverName());
		
		if(du == null){
			return null;
		}
		
		//quasi backward mapping from second scope to first scope for imported classes
		if(du instanceof ForeignDU){
			// A foreign type is looked up again by its full name, and if that still gives a
			// foreign type the declaration is not in the local index.
			du = Prism.getInstance().getCurrentWorld().lookUp(du.fullName());
			if(du instanceof ForeignDU)
				return null;
		}

		
		// The receiver type is searched first; a match there becomes the candidate that the parent
		// walk may replace.
		parentcandidate = findDefinition(m, du);
		
		//for constructor
		if(m.fullName().indexOf(IConstants.EINIT) >= 0 || m.fullName().indexOf(IConstants.IINIT) >= 0)
		{
			if(parentcandidate != null)
				return parentcandidate;
			Util.error("Constructor :" + m.fullName() + "not found.");
		}
	 
		// Constructors found in the receiver have already returned; for other messages the search
		// continues through the parent types even when the receiver declares the method.
		DU[] dus = ((OODU)du).getParents();
		for (int i = 0; i < dus.length; i++) {
			parents.add(dus[i]);
		}
		
		//walk the parent type hierarchy level by level
		Vector newparents = new Vector();
		int safebound = 0;
		// Each pass handles one level of parents, and more than 10000 passes raise a
		// PrismException.
		while (true) {
			if(safebound++ < 10000 == false)
				throw new PrismException("Endless traversial of parents. Serious bug");
			
			
			// Foreign parents are skipped, and so are their own parents. A parent that does not
			// declare the method contributes its parents to the next level.
			for (int i = 0; i < parents.size(); i++) {
				DU currentdu = (DU)parents.get(i);
				if(currentdu instanceof ForeignDU)
					continue;
				
				JDU jdu = (JDU)parents.get(i);
				Method temp = findDefinition(m, jdu);
				if (temp == null) {
					DU[] current = jdu.getParents();
					
					for (int j = 0; j < current.length; j++)
						newparents.add(current[j]);
				} else {
					// A match in a type whose type string is "I" is returned at once; a match in
					// any other type replaces the candidate, so the last match found in the walk
					// wins.
					if (((JDU)parents.get(i)).getTypeString().equals(
							"I"))
						return temp;
					else
						parentcandidate = temp;
				}
			}

			// When a level adds no further parents the walk stops with the current candidate,
			// which may be null. Otherwise the two vectors swap roles and the old one is cleared
			// for reuse.
			if (newparents == null || newparents.size() == 0)
				return parentcandidate;
			else {
				Vector temp = parents;
				parents = newparents;
				newparents = temp;
				newparents.clear();
			}
		}
	}
	
	
	/**
	 * Returns the first method of du with the same name, the same parameter count and parameter
	 * types that InvocationPattern.matchParaType accepts, or null.
	 */
	private static Method findDefinition(SentMessage m, DU du)
	{
		Method[] ms = du.getMethods();
		for(int i = 0; i < ms.length; i++)
		{
			if(m.getMsgName().equals(ms[i].mName) && m.getVarTypes().length == ms[i].getParaNum() && 
					InvocationPattern.matchParaType(m.getVarTypes(), ms[i].getArgTypes()))
				return ms[i];
		}
		return null;
	}
	
	/**
	 * The value is split at its first space only. "int a.B.x" gives type name int and invocation
	 * pattern a.B.x(..); a value with no space, or one containing a parenthesis, matches any type
	 * name and keeps the whole value as the invocation pattern.
	 */
	public static PrismPattern extractFieldRefPattern(String value){
			
			PrismPattern p = null;
		
			String[] temp = Util.split(value, " ", 2);
			int parenthesis = value.indexOf("(");
			if(temp.length == 2 && parenthesis == -1)
			{
				String[] s = Util.split(value, " ", 2);
				
				if(s[1].indexOf("(") == -1)
					s[1] = s[1] + "(..)";
				p = new FieldRefPattern(new NamePattern(s[0]), new InvocationPattern(s[1]));
			}else{
				
				// "(..)" is appended when no parameter list is given, so the pattern matches a
				// member of that name with any arguments.
				if(value.indexOf("(") == -1){
					value = value + "(..)";
				}
				p = new FieldRefPattern(new NamePattern("*"), new InvocationPattern(value));
			}
			return p;
				
			
		}
	 
	
	 /**
	  * Every character of token is a separator and empty tokens are dropped, so "a..b" split on
	  * "." gives a and b.
	  */
	 public static String[] split(String exp, String  token)
	    {
	    	StringTokenizer t = new StringTokenizer(exp, token);
	    	
	    	Vector v = new Vector();
	    	while(t.hasMoreElements())
	    	{
	    		String s = t.nextToken().toString();
	    		v.add(s);
	    	}
	    	
	    	String[] r = new String[v.size()];
	    	v.copyInto(r);
	    	return r;
	    }
	 
	 
	 /**
	  * split an expression exp into tokens using token separated multiple tokens
	  *  
	  * @param exp input expression
	  * @param token the separator
	  * @param count total tokens
	  * @return
	  */
	    public static String[] split(String exp, String  token, int  count)
	    {
	    	StringTokenizer t = new StringTokenizer(exp, token);
	    	
	    	Vector v = new Vector();
	    	int length = 0;
	    	// Takes at most count - 1 tokens and adds each token's length plus the separator
	    	// length to length, the offset where the rest begins. For "int a.b" with " " and 2:
	    	// "int" makes length 4, and the rest "a.b" is taken from there.
	    	for(int i = 0; i < count - 1 && t.hasMoreElements(); i++)
	    	{
	    		String s = t.nextToken().toString();
	    		length += s.length() + token.length();
	    		v.add(s);
	    	}
	    	
	    	// The rest of the string becomes the last element only when the offset has not reached
	    	// the end, so a short input gives fewer than count elements.
	    	if(length < exp.length())
	    	{
	    		v.add(exp.substring(length, exp.length()));
	    	}
	    	
	    	String[] r = new String[v.size()];
	    	v.copyInto(r);
	    	return r;
	    }
	    
	    
	    /**
	     * Builds a message that calls method m on its declaring type, with receiver name and scope
	     * taken from that type.
	     */
	    public static SentMessage convert(Method m)
	    {
	    	SentMessage msg = new SentMessage();
	    	msg.setMsgName(m.mName);
	    	msg.setReceiverName(m.getScope().fullName());
	    	msg.setScope(m.getScope());
	    	msg.setReturnType(m.getReturnType());
	    	
	    	Vector v = m.getParameters();
	    	// setArgType is called once per parameter, in parameter order, with the parameter's
	    	// declared type.
	    	for(int i = 0; i <v.size(); i++)
	    	{
	    		Variable param = (Variable)v.get(i);
	    		msg.setArgType(param.getVarType());
	    	}
	    	
	    	return msg;
	    }
	
	/**
	 * A nested unit is any DU whose scope is not a single name space, and a sent message is
	 * classed by its isFieldRef_ flag. A variable maps to FIELD, and other objects raise a
	 * PrismException.
	 */
	public static int getScope(Object o)
	{
		SourceElement e;
	
		if(o instanceof SourceElement){
			e = (SourceElement)o;
			
			
			// These are the scope codes used by getScopeAtLevel. A sent message that is a field
			// reference gets FIELDREF instead of CALLSITE.
			if(e instanceof SingleNameSpace)
				return IConstants.COMPONENT;
			

			
			// A nested unit is tested first, so it gets INNER and a top-level unit DU.
			if(e instanceof DU && (e.getScope() instanceof SingleNameSpace) == false)
				return IConstants.INNER;

			if(e instanceof DU)
				return IConstants.DU;			

			if(e instanceof Method)
				return IConstants.METHOD;
			
			if(e instanceof SentMessage)
			{
				SentMessage m = (SentMessage)e;
				if(m.isFieldRef_)
					return IConstants.FIELDREF;
				else
					return IConstants.CALLSITE;
			}
				
			
			if(e instanceof ControlBlock)
				return IConstants.BRANCH;
			
			if(e instanceof Block)
				return IConstants.BLOCK;
	
			
			if(e instanceof Variable)
				return IConstants.FIELD;
			
			throw new PrismException("Don't know how to handle object " +  o.getClass().toString());
		}else{
			throw new PrismException("Don't know how to get scope for  object type: " + o.getClass().toString());
		}
	
	}
	
	/**
	 * Resolves a message whose receiver is not a locally indexed type, returning a method built
	 * from the message rather than from the class file. A local receiver is handled by searching
	 * its supertypes for ones outside the local index.
	 */
	public static Method getForeignDeclaration(SentMessage m)
	{
		
		OODU odu = (OODU)Prism.getInstance().getCurrentWorld().lookUp(m.getReceiverName());
		if(odu == null || odu instanceof ForeignDU)
		{
			// The class file is loaded by the receiver's name through the BCEL repository; a null
			// class gives null.
			JavaClass javaClass = Repository.lookupClass(m.getReceiverName());
			
			if(javaClass == null)
				return null;
			
			// A constructor is not checked against the class file; a method is built for the
			// receiver class directly.
			if(m.getMsgName().equals(IConstants.EINIT)){
    			return convertForeignMessage(javaClass, m);
    		}
			
			// The candidates are the superclasses followed by the class itself, so a method
			// declared in a superclass is attributed to that superclass before the class itself is
			// checked. Interfaces are not among the candidates.
			JavaClass[] ifs = javaClass.getSuperClasses();
			
			Vector v = new Vector();
			for(int i = 0; i < ifs.length; i++)
				v.add(ifs[i]);
			v.add(javaClass);
			
			boolean found = false;
			Iterator i = v.iterator();
			while(i.hasNext())
			{
				JavaClass c = (JavaClass)i.next();
				if(containsMethod(c, m))
				{
					found = true;
					javaClass = c;
					break;
				}
			}
			
			if(found)
			{
				return convertForeignMessage(javaClass, m);
			}else{
				return null;
			}
			
		}else{
			// A type with no supertypes still searches itself.
			Vector s = Util.getAllSuperTypes(odu);
			
			if(s == null)
			{
				s = new Vector();
				s.add(odu);
			}
			
			
			Iterator i = s.iterator();
	
			// Known local types are skipped. The first remaining supertype whose class file
			// declares the method gives the result.
			while(i.hasNext())
			{
				DU du = (DU)i.next();

				// A supertype found in the local index and not foreign is skipped. For each other
				// supertype a copy of the message is aimed at it, so the given message is not
				// changed, and the first non-null result from the recursive call is returned.
				if(Prism.getInstance().getCurrentWorld().lookUp(du.fullName()) != null && !(du instanceof ForeignDU))
					continue;

				SentMessage msg = m.getCopy();
				msg.setReceiverName(du.fullName());

				Method ret = getForeignDeclaration(msg);
				if(ret != null)
					return ret;
			}
		}
		return null;
	}
	
	
	/**
	 * Wraps a library class and a message into a method on a new unit; a null class gives null.
	 */
	private static Method convertForeignMessage(JavaClass classa, SentMessage m)
	{
		if(classa == null)
			return null;
		
		// The class name is split at its last dot, so java.util.Vector gives package java.util and
		// name Vector.
		String pname = classa.getClassName().substring(0, classa.getClassName().lastIndexOf("."));
		String cname = classa.getClassName().substring(classa.getClassName().lastIndexOf(".") + 1, classa.getClassName().length());
		// The last argument is 2 for an interface and 1 for any other class.
		DU du = new JDU(pname, cname, classa.getFileName(), Prism.getInstance().getCurrentWorld(), classa.isInterface() ? 2 : 1);
		JMethod ret = new JMethod();
		ret.mName = m.getMsgName();
		ret.setScope(du);
		ret.mParent = du;
		// Parameters and return type come from the message, not from the class file, so the method
		// carries the caller's argument types.
		Vector args = new Vector();
		String[] types = m.getVarTypes();
		for(int i = 0; i < types.length; i++)
			args.add(types[i]);
		ret.setParameters(args);
		ret.setReturnType(m.getReturnType());
		return ret;
	}
	
	/**
	 * A class file method matches on name and argument count, then on its argument types in the
	 * string form of their BCEL types checked by InvocationPattern.matchParaType.
	 */
	private static boolean containsMethod(JavaClass cl, SentMessage m)
	{
		
		org.aspectj.apache.bcel.classfile.Method[] ms = cl.getMethods();
		for(int j = 0; j < ms.length; j++)
		{
			if(ms[j].getName().equals(m.getMsgName()) == true && ms[j].getArgumentTypes().length == m.getVarTypes().length)
			{
				String[] args = new String[ms[j].getArgumentTypes().length];
				for(int n = 0; n < args.length; n++)
				{
					args[n] = ms[j].getArgumentTypes()[n].toString();
				}
				
				if(  InvocationPattern.matchParaType(m.getVarTypes(), args))
				{
					
					return true;
				}
			}
			
		}
		return false;
	}
	
	
	
	/**
	 * The first footprint decides the fingerprint kind for the whole set, so the set is expected
	 * to hold one kind of element. An empty set gives null, and a set type other than CALLSITE or
	 * TYPE raises a PrismException.
	 */
	public static PrismFingerprint composeFingerprint(FootprintSet results, PrismMask mask)
	{
		PrismFootprint[] fp = results.getFootprints();
		
		
    	if(fp.length == 0)
    		return null;
    	
    	
    	// A first footprint that does not wrap a source element raises a PrismException before any
    	// pattern is built.
    	Object sample = fp[0].getFootprint();
    	if(sample instanceof SourceElement == false)
    		throw new PrismException("Runtime error: cannot do around queries over non-typed elements. Given " + sample.getClass().toString());
    	
    	//If the return is imperative, we convert it to an invocation fingerprint;
    	if(results.getType() == FootprintSet.CALLSITE)
    	{
    		// A call-site set becomes an invocation fingerprint, marked as a field reference when
    		// the sample element is a variable.
    		InvocationFingerprint ifp = new InvocationFingerprint(convertToPattern(results));
    		ifp.setMask(mask);
    		
    		ifp.fieldref = sample instanceof Variable;
    		
    		return ifp;
    	}
    	
    	if(results.getType() == FootprintSet.TYPE)
    	{
    		//special case: control blocks are explicit data boundaries
    		if(sample instanceof ControlBlock)
    		{
    			CBFingerprint cfp = new CBFingerprint(Util.convertToPattern(results));
    			cfp.setMask(mask);
        		return cfp;
    		}
    		
    		TypeFingerprint tfp = new TypeFingerprint(Util.convertToPattern(results));
    		tfp.isField = (sample instanceof Variable);
    		tfp.setMask(mask);
    		return tfp;
    	}
    	
    	throw new PrismException("Unknown intermediate result type.");
	}


	/**
	 * Delegates the scoped AND merge to ScopeMerge with the same arguments; the level argument
	 * selects the scope.
	 */
	public static FootprintSet andMergeWithScope(FootprintSet left, FootprintSet right, int scope) {
		return ScopeMerge.ajc$interMethod$prism_framework_ScopeMerge$prism_framework_Util$andMergeWithScope(left, right, scope);
	}

	/**
	 * Delegates the scoped XOR merge to ScopeMerge in the same way.
	 */
	public static FootprintSet xorMergeWithScope(FootprintSet left, FootprintSet right, int scope) {
		return ScopeMerge.ajc$interMethod$prism_framework_ScopeMerge$prism_framework_Util$xorMergeWithScope(left, right, scope);
	}

	/**
	 * Forwards to ScopeMerge's generic AND merge for one level, which writes into the results set
	 * passed in.
	 */
	public static void ajc$interMethodDispatch2$prism_framework_ScopeMerge$genericAndScopeMerge(FootprintSet left,
			FootprintSet right, int level, FootprintSet results) {
		ScopeMerge.ajc$interMethod$prism_framework_ScopeMerge$prism_framework_Util$genericAndScopeMerge(left, right, level, results);
	}

	/**
	 * Forwards to ScopeMerge's generic XOR merge for one level, writing into the given results
	 * set.
	 */
	public static void ajc$interMethodDispatch2$prism_framework_ScopeMerge$genericXORScopeMerge(FootprintSet left,
			FootprintSet right, int level, FootprintSet results) {
		ScopeMerge.ajc$interMethod$prism_framework_ScopeMerge$prism_framework_Util$genericXORScopeMerge(left, right, level, results);
	}
}
