/*
 * Indexes one namespace as a flat Hashtable from full type names to their DUs, gathering extends
 * relations as names while source is indexed. persist runs postprocess once, which links each OODU
 * to its parent DUs and adds a ForeignDU placeholder with a fresh integer id for every parent or
 * referenced type not found here, then clears the name-based tables and writes the whole object
 * into a zip file; initialize reads such a file back. Foreign ids map to names in foreigntypes_,
 * which is serialized for lookUpForeign. getDeclaration climbs the parent links to find the type
 * that declares a method.
 */
package prism.framework.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.DUIterator;
import prism.framework.IConstants;
import prism.framework.SingleNamespaceIterator;
import prism.framework.footprint.AbsLocation;
import prism.framework.footprint.Location;

public class SingleNameSpace extends SourceElement implements Serializable, INameSpace {

	/**
	 * Flat map from name to entry; lookUp casts values to DU, while addTypeLocation stores a
	 * Vector of locations under a type name.
	 */
	public Hashtable mSpace;
	private String mDelimiter;
	private Hashtable keys;
	private String mName;

	private boolean postprocessed_;
	/**
	 * Type name to Vector of parent names, filled by setExtends and read by postprocess; being
	 * transient, it is null in a loaded space.
	 */
	private transient Hashtable parents_;
	/**
	 * Parent name to the foreign id makeForeignDU gave it, so repeated calls for one name reuse
	 * the id; transient like parents_.
	 */
	private transient Hashtable foreign_;
	/**
	 * Foreign id to type name; serialized, so ids stay resolvable through lookUpForeign after
	 * loading.
	 */
	private Hashtable foreigntypes_;
	private int foreign_du_counter;

	private int counter;	
	private String location_;			//physical location of this name space 
	public SingleNameSpace() {
		mSpace = new Hashtable();
		mDelimiter = ".";
		keys = new Hashtable();
		mName = "_default";

		counter = 0;
		postprocessed_ = false;
		parents_ = new Hashtable();
		foreign_ = new Hashtable();
		foreigntypes_ = new Hashtable();
		foreign_du_counter = 0;
		counter = 0;
		
		// The space's own footprint is an AbsLocation pointing back at this space with both
		// numbers zero.
		AbsLocation l = new AbsLocation(null, this, 0, 0);
		setLocation(l);
	}

	/**
	 * Each call appends, so declaring the same parent twice records it twice and links it twice in
	 * updateParents.
	 */
	public void setExtends(String typename, String parent) {
		Object o = parents_.get(typename);
		Vector v = null;
		if (o == null) {
			v = new Vector();
		} else {
			v = (Vector)parents_.get(typename);
		}
		v.add(parent);
		parents_.put(typename, v);
	}

	public void setDelimiter(String s) {
		mDelimiter = s;
	}

   public int getSize() {
   	  return mSpace.size();
   }

	private void postprocess() {
		// Runs once per object; persist sets the flag before writing and the flag is serialized,
		// so a loaded space skips this step.
		if (postprocessed_) {
			return;
		}
		
		DUIterator it = getIterator();
		while (it.hasNext()) {
			DU du = it.next();
			if (du instanceof OODU) {
				updateParents((OODU)du);
				updateCalls(du);
			}
		}	
		
		// The name-based tables are only needed for linking, so they are emptied before the object
		// is written.
		foreign_.clear();
		parents_.clear();
		postprocessed_ = true;
	}

	private void updateFieldRefs(OODU du) {
	}

	private void updateCalls(DU odu) {
			
		Method [] ms = odu.getMethods();
		HashSet types = new HashSet();
		// The casts here require each OODU passed in to be a JDU whose methods are JMethods.
		Vector v = ((JDU)odu).getClassVars();
		Iterator it = v.iterator();
		while (it.hasNext()) {
			Variable var = (Variable)it.next();
			types.add(var.varType);
		}
		// Both sent messages and field references contribute their receiver, return and argument
		// types.
		for (int i = 0; i < ms.length ;++i) {
			SentMessage [] msgs = ms[i].getSentMessages();
			populate(types, msgs);
			populate(types, ((JMethod)ms[i]).getFieldRefs());
		}

		// every referenced type not in this space becomes a foreign DU
		Object [] ts = types.toArray(new Object[types.size()]);
		for (int k = 0; k < ts.length ;++k) {
			// Only names missing from mSpace get a new id; existing entries, including earlier
			// placeholders, are left as they are.
			DU du = lookUp(ts[k].toString());
			if (du == null) {
				foreign_du_counter++;
				foreigntypes_.put(new Integer(foreign_du_counter), ts[k].toString());
				du = new ForeignDU(foreign_du_counter, this);
				du.setScope(this);
				addDU(ts[k].toString(), du);
			} 
		}
	}

	private void populate(HashSet types, SentMessage [] msgs) {
		if (msgs == null) {
			return;
		}
	
		for (int j = 0; j < msgs.length ;++j) {
			// Example: a call with receiver A, return int and arguments int and String adds A, int
			// and String; the set drops repeats.
			types.add(msgs[j].getReceiverName());
			types.add(msgs[j].getReturnType());
			String [] s = msgs[j].getVarTypes();
			for (int k = 0; k < s.length ;++k) {
				types.add(s[k]);
			}
		}
	}
	
	private void updateParents(OODU odu) {
		OODU parent = null;
		Vector parents = (Vector)parents_.get(odu.fullName());
		if (parents == null ) {
			return;
		}
		
		for (int i = 0 ; i < parents.size(); ++i) {
			String parentname = (String)parents.get(i);
			Object o = lookUp(parentname);

			// A parent not indexed here is replaced by a ForeignDU placeholder, and the link is
			// made both ways.
			if (o == null) {
				parent = makeForeignDU(parentname);
			} else {
				parent = (OODU)o;
			}
			odu.addParent(parent);
			parent.addChild(odu);
		}
	}

	public OODU addForeignDU(String name) {
		// Scans the names already in foreigntypes_; a name registered there by any path throws
		// instead of getting a second id.
		if (!foreigntypes_.values().contains(name)) { 
			foreign_du_counter++;	
			foreigntypes_.put(new Integer(foreign_du_counter), name);
			int index = foreign_du_counter;
			OODU du = new ForeignDU(index, this);
			du.setScope(this);
			addDU(name, du);
			return du;
		} else {
			throw new PrismException("Adding a foreign type that already exists.");
		}
	}

	public OODU makeForeignDU(String parentname) {
		int index = 0;
		
		// The id is reused for a known name, but a new ForeignDU object is built each time and
		// replaces the entry in mSpace.
		if (foreign_.get(parentname) == null) {
			foreign_du_counter++;	
			foreign_.put(parentname, new Integer(foreign_du_counter));
			foreigntypes_.put(new Integer(foreign_du_counter), parentname);
			index = foreign_du_counter;
		} else {
			index = ((Integer)foreign_.get(parentname)).intValue();	
		}
		
		OODU parent =  new ForeignDU(index, this);
		parent.setScope(this);
		addDU(parentname, parent);
		
		return parent;
	}

	public String[] getRoots() {
		Object [] keys = mSpace.keySet().toArray();
		String[] vals = new String[keys.length];
		for (int i =0; i < keys.length ;++i) {
			// Keys must be Strings for this cast to succeed.
			vals[i] = (String)keys[i];
		}
		
		return vals;
	}

	/**
	 * Joins the first count tokens of name with the delimiter, as in "a.b.c" with 2 giving "a.b";
	 * a count above the token count throws NoSuchElementException.
	 */
	String restore(String name, int count) {
		StringTokenizer st = new StringTokenizer(name, mDelimiter);

		String restoredname = "";
		for (int i = 0; i < count; ++i) {
			restoredname += (i == 0 ? "" : mDelimiter) + st.nextToken();
		}
		return restoredname;
   }

	public void addDU(String name, Object cu) {
		// Either way the new entry replaces any previous one under name; Hashtable throws on a
		// null name or entry.
		if (mSpace.get(name) != null) {
			mSpace.remove(name);
		}
		mSpace.put(name, cu);
	}

	public Hashtable getFlattened() {
		return mSpace;

	}

	public DU lookUp(String name) {
		return (DU)mSpace.get(name) ;
	}

	public Object lookUpKeys(String name) {
		// One token reads mSpace directly. With more, each token selects a nested Hashtable and
		// the last token is read once more from the final table, so "a.b" reads
		// mSpace["a"]["b"]["b"]; a missing level gives null.
		Hashtable space = mSpace;
		StringTokenizer st = new StringTokenizer(name, mDelimiter);
		int count = st.countTokens();
		if (count == 1 && name != null) {
			return space.get(name);
		}  
		String partial = null;
		for (int i =0;i < count; ++i) {
			partial = st.nextToken();
			space = (Hashtable)space.get(partial);
			if (space == null)
				return null;
		}

		return space.get(partial);	
   	}

	public void addTypeLocation(String type, Location l) {
		Object o  = mSpace.get(type);
		// An existing entry under type must be the Vector of locations made below.
		if ( o != null ) {
			((Vector)o).addElement(l);
		} else {
			Vector locations = new Vector();
			locations.addElement(l);
			addDU(type, locations);
		}
	
	}

	public String toString() {
		return mName;
	}

	public DUIterator getIterator()  {
		return new SingleNamespaceIterator(this);
	}

	/**
	 * Writes the whole object as a single zip entry under location_; any failure is printed and
	 * rethrown as a PrismException, and the file is closed either way.
	 */
	public void persist() {
		ZipOutputStream zipout = null;
		try {
			// Linking runs first so the written graph holds the parent links and foreign
			// placeholders.
			postprocess();
			
			String name = mName;
			if (!mName.endsWith(IConstants.PRISM_STORAGE_SUFFIX)) {
				name += IConstants.PRISM_STORAGE_SUFFIX;
			}

			// The file and its entry both take the suffixed name, and the file goes in the
			// directory set by setPhysicalLocation.
			zipout = new ZipOutputStream(new FileOutputStream(location_ + File.separator + name));
			ZipEntry entry = new ZipEntry(name);
			zipout.putNextEntry(entry);
			
			ObjectOutputStream output = new ObjectOutputStream(zipout);
			output.writeObject(this);
			zipout.closeEntry();
			// Closing the object stream also closes zipout; the finally block closes it again,
			// ignoring any IOException.
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrismException(e.getMessage());
		} finally {
			try {
				if (zipout != null) zipout.close();
			} catch (IOException e) {
			}
		}
	}

	public static SingleNameSpace initialize(String filename) {
		try {
			if (!filename.endsWith(IConstants.PRISM_STORAGE_SUFFIX)) {
				filename += IConstants.PRISM_STORAGE_SUFFIX;
			}
			try (ZipInputStream zipin = new ZipInputStream(new FileInputStream(filename))) {
			// Only the first entry is read; transient fields come back null because this class's
			// constructor does not run during deserialization.
			zipin.getNextEntry();
			ObjectInputStream input = new ObjectInputStream(zipin);
			System.out.println("Loading " + filename);

			return (SingleNameSpace)input.readObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PrismException(e.getMessage());
		}
	}
	
	public void clear() {
		mSpace.clear();
	}
   
	public String getName() {
		return mName;
	}
	
   public void setName(String s) {
		mName = s;
   }

	/**
	 * Timing harness: adds every line of a list file as both key and entry, then looks each one
	 * up, printing elapsed milliseconds for both passes and "error" for any miss.
	 */
	public static void main(String[] args) {
		SingleNameSpace space = new SingleNameSpace();
		try {
		BufferedReader br = new BufferedReader(new FileReader("c:/temp/class.lst"));
		String s;
		long t = System.currentTimeMillis();
		while ((s = br.readLine()) != null) {
			space.addDU(s, s);
		}
		System.out.println(System.currentTimeMillis() - t);
		br.close();
		br = new BufferedReader(new FileReader("c:/temp/class.lst"));
		t = System.currentTimeMillis();
		while ((s = br.readLine()) != null) {
			if (space.lookUp(s)== null) {
				System.out.println("error");
			}
		}
		br.close();
		System.out.println(System.currentTimeMillis() - t);
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	public INameSpace shallowClone() {
		// Returns the same object rather than a copy.
		return this;
	}

	public String lookUpForeign(int key) {
		return (String)foreigntypes_.get(new Integer(key));
	}
	public DU declaredIn(Method m) {
		// Null when the method has no scope or no declaration is found.
		m = getDeclaration(m);
		if (m == null) {
			return null;
		}
		return m.getParent();
	}

	/**
	 * Constructors ("einit", "iinit") are matched by name and parameter count in the method's
	 * parent, and a miss throws. Any other method is searched level by level up the parents: a
	 * match in a type whose type string is "I" is returned at once, otherwise the match found
	 * highest up, or m itself when no type declares it, or null on error.
	 */
	public Method getDeclaration(Method m) {
		Method methodcandidate = null;
		DU parentcandidate = null;
		
		DU parent = null;
		DU du = (DU)m.getScope();
		
		// A method with no scope DU cannot be placed in a hierarchy.
		if (du == null) {
			return null;
		}
		
		DU [] dus = new DU[1];
		dus[0] = du;	


		if ( (m.mName.equals(IConstants.EINIT)) || (m.mName.equals(IConstants.IINIT)) ) {
			// Constructors are taken from m's parent only, never from supertypes.
			Method [] ms = m.mParent.getMethods();
			for (int i =0;i<ms.length  ;++i) {
				if ( (ms[i].mName.equals(m.mName)) && (ms[i].getParaNum() == m.getParaNum()) ) {
					return ms[i];
				} 
			}
			throw new PrismException("Definition not found for " + m.fullName() + ". Index might be corrupted."); 
		}
 
		parent = dus[0];
		
		// walk up the type hierarchy level by level
		while (true) {
        try {
			DU previous = parent;
			for (int i = 0; i < dus.length ;++i) {
				
				if (dus[i] instanceof ForeignDU) {
					// A placeholder is swapped for the real DU if the current world has one.
					dus[i] = Prism.getInstance().getCurrentWorld().lookUp(dus[i].fullName());	
				}

				if (dus[i] instanceof ForeignDU) {
					parent = dus[i];	
					continue;
				}
			
				// keep following types of the same kind as the starting type
				try {
					if  ( (((JDU)dus[i]).getTypeString()).equals(((JDU)du).getTypeString()) ) {
						parent = dus[i];
					}
				} catch (Exception e) {
					// A failed type-string check is printed and the methods of that type are still
					// scanned.
					e.printStackTrace();
				}
				
				Method [] ms = dus[i].getMethods();
				
				for (int j = 0; j < ms.length; ++j) {
					methodcandidate = ms[j];
					
					if (methodcandidate.mName.equals(IConstants.EINIT) || methodcandidate.mName.equals(IConstants.IINIT)) {	
						continue;
					}

					// Example: with C extends B extends A, none of type "I", where m is in C, B
					// overrides it and A declares it, each level matches, parentcandidate ends at
					// A, and A.findCurrentMethod(m) is returned.
					if (methodcandidate.match(m)) {	
						if (((JDU)dus[i]).getTypeString().equals("I")) {
							return methodcandidate;
						}
						parent = dus[i];
						parentcandidate = parent;
					}
				}

			}	
			// The next level is the parents of the single DU held in parent, so only one branch is
			// followed per level. When no type of this level was taken, the first one is, so the
			// walk always climbs.
			if (parent == previous) {
				parent = dus[0];
			}
			dus = ((OODU)parent).getParents();
			if (dus == null || dus.length == 0) {
				break;
			}
        } catch (Exception e) {
            // Any failure during the walk gives null rather than a partial answer.
            e.printStackTrace();
            return null;
        }
		}
		
		return parentcandidate == null ? m : parentcandidate.findCurrentMethod(m);
	}

	public String getPhysicalLocation() {
		return location_;
	}

	public void setPhysicalLocation(String path) {
		location_ = path;
	}

	public String fullName() {
		
		// Strips the storage suffix from mName itself, so "core" plus the suffix becomes "core"
		// for later calls too; a name that starts with the suffix is kept whole.
		if ( mName.indexOf(IConstants.PRISM_STORAGE_SUFFIX) > 0 ) {
			mName = mName.substring(0, mName.indexOf(IConstants.PRISM_STORAGE_SUFFIX));
		}
		
		return mName;
	}

	public boolean isSameAs(SourceElement element) {
		if (element instanceof SingleNameSpace) {
			return element.fullName().equals(fullName());
		}
		return false;
	}
}
