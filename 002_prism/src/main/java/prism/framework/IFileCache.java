package prism.framework;

/**
 * This interface provides access to source code during framework runtime.
 * The implementations of this interface should focus on using some advanced data structure such
 * as balanced-tree se other caching mechanism to provide fast access to the content of source files.
 */
public interface IFileCache
{	
	//unix
	public static final int UNIX = 1;
	
	//dos
	public static final int DOS = 2;
	
	//unknown
	public static final int UNKNOWN = 0;
	
  /**
   * Loads the content of a file and stores it somewhere for fast access.
   * 
   * @param path
   */
	public void loadFile(String path);
	
	/**
	 * Returns a complete source code statement starting from the given offset
	 * and the given length.
	 * 
	 * @param start
	 * @param length
	 */
	public String getStatement(int start, int length);
	
	/**
	 * Returns the phrases starting from the given offset.
	 * 
	 * @param start
	 * @param length
	 */
	public String[] getPhrase(int start, int length);
	
	/**
	 * Returns the line number of the start position.
	 * 
	 * @param start
	 * @param length
	 */
	public int getLineNumber(int start, int length);
	
	/**
	 * release the resource
	 */
	public void release();
}
