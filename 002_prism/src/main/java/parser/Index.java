package parser;

import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

import org.aspectj.ajdt.internal.compiler.CompilerAdapter;
import org.aspectj.ajdt.internal.compiler.DefaultCompilerAdapter;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.aspectj.org.eclipse.jdt.internal.compiler.batch.Main;

import prism.framework.IConstants;

/**
 * Indexes Java sources: compiles them with the Eclipse compiler, walks each resolved compilation
 * unit with one Driver, and saves the name space as <dir>/<name>.prism.
 * <p>
 * Usage: Index &lt;source folder&gt; &lt;output folder&gt; &lt;name&gt; [classpath]
 */
public class Index {

	public static void main(String[] args) {
		if (args.length < 3) {
			System.err.println("Usage: Index <source folder> <output folder> <name> [classpath]");
			System.exit(2);
		}
		if (!index(args[0], args[1], args[2], args.length > 3 ? args[3] : "")) {
			System.exit(1);
		}
		System.out.println("Wrote " + new File(args[1], args[2] + IConstants.PRISM_STORAGE_SUFFIX));
	}

	/**
	 * @return false when the sources have compile errors; the name space is saved all the same
	 */
	public static boolean index(String sources, String dir, String name, String classpath) {
		final Driver driver = new Driver(sources, name);
		CompilerAdapter.setCompilerAdapterFactory(compiler -> new DefaultCompilerAdapter(compiler) {
			public void afterProcessing(CompilationUnitDeclaration unit, int i) {
				unit.traverse(driver, unit.scope);
			}
		});
		Vector argv = new Vector();
		argv.add("-1.4");
		argv.add("-nowarn");
		argv.add("-proceedOnError");
		argv.add("-d");
		argv.add("none");
		argv.add("-cp");
		argv.add(classpath.length() == 0 ? sources : classpath + File.pathSeparator + sources);
		collect(new File(sources), argv);
		boolean ok = Main.compile((String[]) argv.toArray(new String[0]), new PrintWriter(System.out),
				new PrintWriter(System.err), null);
		new File(dir).mkdirs();
		Driver.namespace_.setPhysicalLocation(dir);
		Driver.namespace_.persist();
		return ok;
	}

	private static void collect(File f, Vector files) {
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			for (int i = 0; i < fs.length; i++) {
				collect(fs[i], files);
			}
		} else if (f.getName().endsWith(".java")) {
			files.add(f.getPath());
		}
	}
}
