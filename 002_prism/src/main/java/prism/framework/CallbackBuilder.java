package prism.framework;

import java.util.Vector;

/**
 * A builder fed from outside. The buildDUs methods do nothing, and DUs arrive one at a time
 * through buildDU.
 */
public abstract class CallbackBuilder extends DUBuilder {

	private static CallbackBuilder mInstance = null;
	
    public Vector mDUs = new Vector();

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.DUBuilder#buildDUs(java.lang.String[])
     */
    public void buildDUs(String[] paths) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.DUBuilder#buildDUs()
     */
    public void buildDUs() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.DUBuilder#buildDUs(java.lang.String)
     */
    public void buildDUs(String path) {
    }

    /**
     * This method should be called to register a new DU.
     * @param du
     */
    public void buildDU(Object du) {
        // DUs are kept in call order, with no check for duplicates or null.
        mDUs.add(du);
    }

    public abstract DUIterator getIterator();

}
