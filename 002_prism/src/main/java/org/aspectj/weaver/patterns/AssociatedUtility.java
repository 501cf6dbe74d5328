/*
 * Emits reusable bytecode fragments for building association loops. Code appended to loopIl forms
 * the forward part, while backLoopIl collects the back-jumps of nested loops, starting from a
 * single NOP. Branch helpers jump either to the next handle given at construction or to the
 * current loop's exit. The invoke helpers append calls on HashMap, ArrayList, Collection and
 * Iterator that expect their receiver on the operand stack. Temporaries come from the
 * VarGenerator, and the print helpers emit debug output according to a system property.
 */
package org.aspectj.weaver.patterns;

import java.util.List;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;
import org.aspectj.weaver.TypeX;
import org.aspectj.weaver.bcel.BcelShadow;
import org.aspectj.weaver.bcel.BcelVar;
import org.aspectj.weaver.bcel.Utility;

/**
 * Commonish bytecode bit generation.
 */
public class AssociatedUtility {
	private InstructionFactory factory;
	
	private InstructionList loopIl;
	private InstructionList backLoopIl;
	/**
	 * Branch target for failIfEq and failIfNull, supplied by the caller.
	 */
	private InstructionHandle next;
	private AssociatedPointcut.VarGenerator varGen;
	
	/**
	 * Set by the latest beginLoop: the loop's head instruction and the place an exhausted loop
	 * jumps to.
	 */
	private InstructionHandle loopBegin;
	private InstructionHandle loopFail;
	
	public AssociatedUtility(InstructionFactory factory, InstructionHandle next, AssociatedPointcut.VarGenerator varGen) {
		this.factory = factory;
		this.loopIl = new InstructionList();
		this.backLoopIl = new InstructionList();
		// The NOP gives backLoopIl a start handle before any loop exists, so the first beginLoop
		// has a loopFail target.
		backLoopIl.append(InstructionConstants.NOP);
		this.varGen = varGen;
		this.next = next;
	}
	
	public InstructionList getLoopIl() { return loopIl; }
	public InstructionList getBackLoopIl() { return backLoopIl; }
	
	/**
	 * Pops an int and jumps to next when it is zero, such as a false left by an equals or hasNext
	 * call.
	 */
	public void failIfEq() {
		loopIl.append(InstructionFactory.createBranchInstruction(Constants.IFEQ, next));	
	}
	
	/**
	 * Pops a reference and jumps to next when it is null.
	 */
	public void failIfNull() {
		loopIl.append(InstructionFactory.createBranchInstruction(Constants.IFNULL, next));
	}
	
	/**
	 * loopIl must be non-empty, since its last instruction becomes the loop head. Each new GOTO
	 * goes in front of earlier ones, so two loops give [GOTO head2, GOTO head1, NOP]; the inner
	 * loopFail is GOTO head1, so leaving the inner loop resumes the outer one, while the outermost
	 * exits to the NOP.
	 */
	public void beginLoop() {
		loopBegin = loopIl.getEnd();
		loopFail = backLoopIl.getStart();
		backLoopIl.insert(InstructionFactory.createBranchInstruction(Constants.GOTO, loopBegin));
		
	}
	
	/**
	 * Pops an int; zero leaves the current loop through loopFail.
	 */
	public void failLoopIfEq() {
		loopIl.append(InstructionFactory.createBranchInstruction(Constants.IFEQ, loopFail));
	}	
	
	/**
	 * Expects receiver and argument on the stack and leaves a boolean int.
	 */
	public void invokeEquals(InstructionList il) {
		il.append(factory.createInvoke("java.lang.Object", "equals", Type.BOOLEAN, 
            new Type[] {Type.OBJECT}, 
            Constants.INVOKEVIRTUAL));
	}
	
	public void invokeMapGet(InstructionList il) {
		il.append(factory.createInvoke("java.util.HashMap", "get", Type.OBJECT, 
            new Type[] {Type.OBJECT}, 
            Constants.INVOKEVIRTUAL));
	}
	
	public void invokeMapValuesIterator(InstructionList il) {
		il.append(factory.createInvoke("java.util.HashMap", "values", new ObjectType("java.util.Collection"), 
            new Type[] {}, 
            Constants.INVOKEVIRTUAL));
		il.append(factory.createInvoke("java.util.Collection", "iterator", new ObjectType("java.util.Iterator"), 
            new Type[] {}, 
            Constants.INVOKEINTERFACE));
	}
	
	public void invokeHasNext(InstructionList il) {
		il.append(factory.createInvoke("java.util.Iterator", "hasNext", Type.BOOLEAN, 
            new Type[] {}, 
            Constants.INVOKEINTERFACE));
	}
	
	public void invokeNext(InstructionList il) {
		il.append(factory.createInvoke("java.util.Iterator", "next", Type.OBJECT,
            new Type[] {}, 
            Constants.INVOKEINTERFACE));
	}
	
	public void invokeArrayIterator(InstructionList il) {
		il.append(factory.createInvoke("java.util.ArrayList", "iterator", new ObjectType("java.util.Iterator"), 
            new Type[] {}, 
            Constants.INVOKEVIRTUAL));
	}
	
	/**
	 * clone returns Object, so the cast restores the ArrayList type for later virtual calls.
	 */
	public void invokeArrayClone(InstructionList il) {
		il.append(factory.createInvoke("java.util.ArrayList", "clone", Type.OBJECT, 
            new Type[] {}, 
            Constants.INVOKEVIRTUAL));
		il.append(factory.createCast(Type.OBJECT, new ObjectType("java.util.ArrayList")));
	}	
	
	
	
	/**
	 * Only HashMap, iterating its values, and ArrayList are handled; for any other type nothing is
	 * appended.
	 */
	public void invokeIterator(InstructionList il, TypeX type) {
		if (type.equals(TypeX.forName("java.util.HashMap"))) {
			invokeMapValuesIterator(il);
		} else if (type.equals(TypeX.forName("java.util.ArrayList"))) {
			invokeArrayIterator(il);
		}
	}
	
	/**
	 * Turns the map on the stack into new ArrayList(map.values()). The collection is held in a
	 * temporary because NEW and DUP must come before the constructor argument; the new list is
	 * left on the stack.
	 */
	public void invokeMapValuesList(InstructionList il, BcelShadow shadow) {
		// the map is on the stack
		il.append(factory.createInvoke("java.util.HashMap", "values", new ObjectType("java.util.Collection"), 
            new Type[] {}, 
            Constants.INVOKEVIRTUAL));
		BcelVar var = varGen.genTempVar(TypeX.forName("java.util.Collection"));
		var.appendStore(il, factory);
		
		il.append(factory.createNew(new ObjectType("java.util.ArrayList")));
		il.append(InstructionFactory.createDup(1));
		var.appendLoad(il, factory);
		il.append(factory.createInvoke("java.util.ArrayList", "<init>", Type.VOID, 
            new Type[] {new ObjectType("java.util.Collection")}, 
            Constants.INVOKESPECIAL));
	}
	
	// wrap the var in a new single-element list
	public void invokeVarToList(InstructionList il, BcelVar var, BcelShadow shadow) {
		il.append(factory.createNew(new ObjectType("java.util.ArrayList")));
		il.append(InstructionFactory.createDup(1));
		il.append(factory.createInvoke("java.util.ArrayList", "<init>", Type.VOID, 
            new Type[] {}, 
            Constants.INVOKESPECIAL));
		// The list is kept in a temporary so it can be loaded twice, once as the receiver of add
		// and once as the result; add's boolean is popped, leaving only the list.
		BcelVar tempVar = varGen.genTempVar(TypeX.forName("java.util.ArrayList"));
		tempVar.appendStore(il, factory);
		tempVar.appendLoad(il, factory);
		var.appendLoad(il, factory);
		il.append(factory.createInvoke("java.util.ArrayList", "add", Type.BOOLEAN, 
			new Type[] {Type.OBJECT}, 
			Constants.INVOKEVIRTUAL));
		il.append(InstructionFactory.POP);
		tempVar.appendLoad(il, factory);		
	}
	
	/**
	 * Leaves a new empty ArrayList on the stack.
	 */
	public void invokeNewList(InstructionList il) {
		il.append(factory.createNew(new ObjectType("java.util.ArrayList")));
		il.append(InstructionFactory.createDup(1));
		il.append(factory.createInvoke("java.util.ArrayList", "<init>", Type.VOID, 
            new Type[] {}, 
            Constants.INVOKESPECIAL));
	}
	
	/**
	 * Reads the aspect's static int lock-count field, adds one and writes it back;
	 * decrementLockCount does the same with subtraction.
	 */
	public void incrementLockCount(PerObjects perObjects) {
		loopIl.append(factory.createGetStatic(perObjects.getAspectType().getName(), perObjects.getLockCountField().getName(), Type.INT));
		loopIl.append(InstructionConstants.ICONST_1);
		loopIl.append(InstructionConstants.IADD);
		loopIl.append(factory.createPutStatic(perObjects.getAspectType().getName(), perObjects.getLockCountField().getName(), Type.INT));
	}
	
	public void decrementLockCount(PerObjects perObjects) {
		loopIl.append(factory.createGetStatic(perObjects.getAspectType().getName(), perObjects.getLockCountField().getName(), Type.INT));
		loopIl.append(InstructionConstants.ICONST_1);
		loopIl.append(InstructionConstants.ISUB);
		loopIl.append(factory.createPutStatic(perObjects.getAspectType().getName(), perObjects.getLockCountField().getName(), Type.INT));				
	}
	
	/**
	 * Callback for bindAssocVariable: getVar picks the local that receives a value, and postStore
	 * runs after the store and does nothing by default.
	 */
	public abstract static class VarMaker {
		public abstract BcelVar getVar(AssociatedPointcut.AssociationVar var);
		public void postStore(AssociatedPointcut.AssociationVar var, BcelVar argVar) { }
	}
	
	public void bindAssocVariable(
		AssociatedPointcut.AssociatedTest test,
		ExposedState exposedState, 
		InstructionList loopIl, 
		BcelVar assocVar, 
		BcelShadow shadow, 
		PerObjects perObjects, 
		VarMaker varMaker,
		InstructionFactory factory
	) {
		// The loopIl and factory parameters hide the fields, so code goes to the list that is
		// passed in.
		test.register();			
		List params = test.getPointcut().getParameters();
		for (int vi = 0; vi < params.size(); vi++) {
		    AssociatedPointcut.AssociationVar var = (AssociatedPointcut.AssociationVar)params.get(vi);
			// A parameter is bound only if it is free with no exposed value yet, or if its exposed
			// entry is a FreeVar placeholder; others are skipped.
			if (
				(var.isFree && exposedState.get(var.formalIndex) == null) ||
				(exposedState.get(var.formalIndex) instanceof AssociatedPointcut.FreeVar)
			) {
				BcelVar argVar = varMaker.getVar(var);
				// Loads the association object, reads the field for the var's associationIndex,
				// converts it from the member's return type to the local's type and stores it.
				assocVar.appendLoadAndConvert(loopIl, factory, assocVar.getType());
				loopIl.append(factory.createGetField(
					assocVar.getType().getName(), 
					perObjects.getAssociatedMember(var.associationIndex).getName(), 
					new ObjectType(perObjects.getAssociatedMember(var.associationIndex).getReturnType().getName())
				));
				Utility.appendConversion(
					loopIl, factory, 
					perObjects.getAssociatedMember(var.associationIndex).getReturnType().resolve(shadow.getWorld()),
					argVar.getType()						
				);
				argVar.appendStore(loopIl, factory);
				varMaker.postStore(var, argVar);
			}
		}
	}
	

	
	public void print(Object obj) {
		print(loopIl, factory, obj);
	}
	
	public void println() {
		println(loopIl, factory);
	}

	/**
	 * A missing property or "off" gives 0, "compile" gives 1 and "run" gives 2; any other value
	 * counts as 0.
	 */
	private static int getDebugLevel() {
		String flag = System.getProperty("org.aspectj.weaver.patterns.AssociatedUtility.debug");		
		if (flag == null || flag.equals("off")) {
			return 0;
		} else if (flag.equals("compile")) {
			return 1;
		} else if (flag.equals("run")) {
			return 2;
		} else {
			return 0;
		}
	}
	
	/**
	 * Level 1 only prints obj to standard output during weaving. Level 2 also appends code that at
	 * run time prints it to System.err through a new StringBuffer's append(Object).
	 */
	public static void print(InstructionList loopIl, InstructionFactory factory, Object obj) {
		int dlevel = getDebugLevel();
		if (dlevel < 1) return;
		System.out.print(obj);
		if (dlevel < 2) return;
		
		loopIl.append(InstructionConstants.NOP);
		loopIl.append(factory.createGetStatic("java.lang.System", "err", new ObjectType("java.io.PrintStream")));
		loopIl.append(factory.createNew(new ObjectType("java.lang.StringBuffer")));
		loopIl.append(InstructionFactory.createDup(1));
		loopIl.append(factory.createInvoke("java.lang.StringBuffer", "<init>", Type.VOID, 
            new Type[] {}, 
            Constants.INVOKESPECIAL));
		
		// An Instruction is appended as is and must push the value itself; a BcelVar is loaded,
		// and anything else becomes a string constant.
		if (obj instanceof Instruction) {
			loopIl.append((Instruction)obj);
		} else if (obj instanceof BcelVar) {
			((BcelVar)obj).appendLoad(loopIl, factory);
		} else {
			loopIl.append(new PUSH(factory.getConstantPool(), "" + obj));
		}
		
		loopIl.append(factory.createInvoke("java.lang.StringBuffer", "append", new ObjectType("java.lang.StringBuffer"), 
            new Type[] {Type.OBJECT}, 
            Constants.INVOKEVIRTUAL));
		
		loopIl.append(factory.createInvoke("java.io.PrintStream", "print", Type.VOID, 
            new Type[] {Type.OBJECT}, 
            Constants.INVOKEVIRTUAL));
		loopIl.append(InstructionConstants.NOP);
	}
	
	static int print_count = 0;
	
	/**
	 * At level 1 or above, each call takes the next number from print_count and prints it as "
	 * <n>" before the newline; at level 2, print puts the same tag into the emitted code.
	 */
	public static void println(InstructionList loopIl, InstructionFactory factory) {
		int dlevel = getDebugLevel();
		if (dlevel < 1) return;
		
		int n = print_count;
		print_count++;
		print(loopIl, factory, " <" + n + ">");
		System.out.println();
		if (dlevel < 2) return;
		loopIl.append(InstructionConstants.NOP);
		loopIl.append(factory.createGetStatic("java.lang.System", "err", new ObjectType("java.io.PrintStream")));
		loopIl.append(factory.createInvoke("java.io.PrintStream", "println", Type.VOID, 
            new Type[] {}, 
            Constants.INVOKEVIRTUAL));
		loopIl.append(InstructionConstants.NOP);
	}
}
