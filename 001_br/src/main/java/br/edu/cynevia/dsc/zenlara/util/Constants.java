package br.edu.cynevia.dsc.zenlara.util;

import br.edu.cynevia.dsc.zenlara.Activator;

/**
 * Every value is fixed when the class first loads, including the plug-in folder read from the
 * activator. The source and target result paths end with a separator, but TEMP_DIR does not. The
 * test file sits in the tests folder beside them.
 */
public class Constants {
	
	/** Path to plug-in folder */
	public static final String PLUGIN_PATH = Activator.getDefault().getPluginFolder();

	//File separator
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
    //Path to store test cases output from source program
	public static final String SOURCE_RESULT_PATH = System.getProperty("java.io.tmpdir") + FILE_SEPARATOR + "zenlaRa" + FILE_SEPARATOR + "tests" + FILE_SEPARATOR + "source" +FILE_SEPARATOR;
	
	//Path to store test cases output from target program
	public static final String TARGET_RESULT_PATH = System.getProperty("java.io.tmpdir") + FILE_SEPARATOR + "zenlaRa" + FILE_SEPARATOR + "tests" + FILE_SEPARATOR + "target" +FILE_SEPARATOR;
	
	//Test result file
	public static final String RESULT_FILE = "TEST-RandoopTest.xml";
	
	//Temp folder.
	public static final String TEMP_DIR =  System.getProperty("java.io.tmpdir") + FILE_SEPARATOR + "zenlaRa";
	
	//Test file
	public static final String TEST_FILE = System.getProperty("java.io.tmpdir") + FILE_SEPARATOR + "zenlaRa" + FILE_SEPARATOR + "tests" + FILE_SEPARATOR + "RandoopTest.java";
	
	//Tool name
	public static final String TOOL_NAME = "Safe Refactor";
}
