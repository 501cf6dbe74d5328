/*
 * Int codes for how parts combine (none, and, or, xor), plus the text of the and/or operators.
 */
package prism.framework;

public interface IRelationship
{
	public static final int UNKOWN = 0;
	public static final int NONE = 1;
	public static final int AND = 2;
	public static final int OR = 3;
	public static final int XOR = 4;
	
	public static final String OPERATOR_OR = "||";
	public static final String OPERATOR_AND = "&&";
}
