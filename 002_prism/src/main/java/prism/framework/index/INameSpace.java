package prism.framework.index;

import prism.framework.DUIterator;

/**
 * 
 * <p>
 * 
 * This a namespace interface. With the reference of a namespace object,
 * 
 * we can search a specific DU object with its name, the search region being
 * 
 * restricted within the namespace.
 * </p>
 * 
 */

public interface INameSpace {

    /**
     * Get number of DUs in this space
     */

    public int getSize();

    /**
     * 
     * Add a new DU
     * 
     * @param name name of the DU
     * @param cu the DU
     * 
     */

    public void addDU(String name, Object cu);

    /**
     * 
     * Look up a DU object with its name.
     * 
     * @param name name of the DU
     * 
     * @return the found DU instance
     */

    public DU lookUp(String name);

    /**
     * Look up the DU that declares a method
     * 
     * @param method
     */

    public DU declaredIn(Method method);

    /**
     * Get the real method declaration object in DU with the signature
     * 
     * in another method.
     * 
     * @param callee action signature in caller
     * 
     * @return the original method declaration object in the DU
     */

    public Method getDeclaration(Method callee);

    /**
     * Return an iterator, forward.
     */

    public DUIterator getIterator();

    /**
     * Save this name space to its physical location.
     */

    public void persist();

    /**
     * clear up everything in this name space
     */
    public void clear();

    /**
     * 
     * Get the logical name of this name space.
     */
    public String getName();

    /**
     * 
     * Set a new logical name for this name space.
     * 
     */
    public void setName(String name);

    /**
     * Retrieve the foreign type name with the foreign key.
     * 
     */
    public String lookUpForeign(int key);

    /**
     * 
     * Get the physical location of this name space.
     * 
     * @return absolute file path
     */
    public String getPhysicalLocation();

    /**
     * 
     * Set the physical location of this name space.
     * 
     * @param path the absolute path to the name space
     */
    public void setPhysicalLocation(String path);
}
