package prism;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import parser.Index;
import prism.framework.index.PrismWorld;

/**
 * Indexes the sample sources under src/test/resources/samples and loads them as the current world.
 */
public class Samples {

	public static File index(String... samples) throws IOException {
		File dir = Files.createTempDirectory("prism").toFile();
		for (String sample : samples) {
			Index.index("src/test/resources/samples/" + sample, dir.getPath(), sample, "");
		}
		return dir;
	}

	public static PrismWorld world(String... samples) throws IOException {
		PrismWorld world = new PrismWorld();
		world.init(index(samples).getPath());
		return world;
	}
}
