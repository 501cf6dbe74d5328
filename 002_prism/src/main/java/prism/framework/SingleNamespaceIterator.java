package prism.framework;

import prism.error.PrismException;
import prism.framework.index.DU;
import prism.framework.index.SingleNameSpace;

/*
 * Iterator for a single name space
 */

public class SingleNamespaceIterator extends DUIterator {
private DU[] dus;
private int currentPosition=0;

public SingleNamespaceIterator(SingleNameSpace space) {
	super(space);
	space.getFlattened().elements();
	// DUs are copied into an array once, at construction. Their order follows the flattened
	// space's values().
	dus = new DU[space.getFlattened().values().size()];
	Object[] arr = space.getFlattened().values().toArray();
	for(int i = 0; i < arr.length; i++) {
		dus[i] = (DU) arr[i];
	}
}

/**
 * Moves past masked-out DUs as a side effect.
 */
public boolean hasNext() {
	while(currentPosition < dus.length) {
		// skip the elements that are masked out
		if(getMask() == null || !getMask().isMaskedOut(dus[currentPosition]))
			return true;
		else {
			currentPosition++;
		}
	}
	return false;
}

public DU next() {
	if(hasNext())
		return dus[currentPosition++];
	throw new PrismException("End of space "+getSpace().getName());
}

public void remove() {
	// do nothing
}

/**
 * Starts again from the first DU. Masking is applied afresh as hasNext() walks the array.
 */
public void reset() {
	currentPosition=0;
}

/**
 * Counts masked-out DUs too, so size() can exceed the number of elements next() returns.
 */
public int size() {
	return dus.length;
}
}
