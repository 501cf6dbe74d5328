/*
 * Lets an object report its scope as an int level.
 */
package prism.framework;

public interface IScope
{
	public int getScope();
}
