package prism.framework.index;

import prism.error.PrismException;
import prism.framework.DUIterator;

/**
 * Chains the per-space iterators in order, skipping spaces the mask excludes.
 */
public class WorldIterator extends DUIterator {
	
	private DUIterator[] iterators;
	
	private INameSpace currentspace_;
	
	private int pos_;
	
	public WorldIterator(INameSpace space, DUIterator[] its) {
		super(space);
		iterators = its;
	}
	
	public boolean hasNext() {		
		
		// A masked-out space moves on to the next one and checks again.
		if (getMask() != null && getMask().isMaskedOut(iterators[pos_].getSpace()) ) {
			pos_++;
			if (pos_ == iterators.length) {
				return false;
			}
			return hasNext();
		}
		
		// An exhausted space moves on to the next one too, so an empty or masked-out space after
		// it is checked before anything is promised.
		if (!iterators[pos_].hasNext()) {
			if ((pos_+1) == iterators.length) {
				return false;
			}
			pos_++;
			currentspace_ = iterators[pos_].getSpace();
			return hasNext();
		}
		
		return true;
	}

	public DU next() {
		if (!hasNext()) {
			throw new PrismException("This is the end of the world");
		}

		// Finishes the current iterator before moving to the next space.
		if (iterators[pos_].hasNext()) {
			return iterators[pos_].next();

		}
		
		pos_++;

		currentspace_ = iterators[pos_].getSpace();
		return iterators[pos_].next();
	}

	public void remove() {
	}

	public int size() {
		return 0;
	}

	/**
	 * Only rewinds the position; the underlying iterators keep their state.
	 */
	public void reset() {
		pos_ = 0;	
	}
}
