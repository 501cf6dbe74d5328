package prism.framework;

import java.io.Serializable;

import prism.framework.index.SingleNameSpace;

/**
 * This class builds DUs from the source code.
 */
public abstract class DUBuilder implements Serializable {

    /**
     * The builder is Serializable, so this field and any subclass state are written with it. The
     * name stays null until setName is called.
     */
    private String mName;

    protected boolean isBuilt = false;


    public abstract void buildDUs(String[] paths);


    public abstract void buildDUs();


    public abstract void buildDUs(String path);


    /**
     * The method returns iterator that user can go through
     * 
     * @return DUIterator
     */
    public abstract DUIterator getIterator();


    /**
     * This method returns the name space containing all the classes
     * 
     * @return NameSpace
     */
    public abstract SingleNameSpace getClasses();


    /**
     * This method returns associated name
     * 
     * @return String
     */
    public String getName() {
        return mName;
    }


    /**
     * This method sets associated name
     * 
     * @param name
     */
    public void setName(String name) {
        mName = name;
    }
}
