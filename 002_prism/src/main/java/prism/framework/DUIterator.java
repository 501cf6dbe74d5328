package prism.framework;

import prism.framework.index.DU;
import prism.framework.index.INameSpace;

/**
 * This class iterates through DUs.
 */
public abstract class DUIterator {

    private INameSpace mSpace;

    /**
     * The mask is only stored here. It is null until setMask is called, and this class never
     * applies it.
     */
    private PrismMask mMask;


    /**
     * constructor
     * 
     * @param space
     *            name space
     */
    public DUIterator(INameSpace space) {
        // The space is fixed at construction and returned unchanged by getSpace.
        mSpace = space;
    }


    /**
     * Method hasNext. if iterator has another element
     * 
     * @return boolean true if yes otherwise no more elements
     */
    public abstract boolean hasNext();


    /**
     * Method next. returns next object
     * 
     * @return DU returns next object
     */
    public abstract DU next();


    /**
     * Method remove. removes current object
     */
    public abstract void remove();


    /**
     * Method size. returns size of underlying collection
     * 
     * @return integer size of the collection
     */
    public abstract int size();


    /**
     * The method sets a mask.
     * 
     * @param mask
     */
    public void setMask(PrismMask mask) {
        mMask = mask;
    }


    /**
     * This method returns associated mask
     * 
     * @return PrismMask
     */
    public PrismMask getMask() {
        return mMask;
    }


    /**
     * The method can be used to reset the iterator, i.e. to start
     * the iteration from scratch.
     */
    public abstract void reset();


    /**
     * This method returns the space this iterator belongs to
     * 
     * @return NameSpace
     */
    public INameSpace getSpace() {
        return mSpace;
    }
}
