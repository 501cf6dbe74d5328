/*
 * Checks that indexing the sample sources gives name spaces whose types, members, nested types,
 * control blocks, sent messages and hierarchy read back as expected, and that declarations are
 * found by walking up the hierarchy. A class-wide setup indexes and loads the basic sample once.
 * The helpers type and method look things up through Prism's current world, not through the static
 * field, so they depend on that load having run first. ResultTest reuses both helpers.
 */
package prism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import parser.Index;
import prism.callex.InvocationFingerprint;
import prism.error.PrismException;
import prism.framework.Util;
import prism.framework.index.ControlBlock;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.JDU;
import prism.framework.index.JMethod;
import prism.framework.index.Method;
import prism.framework.index.PrismWorld;
import prism.framework.index.SentMessage;
import prism.framework.index.SingleNameSpace;

public class IndexTest {

	/**
	 * The world built by load; declaredIn and getDeclaration are called on it directly.
	 */
	static PrismWorld world;

	@BeforeClass
	public static void load() throws Exception {
		world = Samples.world("basic");
	}

	/**
	 * The lookup result is cast to JDU, so a name that resolves to a library type such as
	 * java.util.Vector, which is a ForeignDU, fails with a ClassCastException.
	 */
	public static JDU type(String name) {
		return (JDU) Prism.getInstance().getCurrentWorld().lookUp(name);
	}

	/**
	 * Returns the first method whose name matches, so only one of several overloads can be
	 * reached. A name that is absent fails the test here instead of returning null.
	 */
	public static Method method(String type, String name) {
		for (Method m : type(type).getMethods()) {
			if (m.mName.equals(name)) {
				return m;
			}
		}
		throw new AssertionError(name + " not in " + type);
	}

	/**
	 * Each element's toString is the text the assertions compare against, e.g. "int
	 * demo.Counter.count" for a field.
	 */
	static List<String> names(Object[] elements) {
		List<String> names = new ArrayList<String>();
		for (Object o : elements) {
			names.add(o.toString());
		}
		return names;
	}

	/**
	 * Joins the receiver type and the message name, e.g. s.length() in Counter.measure gives
	 * "java.lang.String.length".
	 */
	static List<String> calls(Method m) {
		List<String> calls = new ArrayList<String>();
		for (SentMessage s : m.getSentMessages()) {
			calls.add(s.getReceiverName() + "." + s.getMsgName());
		}
		return calls;
	}

	@Test
	public void indexingWritesTheNameSpace() throws Exception {
		// A fresh temporary folder means no name space files are left over; each index run writes
		// <name>.prism into it.
		File dir = Files.createTempDirectory("prism").toFile();
		assertTrue(Index.index("src/test/resources/samples/basic", dir.getPath(), "mine", ""));
		SingleNameSpace space = SingleNameSpace.initialize(new File(dir, "mine.prism").getPath());
		assertEquals("mine", space.getName());
		assertTrue(space.lookUp("demo.Counter") instanceof JDU);
		// a compile error is reported, and the type is indexed with its other members
		assertFalse(Index.index("src/test/resources/samples/broken", dir.getPath(), "broken", ""));
		space = SingleNameSpace.initialize(new File(dir, "broken.prism").getPath());
		// Bad.g does not touch the undeclared call, and it is still listed.
		assertTrue(names(space.lookUp("e.Bad").getMethods()).contains("int e.Bad.g()"));
		// an aspect is passed over, and the type after it is indexed
		assertTrue(space.lookUp("e.After") instanceof JDU);
	}

	@Test
	public void loadingGivesTypesWithMembersAndHierarchy() {
		JDU counter = type("demo.Counter");
		// The type string is "C" for the class Counter and "I" for the interface Shape.
		assertEquals("C", counter.getTypeString());
		assertEquals("I", type("demo.Shape").getTypeString());
		// The constructor Counter(int) is listed as einit(int) with the class as its return type.
		assertTrue(names(counter.getMethods()).containsAll(Arrays.asList("demo.Counter demo.Counter.einit(int)",
				"int demo.Counter.measure(java.lang.String)", "int demo.Counter.compareTo(java.lang.Object)")));
		assertEquals(counter, method("demo.Counter", "iinit").getParent());
		assertEquals(Arrays.asList("int demo.Counter.count", "java.util.Vector demo.Counter.items"),
				names(counter.getClassVars().toArray()));
		// Order follows the source: the member class, then the local class under its own name,
		// then the anonymous Runnable numbered $0.
		assertEquals(Arrays.asList("demo.Counter$Inner", "demo.Counter$Local", "demo.Counter$0"), names(counter.getInner()));
		assertEquals(counter, type("demo.Counter$Inner").getOuter());
		List<String> blocks = new ArrayList<String>();
		// Each block is paired with its condition: the if in measure maps to the count field, and
		// the while maps to the items.size() message. The while's toString is built from that same
		// message rather than spelled out.
		for (ControlBlock cb : counter.getCBs()) {
			blocks.add(cb.getKindID() + " " + counter.getCBCondition(cb));
		}
		assertEquals(Arrays.asList("if block int demo.Counter.count", "while loop "
				+ counter.getCBCondition(counter.getCBs()[1])), blocks);
		assertEquals("size", ((SentMessage) counter.getCBCondition(counter.getCBs()[1])).getMsgName());
		// a block whose condition no enclosing type holds
		ControlBlock unknown = new ControlBlock(null, 2);
		unknown.setScope(type("demo.Helper"));
		assertEquals("if block ", unknown.toString());
		// a call in a condition is recorded once
		assertEquals(Arrays.asList("java.lang.String.length", "demo.Helper.twice", "java.util.Vector.size", "java.util.Vector.add"),
				calls(method("demo.Counter", "measure")));

		// Special's parents are its superclass first and then its interface. Subtypes of Counter
		// leave out Counter itself, and the supertypes of Special reach Object and Comparable
		// through Counter.
		assertEquals(Arrays.asList("demo.Counter", "demo.Shape"), names(type("demo.Special").getParentsNames()));
		assertEquals(Arrays.asList("demo.Special"), names(counter.getChildrenNames()));
		assertEquals(Arrays.asList("demo.Special"), names(Util.getAllSubTypes(counter).toArray()));
		assertTrue(names(Util.getAllSuperTypes(type("demo.Special")).toArray())
				.containsAll(Arrays.asList("demo.Counter", "demo.Shape", "java.lang.Object", "java.lang.Comparable")));
	}

	@Test
	public void nestedLocalAndAnonymousTypesAreNamedAsTheirUsesNameThem() {
		// Local's call to b is named with receiver demo.Counter$Local, and the anonymous class's
		// call to go is named with receiver demo.Counter$0.
		assertEquals(Arrays.asList("demo.Counter$Local.b"), calls(method("demo.Counter$Local", "a")));
		assertEquals(Arrays.asList("demo.Counter$0.go"), calls(method("demo.Counter$0", "run")));
		assertTrue(calls(method("demo.Counter", "task")).contains("demo.Counter$Local.einit"));
		// a field initializer of the outer type belongs to its implicit constructor, not to the inner type
		assertEquals(Arrays.asList("java.util.Vector.einit"), calls(method("demo.Counter", "iinit")));
		// peek only reads the outer field count, and a field read is not counted as a sent
		// message.
		assertEquals(0, method("demo.Counter$Inner", "peek").getSentMessages().length);
		// level 4 is a nested type
		assertEquals(type("demo.Counter$Inner"), Util.getScopeAtLevel(method("demo.Counter$Inner", "peek"), 4));
		// task is a method of a top-level type, so there is no scope at level 4 and the result is
		// null.
		assertEquals(null, Util.getScopeAtLevel(method("demo.Counter", "task"), 4));
	}

	@Test
	public void libraryTypesStandAsForeignTypes() {
		DU vector = world.lookUp("java.util.Vector");
		assertTrue(vector instanceof ForeignDU);
		assertEquals("java.util.Vector", vector.fullName());
		// Counter's parents list java.lang.Object first, although only Comparable is written in
		// the source.
		assertEquals(Arrays.asList("java.lang.Object", "java.lang.Comparable"), names(type("demo.Counter").getParentsNames()));
		// compareTo reads ((Counter) o).count; this field reference carries the field name, its
		// type int and the receiver demo.Counter.
		SentMessage ref = ((JMethod) method("demo.Counter", "compareTo")).getFieldRefs()[0];
		assertEquals("count", ref.getMsgName());
		assertEquals("int", ref.getReturnType());
		assertEquals("demo.Counter", ref.getReceiverName());
	}

	/**
	 * The timeout makes a hierarchy walk that never ends fail the test instead of hanging it.
	 */
	@Test(timeout = 20000)
	public void declarationsAreFoundUpTheHierarchy() {
		// Client.use sends new Special(), s.measure and shape.area in that order. measure is
		// called on a Special but is found in Counter.
		SentMessage[] sent = method("demo.Client", "use").getSentMessages();
		Method measure = sent[1].getDeclaration();
		assertEquals("int demo.Counter.measure(java.lang.String)", measure.fullName());
		assertEquals(type("demo.Counter"), world.declaredIn(measure));
		assertEquals("double demo.Shape.area()", sent[2].getDeclaration().fullName());
		assertEquals("demo.Special demo.Special.einit()", sent[0].getDeclaration().fullName());
		// an object passed to a parameter of an interface it implements
		assertEquals("void demo.Client.use(demo.Shape)", method("demo.Client", "again").getSentMessages()[0].getDeclaration().fullName());
		// A method made only from a name and a scope, with no body, is resolved by walking from
		// Special up to Counter.
		Method inherited = new Method("task");
		inherited.setScope(type("demo.Special"));
		assertEquals("java.lang.Runnable demo.Counter.task()", world.getDeclaration(inherited).fullName());
		assertEquals(type("demo.Counter"), world.declaredIn(inherited));
		// a method no type declares, in an interface under a class of the world (java.lang.Object
		// where the JDK is indexed): the walk ends at the top
		JDU top = new JDU("p", "Top", null, null, 1);
		JDU face = new JDU("p", "Face", null, null, 2);
		face.addParent(top);
		Method missing = new Method("missing");
		missing.setScope(face);
		assertEquals(missing, new SingleNameSpace().getDeclaration(missing));
	}

	@Test
	public void aLoadedWorldIsSavedAgain() throws Exception {
		// Indexing an empty folder under names that sort before and after "basic" adds empty name
		// spaces next to basic.prism.
		File dir = Samples.index("basic");
		File empty = Files.createTempDirectory("empty").toFile();
		for (String name : new String[] { "aaa", "none", "zzz" }) {
			Index.index(empty.getPath(), dir.getPath(), name, "");
		}
		File saved = new File(dir, "basic.prism");
		// The loaded world picks up all four name spaces. The search that follows runs on Prism's
		// current world and expects the two calls to twice, from Counter.measure and Client.use.
		PrismWorld loaded = new PrismWorld();
		loaded.init(dir.getPath());
		// a search passes over the empty name spaces, whichever way they are ordered
		assertEquals(2, Samples.run(new InvocationFingerprint("* *Helper.twice(int)")).size());
		// basic.prism is deleted first, so the size checked below can only come from the file that
		// persist writes.
		saved.delete();
		loaded.persist();
		assertEquals(world.getSize(), SingleNameSpace.initialize(saved.getPath()).getSize());
		// a location that is no folder is refused, and the caller is told
		loaded.setPhysicalLocation(saved.getPath());
		assertThrows(PrismException.class, loaded::persist);
	}
}
