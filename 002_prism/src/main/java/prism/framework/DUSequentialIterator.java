package prism.framework;

import prism.framework.index.DU;
import prism.framework.index.INameSpace;

/**
 * This class iterates through DUs sequentially.
 */

public class DUSequentialIterator extends DUIterator {

    private DU[] mDUs;

    private int mCurrentPosition;


    /**
     * constructor
     * 
     * @param space
     *            name space
     * @param dus
     *            dus to iterate through
     */
    public DUSequentialIterator(INameSpace space, DU[] dus) {
        super(space);
        mDUs = dus;
        mCurrentPosition = 0;
    }


    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.DUIterator#hasNext()
     */
    public boolean hasNext() {

        // True while the position has not reached the end. An empty array gives false at once.
        if (mCurrentPosition != mDUs.length)
            return true;
        else
            return false;
    }


    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.DUIterator#next()
     */
    public DU next() {

        // Past the end, next returns null rather than throwing.
        if (mCurrentPosition == mDUs.length) {
            return null;
        }

        return mDUs[mCurrentPosition++];
    }


    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.DUIterator#remove()
     */
    public void remove() {

        // Drops the last element returned by next and steps the position back onto the one after
        // it. An empty array makes the new length negative and throws.
        mCurrentPosition--;
        DU[] newDUs = new DU[mDUs.length - 1];

        for (int i = 0; i < mCurrentPosition; i++) {
            newDUs[i] = mDUs[i];
        }

        for (int i = mCurrentPosition; i < newDUs.length; i++) {
            newDUs[i] = mDUs[i + 1];
        }

        mDUs = newDUs;
    }


    /**
     * Method reset.
     * 
     * @see prism.framework.DUIterator#reset()
     */
    public void reset() {
        mCurrentPosition = 0;
    }


    /**
     * Method size. returns the number of elements in the collection
     * 
     * @return integer size
     */
    public int size() {
        return mDUs.length;
    }


    /**
     * This method returns collection of DUs
     * 
     * @return DU[]
     */
    public DU[] getDUs() {
        // Returns the live array rather than a copy.
        return mDUs;
    }
}
