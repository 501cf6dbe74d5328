/*
 * Builds the sample worlds the tests share and runs searches on them. index writes one name space
 * per sample folder into a new temporary folder, world loads that folder as a PrismWorld, and run
 * passes a task to PrismEngine and hands back its footprints. elements and texts sort their
 * output, so assertions do not depend on the order of results.
 */
package prism;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import parser.Index;
import prism.framework.PrismEngine;
import prism.framework.PrismFingerprint;
import prism.framework.PrismTask;
import prism.framework.footprint.AbsLocation;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.PrismWorld;
import prism.framework.index.SingleNameSpace;

/**
 * Indexes the sample sources under src/test/resources/samples and loads them as the current world.
 */
public class Samples {

	/**
	 * The result of Index.index is ignored, so a sample with compile errors, such as broken, still
	 * gets a name space file, named after the sample, e.g. basic.prism.
	 */
	public static File index(String... samples) throws IOException {
		File dir = Files.createTempDirectory("prism").toFile();
		for (String sample : samples) {
			Index.index("src/test/resources/samples/" + sample, dir.getPath(), sample, "");
		}
		return dir;
	}

	/**
	 * Each call indexes again into a new temporary folder, so worlds never share files.
	 */
	public static PrismWorld world(String... samples) throws IOException {
		PrismWorld world = new PrismWorld();
		world.init(index(samples).getPath());
		return world;
	}

	/** The first name space of the current world. */
	public static SingleNameSpace space() {
		return Prism.getInstance().getCurrentWorld().getAllSpaces()[0];
	}

	/**
	 * After runTask, the task itself holds the footprints it found.
	 */
	public static FootprintSet run(PrismTask task) {
		PrismEngine.runTask(task);
		return task.getFootprints();
	}

	public static FootprintSet run(PrismFingerprint fingerprint) {
		return run(new PrismTask(fingerprint));
	}

	/** The matched elements, sorted. */
	public static List<String> elements(FootprintSet set) {
		List<String> list = new ArrayList<String>();
		for (Iterator it = set.getIterator(); it.hasNext();) {
			list.add(((PrismFootprint) it.next()).getFootprint().toString());
		}
		Collections.sort(list);
		return list;
	}

	/** The source text of each footprint, sorted. */
	public static List<String> texts(FootprintSet set) {
		List<String> list = new ArrayList<String>();
		for (Iterator it = set.getIterator(); it.hasNext();) {
			list.add(((AbsLocation) it.next()).getText());
		}
		Collections.sort(list);
		return list;
	}
}
