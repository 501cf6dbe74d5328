/*
 * Shared constants: the storage file suffix, the wildcard method name, two init names, and int
 * levels for the structural kinds. The levels run from COMPONENT through GROUP. They are passed as
 * scope levels, as METHOD is to Util.getAllScopesofLevel.
 */
package prism.framework;

public interface IConstants
{
	public static final String PRISM_STORAGE_SUFFIX = ".prism";
	public static final String WILDMETHOD = "__wild_method__";
	
	public static final int COMPONENT = 0;
	public static final int PACKAGE = 1;
	public static final int DU = 2;
	public static final int INNER = 4;
	public static final int METHOD = 8;	
	public static final int BLOCK = 10;
	public static final int BRANCH = 14;
	public static final int CALLSITE = 16;
	public static final int FIELD = 32;
	public static final int FIELDREF = 64;
	public static final int LEX = 128;
	public static final int GROUP = 256;
	
	public static final String EINIT = "einit";
	public static final String IINIT = "iinit";
}
