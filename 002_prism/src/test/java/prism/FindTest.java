/*
 * Tests single queries over the "basic" and "other" sample worlds: call sites by invocation
 * pattern, the selective search mode, matching of patterns against sent messages, field
 * references, declarations of types, methods and fields, control blocks by the calls in their
 * condition, source lines by regular expression, and name spaces chosen by name. Samples.texts and
 * Samples.elements turn results into lists of strings for comparison.
 */
package prism;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static prism.Samples.elements;
import static prism.Samples.run;
import static prism.Samples.texts;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import prism.callex.CBFingerprint;
import prism.callex.GroupFingerprint;
import prism.callex.GroupMask;
import prism.callex.InvocationFingerprint;
import prism.callex.RegExpFingerprint;
import prism.callex.TypeFingerprint;
import prism.callex.TypeMask;
import prism.framework.FuncTask;
import prism.framework.PrismTask;
import prism.framework.Util;
import prism.framework.footprint.AbsLocation;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.LightFootprint;
import prism.framework.index.SentMessage;
import prism.pattern.ArrayPattern;
import prism.pattern.CBPattern;
import prism.pattern.InvocationPattern;
import prism.pattern.REPattern;

public class FindTest {

	@BeforeClass
	public static void load() throws Exception {
		// Two name spaces are loaded so the group tests can select or exclude one of them.
		Samples.world("basic", "other");
	}

	@Test
	public void callSitesMatchAnInvocationPattern() {
		// A "*" inside a type name, as in *Helper, matches the rest of that name.
		assertEquals(asList("Helper.twice(1)", "Helper.twice(n)"), texts(run(new InvocationFingerprint("* *Helper.twice(int)"))));
		assertEquals(asList("s.length()"), texts(run(new InvocationFingerprint("int *.length()"))));
		// A bare method name with no return type or receiver still matches.
		assertEquals(asList("s.isEmpty()"), texts(run(new InvocationFingerprint("isEmpty()"))));
	}

	@Test
	public void selectiveModeSearchesTheTypesNamedAsReceiver() {
		// The receiver is named exactly, with "$" for an inner type, so the task is selective
		// rather than iterative.
		PrismTask task = new PrismTask(new InvocationFingerprint("demo.Counter$Local.b()"));
		assertFalse(task.isIterative());
		assertEquals(asList("b()"), texts(run(task)));
		assertEquals(0, run(new InvocationFingerprint("demo.Helper.twice(int)")).size());
		assertEquals(asList("measure(\"ab\")"), texts(run(new InvocationFingerprint("* demo.Counter+.measure(..)"))));
		// T+ and T- search T itself too
		assertEquals(asList("measure(\"ab\")"), texts(run(new InvocationFingerprint("* demo.Special+.measure(..)"))));
		assertEquals(asList("measure(\"ab\")"), texts(run(new InvocationFingerprint("* demo.Special-.measure(..)"))));
		// the include pattern of a wrapped task's mask names the types too
		PrismTask masked = new PrismTask(new InvocationFingerprint("* *.*(..)"));
		TypeMask counter = new TypeMask();
		counter.includes(new InvocationPattern("demo.Counter.__wild_method__(..)"));
		masked.setMask(counter);
		// The wrapping FuncTask also counts as not iterative, because its inner task's mask names
		// the type Counter.
		assertFalse(new FuncTask("count", masked).isIterative());
	}

	@Test
	public void exactAndWildcardMatching() {
		// Sent message 1 of Client.use is the measure call; its receiver type is Special.
		SentMessage measure = IndexTest.method("demo.Client", "use").getSentMessages()[1];
		assertTrue(new InvocationPattern("demo.Special.measure(java.lang.String)").matches(measure));
		assertFalse(new InvocationPattern("demo.Special.measure(int)").matches(measure));
		assertFalse(new InvocationPattern("demo.Counter.measure(java.lang.String)").matches(measure));
		assertTrue(new InvocationPattern("* demo.Spec*.meas*(..)").matches(measure));
		// ".." spans any packages under demo; the int return type matches and void does not.
		assertTrue(new InvocationPattern("int demo..*.measure(..)").matches(measure));
		assertFalse(new InvocationPattern("void demo..*.measure(..)").matches(measure));
		// A segment written as ^...$ is a regular expression for the method name.
		assertTrue(new InvocationPattern("* demo.Special.^mea.*$(..)").matches(measure));
		assertFalse(new InvocationPattern("* demo.Special.^x.*$(..)").matches(measure));
		assertTrue(new InvocationPattern("^mea.*$(..)").matches(measure));
		// T+ is T and its subtypes, T- is T and its supertypes
		assertTrue(new InvocationPattern("* demo.Counter+.measure(..)").matches(measure));
		assertFalse(new InvocationPattern("* demo.Helper+.measure(..)").matches(measure));
		assertFalse(new InvocationPattern("* demo.Counter-.measure(..)").matches(measure));
		SentMessage area = IndexTest.method("demo.Client", "use").getSentMessages()[2];
		// area is matched through a type that takes in Special's supertypes.
		assertTrue(new InvocationPattern("* demo.Special-.area()").matches(area));
		// any of patterns of different forms: a whole type, a plain call, a call by regexp
		SentMessage twice = IndexTest.method("demo.Client", "use").getSentMessages()[3];
		// An ArrayPattern matches when any of its patterns matches.
		ArrayPattern any = new ArrayPattern();
		any.addPattern(new InvocationPattern("demo.Helper.__wild_method__(..)"));
		any.addPattern(new InvocationPattern("int demo.Special.measure(java.lang.String)"));
		assertTrue(any.matches(measure));
		any = new ArrayPattern();
		any.addPattern(new InvocationPattern("* demo.Shape.^ar.*$()"));
		any.addPattern(new InvocationPattern("int demo.Special.measure(java.lang.String)"));
		assertTrue(any.matches(area));
		assertTrue(any.matches(measure));
		// The twice call, message 3, matches neither of the two patterns.
		assertFalse(any.matches(twice));
	}

	@Test
	public void fieldUsagesAndReferences() {
		InvocationFingerprint count = new InvocationFingerprint(Util.extractFieldRefPattern("int demo.Counter.count"));
		// The fieldref flag turns the pattern into a search for references to the field.
		count.fieldref = true;
		// this.count and ((Counter) o).count are references; reset's parameter count is not a use
		assertEquals(asList("((Counter) o).count", "count", "count", "count", "count", "count", "this.count"), texts(run(count)));
		InvocationFingerprint wrongType = new InvocationFingerprint(Util.extractFieldRefPattern("long demo.Counter.count"));
		wrongType.fieldref = true;
		// The field is an int, so a long pattern finds no reference.
		assertEquals(0, run(wrongType).size());
	}

	@Test
	public void typeMethodAndFieldDeclarations() {
		// __wild_method__ in the method place selects type declarations.
		assertEquals(asList("demo.Counter"), elements(run(new TypeFingerprint("demo.Counter.__wild_method__(..)"))));
		// Inner, anonymous ("$0") and local types are listed as well.
		assertEquals(asList("demo.Client", "demo.Counter", "demo.Counter$0", "demo.Counter$Inner", "demo.Counter$Local",
				"demo.Helper", "demo.Shape", "demo.Special"), elements(run(new TypeFingerprint("demo.*.__wild_method__(..)"))));
		assertEquals(asList("int demo.Counter.measure(java.lang.String)"),
				elements(run(new TypeFingerprint("int demo.Counter.measure(java.lang.String)"))));
		TypeFingerprint field = new TypeFingerprint(Util.extractFieldRefPattern("int demo.Counter.count"));
		// isField turns the pattern into a search for field declarations.
		field.isField = true;
		assertEquals(asList("int demo.Counter.count"), elements(run(field)));
	}

	@Test
	public void controlBlocksWhoseConditionMatches() {
		// The first CBPattern argument is a code; the results for codes 0, 2 and 3 are checked
		// separately.
		assertEquals(asList("if block int demo.Counter.count"),
				elements(run(new CBFingerprint(new CBPattern(2, Util.extractFieldRefPattern("int demo.Counter.count"))))));
		assertEquals(asList("Helper.twice(1) > 2"), texts(run(new CBFingerprint(new CBPattern(0, new InvocationPattern("* *.twice(..)"))))));
		assertEquals(1, run(new CBFingerprint(new CBPattern(3, new InvocationPattern("* *.measure(..)")))).size());
		assertEquals(asList("s.isEmpty()"), texts(run(new CBFingerprint(new CBPattern(2, new InvocationPattern("* *.isEmpty()"))))));
		// Tool's while (true) has no call in its condition
		assertEquals(2, run(new CBFingerprint(new CBPattern(0, new InvocationPattern("* *.*(..)")))).size());
	}

	@Test
	public void sourceLinesMatchingARegularExpression() {
		FootprintSet set = run(new RegExpFingerprint(new REPattern("TODO")));
		assertEquals(asList("        // TODO remove"), elements(set));
		LightFootprint line = new LightFootprint((AbsLocation) set.getIterator().next());
		assertEquals(14, line.getLineNumber());
		assertTrue(line.getFilename().endsWith("Counter.java"));
		// one line per file, though the text and offsets are the same
		assertEquals(6, run(new RegExpFingerprint(new REPattern("^package "))).size());
	}

	@Test
	public void nameSpacesSelectedByName() {
		// GroupFingerprint matches the names of name spaces by regular expression.
		assertEquals(asList("other"), elements(run(new GroupFingerprint(new REPattern("oth.*")))));
		PrismTask included = new PrismTask(new InvocationFingerprint("* *.*(..)"));
		GroupMask mask = new GroupMask();
		mask.includes(new REPattern("other"));
		included.setMask(mask);
		// Including only "other" leaves its single call.
		assertEquals(asList("s.isEmpty()"), texts(run(included)));
		PrismTask excluded = new PrismTask(new InvocationFingerprint("* *.*(..)"));
		mask = new GroupMask();
		mask.excludes(new REPattern("other"));
		excluded.setMask(mask);
		// Excluding "other" removes its call while calls from "basic" remain.
		List<String> texts = texts(run(excluded));
		assertFalse(texts.contains("s.isEmpty()"));
		assertTrue(texts.contains("s.length()"));
	}
}
