/*
 * Tests queries that combine others over the "combine" sample world: composite fingerprints merged
 * by scope, boolean composite tasks, type, message, regexp, control-block, composite and automatic
 * masks, receiver confinement, nested, filtered and converted tasks, and batch runs. Samples.run
 * is given fingerprints as well as tasks and yields a FootprintSet. Results are checked by size,
 * by the sorted enclosing-method names from methods(), or by Samples.elements.
 */
package prism;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static prism.Samples.elements;
import static prism.Samples.run;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import prism.callex.CBMask;
import prism.callex.InvocationFingerprint;
import prism.callex.MsgMask;
import prism.callex.REMask;
import prism.callex.TypeFingerprint;
import prism.callex.TypeMask;
import prism.converter.ConvertedTask;
import prism.framework.AutoFingerprintMask;
import prism.framework.AutoFingerprintTask;
import prism.framework.BooleanCompositeTask;
import prism.framework.CompositeFingerprint;
import prism.framework.CompositeMask;
import prism.framework.FilteredTask;
import prism.framework.IRelationship;
import prism.framework.NestedTask;
import prism.framework.PrismEngine;
import prism.framework.PrismFingerprint;
import prism.framework.PrismMask;
import prism.framework.PrismTask;
import prism.framework.Util;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.Method;
import prism.pattern.InvocationPattern;
import prism.pattern.REPattern;

public class CombineTest {

	@BeforeClass
	public static void load() throws Exception {
		// Every test queries the world loaded here, once for the class.
		Samples.world("combine");
	}

	static InvocationFingerprint calls(String pattern) {
		return new InvocationFingerprint(pattern);
	}

	/** The enclosing method of each footprint, as Type.method, sorted. */
	static List<String> methods(FootprintSet set) {
		List<String> list = new ArrayList<String>();
		for (Iterator it = set.getIterator(); it.hasNext();) {
			// Scope level 8 gives the Method that encloses the footprint; substring(3) drops the
			// first three characters of the type's full name, so "io.User" becomes "User".
			Method m = (Method) Util.getScopeAtLevel(((PrismFootprint) it.next()).getFootprint(), 8);
			list.add(m.getParent().fullName().substring(3) + "." + m.mName);
		}
		// Sorting makes the list independent of the order in which footprints were found.
		Collections.sort(list);
		return list;
	}

	static FootprintSet masked(PrismFingerprint fingerprint, PrismMask mask) {
		PrismTask task = new PrismTask(fingerprint);
		task.setMask(mask);
		return run(task);
	}

	/**
	 * A null include or exclude leaves that side of the mask unset.
	 */
	static TypeMask types(String include, String exclude) {
		TypeMask mask = new TypeMask();
		if (include != null) {
			mask.includes(new InvocationPattern(include));
		}
		if (exclude != null) {
			mask.excludes(new InvocationPattern(exclude));
		}
		return mask;
	}

	@Test
	public void compositeFingerprintsMergeWithinAScope() {
		// no mask: merged at type level, both types call open and close
		assertEquals(7, run(new CompositeFingerprint(calls("* io.*.open()"), calls("* io.*.close()"), IRelationship.AND)).size());
		// a method mask merges at method level; at type level it throws, and the engine ignores that
		TypeMask user = types("io.User.*(..)", null);
		// Only User.both makes both calls, and it gives two footprints.
		assertEquals(asList("User.both", "User.both"),
				methods(masked(new CompositeFingerprint(calls("* io.*.open()"), calls("* io.*.close()"), IRelationship.AND), user)));
		// XOR keeps the User methods that make just one of the two calls.
		assertEquals(asList("User.onlyClose", "User.onlyOpen", "User.ready"),
				methods(masked(new CompositeFingerprint(calls("* io.*.open()"), calls("* io.*.close()"), IRelationship.XOR), user)));
		assertEquals(5, masked(new CompositeFingerprint(calls("* io.*.open()"), calls("* io.*.close()"), IRelationship.OR), user).size());
		// negated by De Morgan: not (open and close) holds for new A()
		CompositeFingerprint both = new CompositeFingerprint(calls("* io.*.open()"), calls("* io.*.close()"), IRelationship.AND);
		both.negate();
		// Index 0 is the first call made in iinit, the new A() the comment above names.
		assertTrue(both.evaluate(IndexTest.method("io.User", "iinit").getSentMessages()[0]));
	}

	@Test
	public void scopeMergeOfEmptySides() {
		FootprintSet opens = run(calls("* io.*.open()"));
		// An AND with an empty side is empty.
		assertEquals(0, Util.andMergeWithScope(opens, new FootprintSet(), 8).size());
		// An XOR whose first side is empty returns the other set object itself, not a copy.
		assertSame(opens, Util.xorMergeWithScope(new FootprintSet(), opens, 8));
		// A null first side with an empty second side gives an empty set.
		assertEquals(0, Util.xorMergeWithScope(null, new FootprintSet(), 8).size());
	}

	@Test
	public void booleanCompositeTasksCombineResults() {
		// All io calls number 8 and the close calls, 3, are among them, so AND gives 3, OR gives 8
		// and XOR gives 8 - 3 = 5.
		assertEquals(3, run(new BooleanCompositeTask(new PrismTask(calls("* io.*.*()")), new PrismTask(calls("* io.*.close()")), IRelationship.AND)).size());
		assertEquals(8, run(new BooleanCompositeTask(new PrismTask(calls("* io.*.*()")), new PrismTask(calls("* io.*.close()")), IRelationship.OR)).size());
		assertEquals(5, run(new BooleanCompositeTask(new PrismTask(calls("* io.*.*()")), new PrismTask(calls("* io.*.close()")), IRelationship.XOR)).size());
	}

	@Test
	public void masksLimitWhatATaskSearches() {
		// Including only User's methods leaves the three User methods that call open.
		assertEquals(asList("User.both", "User.onlyOpen", "User.ready"), methods(masked(calls("* io.*.open()"), types("io.User.__wild_method__(..)", null))));
		assertEquals(asList("Other.pair"), methods(masked(calls("* io.*.open()"), types(null, "io.User.__wild_method__(..)"))));
		// exclusion wins over inclusion
		assertEquals(asList("Other.pair"), methods(masked(calls("* io.*.open()"), types("io.*.__wild_method__(..)", "io.User.__wild_method__(..)"))));

		MsgMask notInCheck = new MsgMask();
		notInCheck.excludes(new InvocationPattern("* io.User.check(..)"));
		// Excluding calls to User.check removes User.ready's open call, while Other.pair stays.
		assertEquals(asList("Other.pair", "User.both", "User.onlyOpen"), methods(masked(calls("* io.*.open()"), notInCheck)));

		REMask inUser = new REMask();
		inUser.includes(new REPattern("io.User"));
		assertEquals(asList("User.both", "User.onlyOpen", "User.ready"), methods(masked(calls("* io.*.open()"), inUser)));

		REMask notNull = new REMask();
		notNull.excludes(Util.extractFieldRefPattern("io.A io.User.a"));
		// The control-block mask excludes conditions that match the field reference io.User.a,
		// leaving two of the three close calls.
		assertEquals(asList("Other.pair", "User.both"), methods(masked(calls("* io.*.close()"), new CBMask(2, notNull))));

		// The composite keeps only what both masks allow: the User methods, minus ready.
		CompositeMask userNotInCheck = new CompositeMask(types("io.User.__wild_method__(..)", null), notInCheck, 2);
		assertEquals(asList("User.both", "User.onlyOpen"), methods(masked(calls("* io.*.open()"), userNotInCheck)));
	}

	static ConvertedTask userType() {
		// Converted to types, io.U* matches io.User alone among the sample types these tests see.
		return new ConvertedTask("totype", new PrismTask(new TypeFingerprint("io.U*.__wild_method__(..)")));
	}

	@Test
	public void autoMasksAndConfinement() {
		assertEquals(asList("User.both", "User.onlyOpen", "User.ready"), methods(masked(calls("* io.*.open()"), new AutoFingerprintMask(userType()))));
		AutoFingerprintMask notUser = new AutoFingerprintMask(userType());
		// Negated, the automatic mask keeps everything outside User.
		notUser.setNegated(true);
		assertEquals(asList("Other.pair"), methods(masked(calls("* io.*.open()"), notUser)));

		// confined to calls whose receiver is A
		InvocationFingerprint toA = calls("* *.*(..)");
		// Confining the receiver to io.A drops one of the nine calls in the world, as the next two
		// counts show.
		toA.confinement_ = new TypeFingerprint("io.A.__wild_method__(..)");
		assertEquals(8, run(toA).size());
		assertEquals(9, run(calls("* *.*(..)")).size());
	}

	@Test
	public void chainedQueries() throws Exception {
		// The inner fingerprint runs only within the types the outer task finds, here io.User.
		assertEquals(asList("User.both", "User.onlyOpen", "User.ready"),
				methods(run(new NestedTask(new PrismTask(new TypeFingerprint("io.U*.__wild_method__(..)")), calls("* io.*.open()")))));
		// the types that hold a call of close
		assertEquals(asList("io.Other", "io.User"), elements(run(new FilteredTask(new TypeFingerprint("io.*.__wild_method__(..)"),
				new PrismTask(calls("* io.*.close()")), FilteredTask.SCOPE))));
		// With the User type as the filter, only io.User is left.
		assertEquals(asList("io.User"), elements(run(new FilteredTask(userType(), new PrismTask(calls("* io.*.close()")), FilteredTask.SCOPE))));
		ConvertedTask none = new ConvertedTask("totype", new PrismTask(new TypeFingerprint("io.None.__wild_method__(..)")));
		// io.None matches no type, so the filter is empty and nothing passes it.
		assertEquals(0, run(new FilteredTask(none, new PrismTask(calls("* io.*.close()")), FilteredTask.SCOPE)).size());
		// run on each DU in turn, an empty filter still finds nothing
		PrismTask[] batch = { new FilteredTask(new ConvertedTask("totype", new PrismTask(new TypeFingerprint("io.None.__wild_method__(..)"))),
				new PrismTask(calls("* io.*.close()")), FilteredTask.SCOPE) };
		// The same empty filter inside a batch also yields nothing.
		new PrismEngine().runBatch(batch);
		assertEquals(0, batch[0].getFootprints().size());
		// The automatic task turns the close calls into the declaration they call.
		assertEquals(asList("void io.A.close()"), elements(run(new AutoFingerprintTask(new ConvertedTask("totype", new PrismTask(calls("* io.*.close()")))))));
	}

	@Test
	public void aBatchRunsEveryTaskInOnePass() throws Exception {
		// the last one is selective: it searches A alone, where open is not called
		PrismTask[] tasks = { new PrismTask(calls("* io.*.open()")), new PrismTask(calls("* io.*.close()")),
				new PrismTask(calls("* io.*.none()")), new PrismTask(calls("* io.A.open()")) };
		// One pass fills each task's own footprints: 4 open calls, 3 close calls, none for none(),
		// which still ends with status "Done".
		new PrismEngine().runBatch(tasks);
		assertEquals(4, tasks[0].getFootprints().size());
		assertEquals(3, tasks[1].getFootprints().size());
		assertEquals("Done", tasks[2].getStatus());
		assertEquals(0, tasks[2].getFootprints().size());
		assertEquals(0, tasks[3].getFootprints().size());
	}
}
