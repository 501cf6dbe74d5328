package prism.framework;

import prism.framework.index.SourceElement;

/**
 * An iterator of footprints on source element
 */
public interface IFootprintSourceElementIterator
{
	/**
	 * If the iterator has more elements
	 * 
	 * @return T if the iterator has more elements
	 */
	public boolean hasNext();
	
	/**
	 * Return the next source element
	 * 
	 * @return The next source element
	 */
	public SourceElement next();
}
