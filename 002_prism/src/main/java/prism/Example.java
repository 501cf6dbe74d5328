package prism;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import parser.Index;
import prism.callex.InvocationFingerprint;
import prism.framework.PrismEngine;
import prism.framework.PrismTask;
import prism.framework.footprint.AbsLocation;
import prism.framework.footprint.LightFootprint;
import prism.framework.index.PrismWorld;

/**
 * Example: indexes a source folder, loads the world and prints the call sites that match an
 * invocation pattern, each with its file, line and statement.
 * <p>
 * Usage: Example &lt;source folder&gt; &lt;invocation pattern&gt;
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File dir = Files.createTempDirectory("prism").toFile();
		Index.index(args[0], dir.getPath(), "example", "");
		new PrismWorld().init(dir.getPath());

		PrismTask task = new PrismTask(new InvocationFingerprint(args[1]));
		PrismEngine.runTask(task);

		Iterator it = task.getFootprints().getIterator();
		while (it.hasNext()) {
			AbsLocation location = (AbsLocation) it.next();
			LightFootprint line = new LightFootprint(location);
			System.out.println(line.getFilename() + ":" + line.getLineNumber() + ": " + location.getText());
		}
	}
}
