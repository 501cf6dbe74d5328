package prism.framework.index;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import prism.Prism;
import prism.framework.DUIterator;

/**
 * 
 * <p>
 * 
 * PrismWorld stands for everything a prism universe could see. It can be a
 * 
 * file, a small project, or a working set. The world can be expanded at any time
 * 
 * to include more name spaces with storeSpace() method.
 * </p>
 * 
 */

public class PrismWorld extends SourceElement implements INameSpace {

    private SingleNameSpace mCurrentSpace = null;

    /**
     * 
     * Map from NameSpace's name to NameSpace object.
     */

    private Hashtable mWorld = new Hashtable();

    /**
     * 
     * Name of this world.
     */

    private String mName;

    /**
     * 
     * This is the storage location.
     */
    private String location_;

    /**
     * 
     * A reference pool.
     */

    private static Hashtable references = new Hashtable();

    public PrismWorld(final String name) {
        mName = name;
    }

    /**
     * 
     * Retrieve the canonical referece of a string.
     */

    public static String getRef(final String name) {
        // The pool is static and shared by all worlds. The first instance stored for a text is
        // returned from then on, and entries are never removed.
        if (name == null) {
            return null;
        }

        if (references.get(name) == null) {
            references.put(name, name);
        }
        return (String) references.get(name);
    }

    public PrismWorld() {
        mName = "theDefaultWorld";
    }

    public String getName() {
        return mName;
    }

    /**
     * 
     * Put a new name space object to this World.
     */

    public void storeSpace(final SingleNameSpace space) {
        mWorld.put(space.getName(), space);
    }

    public SingleNameSpace getSpace(final String name) {
        return (SingleNameSpace) mWorld.get(name);
    }

    public void setCurrentSpace(final SingleNameSpace space) {
        mCurrentSpace = space;
    }

    /**
     * 
     * Return the current space in use. If none is set, null will be returned.
     */

    public SingleNameSpace getCurrentSpace() {
        return mCurrentSpace;
    }

    /**
     * 
     * Return all name spaces in the world.
     */

    public SingleNameSpace[] getAllSpaces() {
        final SingleNameSpace[] ret = new SingleNameSpace[mWorld.size()];
        mWorld.values().toArray(ret);
        return ret;
    }

    /**
     * Look up a DU object within the world.
     */

    public DU lookUp(final String classtype) {
        // This searches the spaces of Prism's current world, not this object's own map. A DU that
        // is not foreign wins; only when every hit is foreign is the first one returned. Space
        // order follows the Hashtable and is not fixed.
        Object o = null;
        final Vector v = new Vector();
        final SingleNameSpace[] spaces = Prism.getInstance().getCurrentWorld().getAllSpaces();
        for (int i = 0; i < spaces.length; i++) {
            o = spaces[i].lookUp(classtype);
            if (o != null) {
                v.add(o);
            }
        }
        if (v.size() == 0) {
            return null;
        }
        for (int i = 0; i < v.size(); i++) {
            if (!(v.get(i) instanceof ForeignDU)) {
                return (DU) v.get(i);
            }
        }
        return (DU) v.get(0);
    }

    /**
     * Read in prism index data from files in a directory.
     * <p>
     * Load all name spaces that could be read into memory.
     * </p>
     * 
     */

    public void init(final String path) {
        // A bad path throws inside this try, and the outer catch passes it on as a PrismException
        // without loading anything.
        try {
            final File location = new File(path);
            if (!location.isDirectory()) {
                throw new RuntimeException("Invalid Prism world location. It has to be a directory");
            } else {
                location_ = path;
                final File[] fs = location.listFiles();
                if (fs.length == 0) {
                    return;
                }

                final SingleNameSpace[] spaces = new SingleNameSpace[fs.length];
                for (int i = 0; i < spaces.length; i++) {
                    // Each file is loaded on its own; a failure is logged and skipped, leaving its
                    // array slot null. Spaces are keyed by their own name, so a later space with
                    // the same name replaces the earlier one.
                    try {
                        spaces[i] = SingleNameSpace.initialize(fs[i].getAbsolutePath());
                        System.out.println("got " + spaces[i].getName());
                        mWorld.put(spaces[i].getName(), spaces[i]);
                    } catch (final Exception e) {
                        System.out.println("Failed to load name space " + fs[i].getName());
                    }
                }
                // Reached only when the directory has at least one entry.
                Prism.getInstance().setCurrentWorld(this);
            }
        } catch (final Exception e) {
            throw new prism.error.PrismException(e.getMessage());
        }

    }

    /**
     * 
     * Get size of the world.
     * 
     * @return number of DUs in all name spaces of the world.
     */

    public int getSize() {
        final INameSpace[] spaces = getAllSpaces();
        int count = 0;
        for (int i = 0; i < spaces.length; i++) {
            count += spaces[i].getSize();
        }
        return count;
    }

    /**
     * 
     * Adds the DU to the current space, if there is one.
     */

    public void addDU(final String name, final Object cu) {
        // With no current space the DU is dropped silently.
        if (mCurrentSpace != null) {
            mCurrentSpace.addDU(name, cu);
        }
    }

    /**
     * 
     * Return an iterator list with all the iterators from each name space in the
     * world.
     */

    public DUIterator getIterator() {

        final INameSpace[] spaces = getAllSpaces();

        final DUIterator[] iterators = new DUIterator[spaces.length];

        for (int i = 0; i < spaces.length; i++) {
            iterators[i] = spaces[i].getIterator();
        }

        return new WorldIterator(this, iterators);

    }

    public void persist() {

        // A failed directory check is printed and passed on, and nothing is saved.
        try {
            final File f = new File(location_);

            if (!f.isDirectory()) {
                throw new prism.error.PrismException("The location for saving the Prism world must be a directory name");
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new prism.error.PrismException(e.getMessage());
        }

        final INameSpace[] spaces = getAllSpaces();
        for (int i = 0; i < spaces.length; i++) {
            spaces[i].setPhysicalLocation(location_);
            spaces[i].persist();
        }
    }

    /**
     * 
     * Clear method in the world will dispose all the spaces in this world!
     */

    public void clear() {
        // Each space is emptied but stays registered in this world.
        final INameSpace[] spaces = getAllSpaces();
        for (int i = 0; i < spaces.length; i++) {
            spaces[i].clear();
        }
    }

    public void setName(final String name) {
        mName = name;
    }

    public String lookUpForeign(final int key) {
        throw new prism.error.PrismException("Foreign types must be looked up within name spaces not worlds");
    }

    /**
     * Returns the answer of the first space, in Hashtable order, that gives one; getDeclaration
     * works the same way.
     */
    public DU declaredIn(final Method method) {
        Object o = null;
        final SingleNameSpace[] spaces = Prism.getInstance().getCurrentWorld().getAllSpaces();
        for (int i = 0; i < spaces.length; i++) {
            o = spaces[i].declaredIn(method);
            if (o != null) {
                break;
            }
        }
        return o == null ? null : (DU) o;
    }

    public Method getDeclaration(final Method method) {
        Object o = null;
        final SingleNameSpace[] spaces = Prism.getInstance().getCurrentWorld().getAllSpaces();
        for (int i = 0; i < spaces.length; i++) {
            o = spaces[i].getDeclaration(method);
            if (o != null) {
                break;
            }
        }
        return o == null ? null : (Method) o;
    }

    public String getPhysicalLocation() {
        return location_;
    }

    public void setPhysicalLocation(final String path) {
        location_ = path;
    }

    public String fullName() {
        return "PrismWorld";
    }

    public boolean isSameAs(final SourceElement element) {
        if (element == this) {
            return true;
        }
        return false;
    }

}
