/*
 * Exercises what is done with search results once a search has run: converters that map a result
 * to related elements, named functions run as FuncTask, the grouping and merging of FootprintSets,
 * ranking in ResultSet, and reading lines and text back with FileCache and LightFootprint. The
 * basic sample is loaded once, and every search through Samples.run uses Prism's current world.
 * Some checks use the type and method lookups of IndexTest.
 */
package prism;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static prism.Samples.elements;
import static prism.Samples.run;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import prism.callex.InvocationFingerprint;
import prism.callex.RegExpFingerprint;
import prism.callex.ResultSet;
import prism.callex.TypeFingerprint;
import prism.converter.ConvertedTask;
import prism.converter.MasterConverter;
import prism.error.PrismException;
import prism.framework.FileCache;
import prism.framework.FuncTask;
import prism.framework.IFootprintSourceElementIterator;
import prism.framework.PrismEngine;
import prism.framework.PrismTask;
import prism.framework.Util;
import prism.framework.footprint.AbsLocation;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.LightFootprint;
import prism.framework.footprint.LocationSet;
import prism.framework.footprint.PrismFootprint;
import prism.pattern.REPattern;

public class ResultTest {

	@BeforeClass
	public static void load() throws Exception {
		Samples.world("basic");
	}

	/**
	 * Matches types by name pattern, e.g. "demo.S*" finds Shape and Special.
	 */
	static FootprintSet types(String pattern) {
		return run(new TypeFingerprint(pattern + ".__wild_method__(..)"));
	}

	/**
	 * Matches every call site of a method named twice; the sample has two, in Counter.measure and
	 * Client.use.
	 */
	static FootprintSet twice() {
		return run(new InvocationFingerprint("* *.twice(..)"));
	}

	/**
	 * Runs the task under the named function and returns what that function computed; an unknown
	 * function name throws PrismException.
	 */
	static Object result(String function, PrismTask task) {
		FuncTask func = new FuncTask(function, task);
		PrismEngine.runTask(func);
		return func.getResult();
	}

	@Test
	public void convertersFollowTheirDirection() {
		// totype turns the two call sites into the single method declaration they call. tocall
		// turns a method into its calls, giving a set of type 2, the same type tofieldref gives
		// below.
		assertEquals(asList("int demo.Helper.twice(int)"), elements(MasterConverter.convert("totype", twice())));
		assertEquals(2, MasterConverter.convert("tocall", run(new TypeFingerprint("int demo.Counter.measure(java.lang.String)"))).getType());
		// tomethod turns a type into the method pattern "* demo.Counter.*()".
		assertEquals(asList("* demo.Counter.*()"), elements(MasterConverter.convert("tomethod", types("demo.Counter"))));
		// A field search is built from the field's text and marked as a field with isField.
		TypeFingerprint field = new TypeFingerprint(Util.extractFieldRefPattern("int demo.Counter.count"));
		field.isField = true;
		assertEquals(asList("int demo.Counter.count"), elements(MasterConverter.convert("tofield", run(field))));
		assertEquals(2, MasterConverter.convert("tofieldref", run(field)).getType());
		// toparents and tochildren keep the starting type: Special gives Counter, Shape and
		// Special, and Counter gives Counter and Special.
		assertEquals(asList("demo.Counter", "demo.Shape", "demo.Special"), elements(MasterConverter.convert("toparents", types("demo.Special"))));
		assertEquals(asList("demo.Counter", "demo.Special"), elements(MasterConverter.convert("tochildren", types("demo.Counter"))));
		assertEquals(asList("demo.Shape", "demo.Special"), elements(MasterConverter.convert("toextension", types("demo.Shape"))));
		// A ConvertedTask run through the engine gives the same elements as calling tochildren
		// directly.
		assertEquals(asList("demo.Counter", "demo.Special"), elements(run(new ConvertedTask("tochildren", new PrismTask(new TypeFingerprint("demo.Counter.__wild_method__(..)"))))));
		assertEquals(0, MasterConverter.convert("toparents", new FootprintSet()).size());
		// An unknown converter name throws PrismException.
		try {
			MasterConverter.convert("tonothing", twice());
			fail();
		} catch (PrismException expected) {
		}
		try {
			MasterConverter.convert("totype", run(new RegExpFingerprint(new REPattern("TODO"))));
			fail();
		} catch (PrismException expected) {
			assertEquals("Can't convert string results", expected.getMessage());
		}
	}

	@Test
	public void functionsPostProcessResults() {
		// count gives 2, the number of call sites of twice.
		assertEquals(2, result("count", new PrismTask(new InvocationFingerprint("* *.twice(..)"))));
		assertEquals(asList("int demo.Helper.int demo.Helper.twice(int):demo.Helper"),
				result("declaredin", new PrismTask(new InvocationFingerprint("* *.twice(..)"))));
		// For Special's method area, callmap gives its location as the type demo.Counter, and
		// callrootmap below gives it as Counter's method measure, with the same number.
		Vector map = (Vector) result("callmap", new PrismTask(new TypeFingerprint("demo.Special.__wild_method__(..)")));
		assertEquals("double demo.Special.area()", ((LocationSet) map.get(0)).getName());
		assertEquals(asList("demo.Counter:150"), ((LocationSet) map.get(0)).getLocations());
		map = (Vector) result("callrootmap", new PrismTask(new TypeFingerprint("demo.Special.__wild_method__(..)")));
		assertEquals(asList("int demo.Counter.measure(java.lang.String):150"), ((LocationSet) map.get(0)).getLocations());
		map = (Vector) result("ecallmap", new PrismTask(new TypeFingerprint("demo.Counter.__wild_method__(..)")));
		assertTrue(map.size() > 0);

		// typemap for Counter lists the types its members use, including String, Vector and int.
		map = (Vector) result("typemap", new PrismTask(new TypeFingerprint("demo.Counter.__wild_method__(..)")));
		assertTrue(((LocationSet) map.get(0)).getLocations().containsAll(asList("java.lang.String", "java.util.Vector", "int")));
		// the index that typemap reads is left as it was
		assertEquals(1, IndexTest.method("demo.Counter", "measure").getParaNum());
		try {
			result("nothing", new PrismTask(new InvocationFingerprint("* *.twice(..)")));
			fail();
		} catch (PrismException expected) {
		}
	}

	/**
	 * A location with no type and only a start and an end, used for the range tests.
	 */
	static AbsLocation at(int start, int end) {
		return new AbsLocation(null, "x", start, end);
	}

	/**
	 * Each footprint is rendered as "start-end", e.g. "0-8".
	 */
	static List<String> ranges(PrismFootprint[] fps) {
		List<String> list = new ArrayList<String>();
		for (PrismFootprint fp : fps) {
			list.add(fp.getStartPosition() + "-" + fp.getEndPosition());
		}
		return list;
	}

	@Test
	public void resultSetsAreReadGroupedMergedAndRanked() {
		// Call sites are grouped by the type that makes them. demo.Client makes 7: five in use
		// (new Special, measure, area, compareTo, twice) and two in again (use, new Special).
		FootprintSet calls = run(new InvocationFingerprint("* demo.*.*(..)"));
		assertEquals(FootprintSet.CALLSITE, calls.getType());
		LocationSet[] byType = calls.getLocationSet();
		assertEquals("demo.Client", byType[0].getName());
		assertEquals(7, byType[0].getLocations().size());
		FootprintSet types = types("demo.S*");
		List<String> iterated = new ArrayList<String>();
		// The type iterator's order is not relied on, so the names are sorted before comparing.
		for (IFootprintSourceElementIterator it = types.getTypeIterator(); it.hasNext();) {
			iterated.add(it.next().fullName());
		}
		iterated.sort(null);
		assertEquals(asList("demo.Shape", "demo.Special"), iterated);
		assertEquals(2, twice().getLightFootprints().length);

		FootprintSet all = run(new InvocationFingerprint("* *.*(..)"));
		// Each merge gets a fresh search of all calls. Mode 2 leaves the 2 calls to twice, mode 4
		// leaves all but those 2, and mode 3 leaves as many as all has.
		assertEquals(2, Util.merge(run(new InvocationFingerprint("* *.*(..)")), twice(), 2).size());
		assertEquals(all.size() - 2, Util.merge(run(new InvocationFingerprint("* *.*(..)")), twice(), 4).size());
		assertEquals(all.size(), Util.merge(run(new InvocationFingerprint("* *.*(..)")), twice(), 3).size());

		// With 3, the overlapping ranges 3-8 and 0-5 join into 0-8, and 10-12 stays separate. With
		// 2, the overlapping ranges 0-10, 4-12 and 6-20 reduce to their common part, 6-10, and the
		// disjoint 0-2 and 4-6 give null.
		assertEquals(asList("0-8", "10-12"), ranges(Util.mergeRange(new PrismFootprint[] { at(3, 8), at(0, 5), at(10, 12) }, 3)));
		assertEquals(asList("0-9"), ranges(Util.mergeRange(new PrismFootprint[] { at(0, 5), at(0, 9) }, 3)));
		assertEquals(asList("6-10"), ranges(Util.mergeRange(new PrismFootprint[] { at(0, 10), at(4, 12), at(6, 20) }, 2)));
		assertNull(Util.mergeRange(new PrismFootprint[] { at(0, 2), at(4, 6) }, 2));
		// ranges merge within a file (a top-level type and its inner types), not across files
		FootprintSet left = new FootprintSet();
		left.collect(new AbsLocation(IndexTest.type("demo.Counter"), "a", 0, 5));
		left.collect(new AbsLocation(IndexTest.type("demo.Helper"), "c", 4, 6));
		FootprintSet right = new FootprintSet();
		right.collect(new AbsLocation(IndexTest.type("demo.Counter$Inner"), "b", 3, 9));
		List<String> merged = ranges(Util.mergeWeak(left, right, 3).getFootprints());
		merged.sort(null);
		assertEquals(asList("0-9", "4-6"), merged);

		// Of the four sets, only the two largest are kept and printed largest first, one "name
		// size" line each: all, then calls. one with 2 and length with 1 are dropped.
		ResultSet ranked = new ResultSet(2);
		ranked.Insert(named("all", all));
		ranked.Insert(named("one", twice()));
		ranked.Insert(named("calls", calls));
		ranked.Insert(named("length", run(new InvocationFingerprint("int *.length()"))));
		assertEquals("all " + all.size() + "\ncalls " + calls.size() + "\n", ranked.ToText());
		// two results of the same size are both kept
		ranked = new ResultSet(3);
		ranked.Insert(named("one", twice()));
		ranked.Insert(named("other", twice()));
		assertEquals(2, ranked.ToText().split("\n").length);
	}

	/**
	 * Sets the name that ToText prints and returns the same set, so calls can be chained.
	 */
	static FootprintSet named(String name, FootprintSet set) {
		set.setName(name);
		return set;
	}

	@Test
	public void sourceOfAResult() throws Exception {
		File dir = Files.createTempDirectory("lines").toFile();
		for (String[] file : new String[][] { { "unix", "ab\ncd x;\nef\n" }, { "dos", "ab\r\ncd x;\r\nef\r\n" }, { "one", "int x;" } }) {
			File f = new File(dir, file[0]);
			Files.write(f.toPath(), file[1].getBytes());
			FileCache cache = new FileCache();
			cache.loadFile(f.getPath());
			int start = file[1].indexOf(file[0].equals("one") ? "int" : "cd");
			assertEquals(file[0], file[0].equals("one") ? 1 : 2, cache.getLineNumber(start, 4));
			// Read at "cd", the statement is "cd x;" in both line-end styles, while the file
			// without a newline gives "int x".
			assertEquals(file[0], file[0].equals("one") ? "int x" : "cd x;", cache.getStatement(start, 4));
			// a statement over several lines keeps its line ends
			assertEquals(file[0], file[1].substring(0, file[1].indexOf("x") + 1), cache.getStatement(0, file[1].indexOf("x")));
		}

		AbsLocation call = (AbsLocation) run(new InvocationFingerprint("int *.length()")).getIterator().next();
		LightFootprint line = new LightFootprint(call);
		assertEquals("demo.Counter", line.getScope());
		assertEquals(15, line.getLineNumber());
		assertTrue(line.getFilename().endsWith("Counter.java"));
		// read from the location's own type, whatever type the engine saw last
		Prism.getInstance().setCurrentDU(IndexTest.type("demo.Helper"));
		assertEquals("s.length()", call.getText());

		AbsLocation type = (AbsLocation) types("demo.Helper").getIterator().next();
		line = new LightFootprint(type);
		assertEquals(3, line.getLineNumber());
		assertTrue(line.getFilename().endsWith("Helper.java"));
		assertEquals("Helper", type.getText());
	}
}
