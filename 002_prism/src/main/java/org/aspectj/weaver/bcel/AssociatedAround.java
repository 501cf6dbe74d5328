/*
 * Weaves around advice for a pointcut whose left operand is a PerObjects pattern, by emitting
 * bytecode at the shadow and generating a chain of closure classes. The test is split into Or
 * disjuncts, and for each one getIterator emits code that fills an ArrayList local with aspect
 * instances reached from the exposed objects; listVars and makers grow together, so entry i of
 * each belongs to the same disjunct. run(Test) then builds one closure class per list, packs the
 * shadow's this, target, arguments and join point into a state array, and calls the first
 * closure's run. Each generated run method takes one aspect from its list and checks the residual
 * test and the aspect's enabled field. It then either invokes the advice with a closure for the
 * next element, or moves on to the next element, the next list, or finally the join point closure.
 */
package org.aspectj.weaver.bcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import org.aspectj.weaver.ResolvedTypeX;
import org.aspectj.weaver.TypeX;
import org.aspectj.weaver.World;
import org.aspectj.weaver.ast.And;
import org.aspectj.weaver.ast.Call;
import org.aspectj.weaver.ast.CallExpr;
import org.aspectj.weaver.ast.Expr;
import org.aspectj.weaver.ast.FieldGetCall;
import org.aspectj.weaver.ast.Instanceof;
import org.aspectj.weaver.ast.Not;
import org.aspectj.weaver.ast.Or;
import org.aspectj.weaver.ast.Test;
import org.aspectj.weaver.ast.Var;
import org.aspectj.weaver.patterns.AndPointcut;
import org.aspectj.weaver.patterns.AssociatedPointcut;
import org.aspectj.weaver.patterns.AssociatedUtility;
import org.aspectj.weaver.patterns.ExposedState;
import org.aspectj.weaver.patterns.PerObjects;

/**
 * Every generator method reads the fields that the public run method sets, so none of them works
 * until run has set them.
 */
public class AssociatedAround {
	/**
	 * Bytecode emitted at the shadow: one list-building block per disjunct, followed by closure
	 * creation and the call to its run; the public run appends it to the shadow's range.
	 */
	private InstructionList il;
	private BcelAdvice advice;
	private BcelShadow shadow;
	private ExposedState exposedState;
	private PerObjects perObjects;
	/**
	 * One ArrayList temp per Or disjunct, in left-to-right order; entry i is the list that closure
	 * class i walks and keeps in its field aspects<i>.
	 */
	private List listVars;
	/**
	 * One AssociatedListMaker per disjunct, added in the same order as listVars, so makers.get(i)
	 * holds the pre test, post test and associations for closure i.
	 */
	private List makers;
	
	public AssociatedAround() {}
	
	public InstructionList getInstructionList() { return il; }

	/**
	 * Assumes the advice pointcut is an AndPointcut whose left operand is a PerObjects; any other
	 * shape fails the casts with a ClassCastException.
	 */
	public void run(BcelAdvice advice, BcelShadow shadow, Test pointcutTest, ExposedState exposedState) {
		perObjects = (PerObjects)((AndPointcut)advice.getPointcut()).getLeft();

		Test t = (new AssociatedPointcut.NormalizeVisitor()).run(pointcutTest);
		
		il = new InstructionList();
		this.advice = advice;
		this.shadow = shadow;
		this.exposedState = exposedState;
		
		run(t);
		// The generated instructions go at the end of the shadow's range, after every field the
		// generators read has been set above.
		shadow.getRange().append(getInstructionList());
	}
	
	/**
	 * jpClosure is null until run(Test) creates it, so calling this earlier throws a
	 * NullPointerException; every associated closure class name is derived from it.
	 */
	public String getClosureName() {return jpClosure.className; }
	
	/**
	 * Closure for the original join point; the run method of the last associated closure falls
	 * back to it.
	 */
	private ClosureInfo jpClosure = null;
	/**
	 * Cache of generated closure classes indexed by list number; makeClosureClass fills slots
	 * lazily so each class is built once.
	 */
	private ClosureInfo[] closures = null;
	
	/**
	 * Emits new Closure0(state, 0, list0, list1, ...).run(runArgs) and converts the returned
	 * Object to the shadow's return type. The pushed argument order must match what
	 * makeClosureClass declares: the state array, the start index, then every list var in order.
	 */
	public void run(Test t) { 
		this.listVars = new ArrayList();
		this.makers = new ArrayList();
			
		// Must come first: the closure count and constructor types come from listVars, and the
		// closures' tests come from makers.
		runMakeList(t);
		
		jpClosure = shadow.makeAssociatedAroundClosureClass(advice);
		closures = new ClosureInfo[listVars.size()];
		ClosureInfo info = makeClosureClass(0);
		il.append(shadow.getFactory().createNew(new ObjectType(info.className)));
		il.append(InstructionConstants.DUP);
		appendStateArgument();
		// Start index 0: the first closure begins with the first aspect in list 0.
		il.append(InstructionConstants.ICONST_0);
		for (Iterator iter = listVars.iterator(); iter.hasNext();) {
			BcelVar var = (BcelVar)iter.next();
			var.appendLoad(il, shadow.getFactory());
		}
		il.append(Utility.createInvoke(shadow.getFactory(), info.constructor));
		appendRunArgument();
		il.append(Utility.createInvoke(shadow.getFactory(), info.runMethod));
		Utility.appendConversion(
			il, 
			shadow.getFactory(),
			shadow.getWorld().resolve(TypeX.OBJECT),
			shadow.getWorld().resolve(shadow.getReturnType())
		);
	}
	
	//generate State argument
	private void appendStateArgument() {
		InstructionFactory fact = shadow.getFactory();
		BcelVar thisVar;
		if(shadow.hasThis())  {
			thisVar = (BcelVar)shadow.getThisVar();
		} else {
			thisVar = null;
		}
		BcelVar targetVar;
		if(shadow.hasTarget()) {
			targetVar = (BcelVar)shadow.getTargetVar();
		} else {
			targetVar = null;
		}
		BcelVar thisJoinPointVar = shadow.getAssociatedThisJoinPointVar();
		BcelVar arrayVar = shadow.genTempVar(TypeX.OBJECTARRAY);
		InstructionList ail = new InstructionList();
		// Counts the arguments plus this, target and thisJoinPoint when present; a target
		// identical to this is stored once. Example: an instance call with distinct this and
		// target, two arguments and no thisJoinPoint gives 2+1+1+0 = 4 slots, filled as this=0,
		// target=1, args=2 and 3.
		int alen = shadow.getArgCount()
			+ (thisVar == null?0:1)
			+ (targetVar == null || thisVar == targetVar?0:1)
			+ (thisJoinPointVar == null?0:1);
		ail.append(Utility.createConstant(fact, alen));
		ail.append(fact.createNewArray(Type.OBJECT, (short)1));
		arrayVar.appendStore(ail, fact);
		int stateIndex = 0;
		if(thisVar != null) {
			appendConvertableArrayStore(ail, arrayVar, stateIndex, thisVar);
			// Each stored var records its slot so generated closure code can read the value back
			// from the state field inherited from AroundClosure.
			thisVar.setPositionInAroundState(stateIndex);
			stateIndex++;
		}
		if(targetVar != null) {
			if(targetVar != thisVar) { 
				appendConvertableArrayStore(ail, arrayVar, stateIndex, targetVar);
				targetVar.setPositionInAroundState(stateIndex);
				stateIndex++;
			}
		}		
		int len = shadow.getArgCount();
		for (int i = 0; i < len; i++) {
			BcelVar argVar = (BcelVar)shadow.getArgVar(i);
			appendConvertableArrayStore(ail, arrayVar, stateIndex, argVar);
			argVar.setPositionInAroundState(stateIndex);
			stateIndex++;
		}
		if(thisJoinPointVar != null) {
			appendConvertableArrayStore(ail, arrayVar, stateIndex, thisJoinPointVar);
			thisJoinPointVar.setPositionInAroundState(stateIndex);
			stateIndex++;
		}
		// Leaves the filled array on the operand stack as the closure constructor's first
		// argument.
		arrayVar.appendLoad(ail, fact);
		il.append(ail);
	}

	/**
	 * Emits array[stateIndex] = value, converting the value to the array's component type; a null
	 * var or an AssociatedPointcut.FreeVar stores null and is never loaded.
	 */
	private void appendConvertableArrayStore(
		InstructionList ail, 
		BcelVar arrayVar,
		int stateIndex, 
		BcelVar thisVar) 
	{
		InstructionFactory fact = shadow.getFactory();
		ResolvedTypeX convertToType = arrayVar.getType().getResolvedComponentType();
		
		arrayVar.appendLoad(ail, fact);
		ail.append(Utility.createConstant(fact, stateIndex));
		if (thisVar == null || thisVar instanceof AssociatedPointcut.FreeVar) {
			ail.append(InstructionConstants.ACONST_NULL);
		} else {
			thisVar.appendLoad(ail, fact);
			Utility.appendConversion(ail, fact, thisVar.getType(), convertToType);
		}
		ail.append(InstructionFactory.createArrayStore(BcelWorld.makeBcelType(convertToType)));
	}

	/**
	 * Same store, but the value comes from varIl, whose result is taken as varType before
	 * conversion; varIl is appended into ail and becomes part of it.
	 */
	private void appendConvertableArrayStore(
			InstructionList ail, BcelVar arrayVar, int stateIndex, ResolvedTypeX varType, InstructionList varIl)
	{
		InstructionFactory fact = shadow.getFactory();
		ResolvedTypeX convertToType = arrayVar.getType().getResolvedComponentType();
		
		arrayVar.appendLoad(ail, fact);
		ail.append(Utility.createConstant(fact, stateIndex));
		ail.append(varIl);
		Utility.appendConversion(ail, fact, varType, convertToType);
		ail.append(InstructionFactory.createArrayStore(BcelWorld.makeBcelType(convertToType)));
	}

	//Returns how many arguments advice.runMethod() gets
	private int getRunArgumentSize() {
		int alen = 0;
		BcelVar[] exposedVars = advice.getExposedStateAsBcelVars();
		int exposedVarsLen = 0;
		for (int i = 0; i < exposedVars.length; i++) {
			if(exposedVars[i] != null) {
				exposedVarsLen++;
			}
		}
		alen += exposedVarsLen;
		// Flags 4, 2 and 8 each add one slot, filled by appendRunArgument in the order 4, 2, 8.
		// Example: three non-null exposed vars with flags 4|2 give 5.
		if((advice.getAroundExtraParameterFlags() & 4) != 0) { alen++; }
		if((advice.getAroundExtraParameterFlags() & 2) != 0) { alen++; }
		if((advice.getAroundExtraParameterFlags() & 8) != 0) { alen++; }
		return alen;
	}
	
	//generate RunMethod argument
	private void appendRunArgument() {
		int alen = getRunArgumentSize();
		BcelVar[] exposedVars = advice.getExposedStateAsBcelVars();
		InstructionFactory fact = shadow.getFactory();
		BcelVar arrayVar = shadow.genTempVar(TypeX.OBJECTARRAY);
		il.append(Utility.createConstant(fact, alen));
		il.append(fact.createNewArray(Type.OBJECT, (short)1));
		arrayVar.appendStore(il, fact);
		int exposedVarsLen = 0;
		for (int i = 0; i < exposedVars.length; i++) {
			if(exposedVars[i] != null) {
				exposedVarsLen++;
			}
		}
		
		int i;
		// Fills slots 0 to count-1 from the first count entries of exposedVars, where count is the
		// number of non-null entries; i then carries on as the next free slot for the
		// flag-selected extras.
		for (i = 0; i < exposedVarsLen; i++) {
			appendConvertableArrayStore(il, arrayVar, i, exposedVars[i]);
		}
		if((advice.getAroundExtraParameterFlags() & 4) != 0) { 
			appendConvertableArrayStore(
				il, 
				arrayVar,
				i++, 
				shadow.getThisJoinPointStaticPartBcelVar());
		}
		if((advice.getAroundExtraParameterFlags() & 2) != 0) { 
			appendConvertableArrayStore(
				il,
				arrayVar,
				i++, 
				shadow.getThisJoinPointVar().getType(),
				shadow.loadThisJoinPoint());
		}
		if((advice.getAroundExtraParameterFlags() & 8) != 0) { 
			appendConvertableArrayStore(
				il, 
				arrayVar,
				i++, 
				shadow.getThisEnclosingJoinPointStaticPartBcelVar());
		}
		// The array is left on the stack as the argument to the first closure's run method.
		arrayVar.appendLoad(il, fact);		
	}
	
	/**
	 * Visits Or nodes left before right, so each non-Or leaf is one disjunct. For each leaf it
	 * appends that disjunct's list code to il and records its maker, and getIterator adds the
	 * matching list var. Only the first association of each disjunct drives its list.
	 */
	private void runMakeList(Test t) {
		if(t instanceof Or) {
			runMakeList(((Or)t).getLeft());
			runMakeList(((Or)t).getRight());
		} else {
			AssociatedPointcut.AssociatedListMaker maker = new AssociatedPointcut.AssociatedListMaker();
			maker.run(t);
			List assocs = maker.getAssocs(); 
			Test preTest = maker.getPre();
			il.append(getIterator((AssociatedPointcut.AssociatedTest)assocs.get(0), listVars, preTest));
			makers.add(maker);
		}
	}
	
	/**
	 * After assembly the layout is: loopIl (pre-test and the association walk, ending in a jump to
	 * the final NOP), then the start NOP, util.invokeNewList, the final NOP and a store into a new
	 * ArrayList temp. The pre-test's false branch targets the start NOP, and util is built with
	 * that handle too.
	 */
	private InstructionList getIterator(
		AssociatedPointcut.AssociatedTest test, 
		List listVars,
		Test preTest)
	{
		InstructionList loopBody = new InstructionList();
		loopBody.append(InstructionConstants.NOP);
		AssociatedUtility util = new AssociatedUtility(
			shadow.getFactory(), loopBody.getStart(), AssociatedPointcut.makeVarGen(shadow)
		);
		World world = shadow.getIWorld();
		InstructionFactory factory = shadow.getFactory();
		InstructionList loopIl = util.getLoopIl();
		
		// The binding pattern is a chain of lookups. Step 0 maps an exposed object to its aspect
		// data, later bound steps index into maps, and a HashMap or ArrayList type at step i-1
		// turns the current value into a list.
		PerObjects.BindingPattern pattern = test.register();
		loopIl.append(BcelRenderer.renderTest(factory, shadow.getWorld(), preTest, null, loopBody.getStart()));
		BcelVar assocVar = null;
		boolean listed = false;
		boolean useMapValues = false;
		for (int i = 0; i < pattern.size(); i++) {
			ResolvedTypeX srcType;
			// Step 0 loads the exposed object for mapping 0, converted to the per-object source
			// type, and fetches its aspect data. It stores one copy in assocVar and passes the
			// duplicate to util.failIfNull.
			if(i == 0) {
				srcType = pattern.getPerObjectsTypeXAt(pattern.getMappingIndexAt(i)).resolve(world);
				AssociatedPointcut.AssociationVar var = pattern.getMappingVarAt(i);
				BcelVar bv = (BcelVar)exposedState.get(var.formalIndex);
				bv.appendLoadAndConvert(loopIl, factory, srcType);
				pattern.appendGetAspectsInstructions(loopIl, factory, world);

				loopIl.append(InstructionConstants.DUP);
				assocVar = shadow.genTempVar(pattern.getTypeAt(i));
				assocVar.appendStore(loopIl, factory);
				util.failIfNull();
			} else if(i < pattern.associatedSize() && ! pattern.getMappingVarAt(i).isFree) {
				assocVar.appendLoad(loopIl, factory);
				srcType = pattern.getPerObjectsTypeXAt(pattern.getMappingIndexAt(i)).resolve(world);
				AssociatedPointcut.AssociationVar var = pattern.getMappingVarAt(i);
				BcelVar bv = (BcelVar)exposedState.get(var.formalIndex);
				bv.appendLoadAndConvert(loopIl, factory, srcType);
				util.invokeMapGet(loopIl);
				loopIl.append(InstructionConstants.DUP);
				TypeX storeType = pattern.getTypeAt(i);
				if(! assocVar.getType().equals(storeType)) {
					assocVar = shadow.genTempVar(storeType, "aa$assoc$" + i);
				}
				loopIl.append(factory.createCast(Type.OBJECT, new ObjectType(assocVar.getType().getName()))); 
				assocVar.appendStore(loopIl, factory);
				util.failIfNull();
			} else if(useMapValues) {
				AssociatedUtility.print(loopIl, factory, "getIterator-type-is-list-of-list: valueType=");
				AssociatedUtility.print(loopIl, factory, pattern.getTypeAt(i - 1));
				AssociatedUtility.print(loopIl, factory, " i=" + i);
				AssociatedUtility.println(loopIl, factory);
				appendExpandedList(util, pattern.getTypeAt(i - 1));
				
			} else if(pattern.getTypeAt(i - 1).equals(TypeX.forName("java.util.HashMap"))) {
				AssociatedUtility.print(loopIl, factory, "getIterator-type-is-map: assocVar=");
				AssociatedUtility.print(loopIl, factory, assocVar);
				AssociatedUtility.print(loopIl, factory, " i=" + i);
				AssociatedUtility.println(loopIl, factory);
				assocVar.appendLoad(loopIl, factory);
				util.invokeMapValuesList(loopIl, shadow);
				listed = true;								
				useMapValues = true;
			} else if(pattern.getTypeAt(i - 1).equals(TypeX.forName("java.util.ArrayList"))) {
				AssociatedUtility.print(loopIl, factory, "getIterator-type-is-list: assocVar=");
				AssociatedUtility.print(loopIl, factory, assocVar);
				AssociatedUtility.print(loopIl, factory, " i=" + i);
				AssociatedUtility.println(loopIl, factory);
				assocVar.appendLoad(loopIl, factory);
				util.invokeArrayClone(loopIl);
				listed = true;
			}
		}
		
		// When no step produced a list, the last associated value itself is turned into a list.
		if(! listed) {			
			util.invokeVarToList(loopIl, assocVar,shadow);
		}
		util.invokeNewList(loopBody);
		loopBody.append(InstructionConstants.NOP);		
		// The success path skips the fallback at the start NOP and lands on the final NOP, where
		// the list on the stack is stored.
		loopIl.append(InstructionFactory.createBranchInstruction(Constants.GOTO, loopBody.getEnd()));
		// insert places loopIl before the start NOP, so the fallback runs only when a branch
		// targets that handle.
		loopBody.insert(loopIl);
		BcelVar var = shadow.genTempVar(TypeX.forName("java.util.ArrayList"));		
		var.appendStore(loopBody, factory);
		// Adding the var here is what gives closure class i its list and a constructor parameter.
		listVars.add(var);
		
		return loopBody;
	}

	/**
	 * Emits a nested loop over the collection on the stack that casts each element to valueType
	 * and adds every element of that inner collection to a new ArrayList. The flat list is left on
	 * baseUtil's loop list. Example: [[a,b],[c]] becomes [a,b,c].
	 */
	private void appendExpandedList(AssociatedUtility baseUtil, TypeX valueType) {
		InstructionFactory fact = shadow.getFactory();
		// This NOP is the outer loop's exit target; the loop code is inserted before it, and the
		// result is loaded after it.
		baseUtil.getLoopIl().append(InstructionConstants.NOP);
		InstructionHandle next = baseUtil.getLoopIl().getEnd();
		AssociatedUtility util = new AssociatedUtility(fact, next, AssociatedPointcut.makeVarGen(shadow));
		InstructionList il = util.getLoopIl();
		BcelVar result = shadow.genTempVar(TypeX.forName("java.util.ArrayList"));
		// The result list is stored before the iterator is taken, so the source collection
		// underneath stays on the stack for invokeArrayIterator.
		util.invokeNewList(il);
		result.appendStore(il, fact);
		
		BcelVar iterVar = shadow.genTempVar(TypeX.forName("java.util.Iterator"));
		util.invokeArrayIterator(il);
		iterVar.appendStore(il, fact);
		iterVar.appendLoad(il, fact);
		
		util.beginLoop();
		util.invokeHasNext(il);
		util.failLoopIfEq();
		iterVar.appendLoad(il, fact);
		util.invokeNext(il);
		
		// cast the element to the value type
		il.append(fact.createCast(Type.OBJECT, new ObjectType(valueType.getName()))); 
		BcelVar sublist = shadow.genTempVar(valueType);
		sublist.appendStore(il, fact);
		
		// subNext is the inner loop's exit; subLoopIl is inserted before it, so the outer loop
		// resumes once the inner one ends.
		il.append(InstructionConstants.NOP);
		InstructionHandle subNext = il.getEnd();
		AssociatedUtility subUtil = new AssociatedUtility(fact, subNext, AssociatedPointcut.makeVarGen(shadow));
		BcelVar subIterVar = shadow.genTempVar(TypeX.forName("java.util.Iterator"));
		InstructionList subLoopIl = subUtil.getLoopIl();
		sublist.appendLoad(subLoopIl, fact);
		subUtil.invokeIterator(subLoopIl, valueType);
		subIterVar.appendStore(subLoopIl, fact);
		subIterVar.appendLoad(subLoopIl, fact);
		
		subUtil.beginLoop();
		subUtil.invokeHasNext(subLoopIl);
		subUtil.failLoopIfEq();
		result.appendLoad(subLoopIl, fact);
		subIterVar.appendLoad(subLoopIl, fact);		
		subUtil.invokeNext(subLoopIl);
		
		subLoopIl.append(
			fact.createInvoke("java.util.ArrayList", "add", Type.BOOLEAN,	new Type[] { Type.OBJECT }, Constants.INVOKEVIRTUAL));
		// ArrayList.add returns a boolean, which is popped to keep the stack balanced across
		// iterations.
		subLoopIl.append(InstructionConstants.POP);
		subLoopIl.append(subUtil.getBackLoopIl());
		il.insert(subNext, subLoopIl);
		il.append(util.getBackLoopIl());
		
		baseUtil.getLoopIl().insert(next, il);
		result.appendLoad(baseUtil.getLoopIl(), fact);
	}
	
	/**
	 * Generated closure class for one list index, with its constructor and run method, cached in
	 * closures.
	 */
	public static class ClosureInfo {
		public int index;
		public LazyClassGen closureClass;
		public LazyMethodGen constructor;
		public LazyMethodGen runMethod;
		public String className;
	}

	/**
	 * Creates the AroundClosure subclass that walks list index, or returns it from the cache. The
	 * slot is filled before the run method is built, because building it asks for this index again
	 * through appendNewClosure and for index+1 recursively; the recursion stops at the last list.
	 */
	private ClosureInfo makeClosureClass(int index) {
		if(closures[index] != null) {
			return closures[index];
		}
		ClosureInfo info = new ClosureInfo();

		info.index = index;
		closures[index] = info;

		String superClassName = "org.aspectj.runtime.internal.AroundClosure";
		Type objectArrayType = new ArrayType(Type.OBJECT, 1);

		// Example: if the join point closure is named X, list 1 gets class X$Associated1.
		String className = getClosureName() + "$Associated" + index;
		info.className = className;
		LazyClassGen closureClass = new LazyClassGen(
			className,
			superClassName, 
			shadow.getEnclosingClass().getFileName(),
			Constants.ACC_PUBLIC, 
			new String[0]
		);
		InstructionFactory fact = new InstructionFactory(closureClass.getConstantPoolGen());
		
		info.closureClass = closureClass;
		
		// The constructor takes the state array, the start position in this list, then the lists
		// from index onward. Example: three lists and index 1 give (Object[], int, list1, list2).
		Type[] constructorArgs = new Type[listVars.size() - index + 2];
		constructorArgs[0] = objectArrayType;
		constructorArgs[1] = Type.INT;
		for (int i = index; i < listVars.size(); i++) {
			int cindex = i - index + 2;
			constructorArgs[cindex] = new ObjectType(((BcelVar)listVars.get(i)).getType().getName());
		}
		closureClass.addField(new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_TRANSIENT, Type.INT, "index", closureClass.getConstantPoolGen()).getField(), null);
		for (int i = index; i < listVars.size(); i++) {
			int cindex = i - index + 2;
			// Field names use the global list number i, not cindex, so closure 1 has aspects1 and
			// aspects2 but no aspects0.
			closureClass.addField(new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_TRANSIENT, constructorArgs[cindex], "aspects" + i, closureClass.getConstantPoolGen()).getField(), null);
		}
		
		LazyMethodGen constructor = new LazyMethodGen(
			Constants.ACC_PUBLIC, Type.VOID, "<init>", constructorArgs, new String[0], closureClass
		);
		InstructionList cbody = constructor.getBody();
		cbody.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		cbody.append(InstructionFactory.createLoad(objectArrayType, 1));
		cbody.append(fact.createInvoke(superClassName, "<init>", Type.VOID, new Type[] { objectArrayType },  Constants.INVOKESPECIAL)); 
		cbody.append(InstructionFactory.createThis()); 
		cbody.append(InstructionFactory.createLoad(Type.INT, 2));
		cbody.append(fact.createPutField(className, "index", Type.INT));
		for (int i = index; i < listVars.size(); i++) {
			int cindex = i - index + 2;
			cbody.append(InstructionFactory.createThis()); 
			// Local slot cindex+1 because slot 0 is this, slot 1 the state array and slot 2 the
			// int index; each list reference takes one slot.
			cbody.append(InstructionFactory.createLoad(constructorArgs[cindex], cindex + 1));
			cbody.append(fact.createPutField(className, "aspects" + i, constructorArgs[cindex]));
		}
		cbody.append(InstructionFactory.createReturn(Type.VOID));
		closureClass.addMethodGen(constructor);
		// Set before makeClosureRunMethod, which emits calls to this constructor for the same
		// class.
		info.constructor = constructor;
		
		LazyMethodGen runMethod = new LazyMethodGen(
			Constants.ACC_PUBLIC, Type.OBJECT, "run", new Type[] {objectArrayType}, new String[0], closureClass
		);
		runMethod.getBody();
		makeClosureRunMethod(index, className, runMethod, fact, constructorArgs, superClassName);
		closureClass.addMethodGen(runMethod);
		// Adds the closure to the enclosing class as a generated inner class.
		shadow.getEnclosingClass().addGeneratedInner(closureClass);
		info.runMethod = runMethod;
		return info;
	}
	
	/**
	 * Layout of run(Object[]): loopIl (take the aspect at this.index, bind, test, call the advice,
	 * return), then failResidueIl (retry with the next element of the same list), then the fail
	 * NOP and failIl (go to the next list or run the join point). loopIl and failResidueIl both
	 * end in ARETURN, so neither falls into the next block.
	 */
	private void makeClosureRunMethod(
		int index, 
		String className,
		LazyMethodGen runMethod, 
		InstructionFactory fact, 
		Type[] constructorArgs, 
		String superClassName) 
	{	
		InstructionList mil = new InstructionList();
		mil.append(InstructionConstants.NOP);
		InstructionHandle fail = mil.getEnd();
		AssociatedUtility util = new AssociatedUtility(fact, fail, AssociatedPointcut.makeVarGen(shadow));
		InstructionList loopIl = util.getLoopIl();
		InstructionList failIl = new InstructionList();
		
		AssociatedUtility.print(loopIl, fact, "makeClosureRunMethod-appendGetAspects");
		AssociatedUtility.println(loopIl, fact);
		
		// A null list jumps straight to the fail path.
		appendGetAspects(loopIl, fact, className, constructorArgs[2], index);		
		util.failIfNull();
		appendGetAspects(loopIl, fact, className, constructorArgs[2], index);		
		loopIl.append(fact.createInvoke("java.util.ArrayList", "size", Type.INT, new Type[] {}, Constants.INVOKEVIRTUAL));
		appendGetIndex(loopIl, fact, className);
		// size <= index means this list is used up. Example: a list of two aspects with this.index
		// 2 branches to fail.
		loopIl.append(InstructionFactory.createBranchInstruction(Constants.IF_ICMPLE, fail));

		//get this aspect
		BcelVar aspectVar = new BcelVar(
				advice.getConcreteAspect(),
				runMethod.allocateLocal(new ObjectType(advice.getDeclaringAspect().getName())));
		// Loads aspects<index>.get(this.index) and casts it to the declaring aspect type.
		appendGetAspects(loopIl, fact, className, constructorArgs[2], index);
		appendGetIndex(loopIl, fact, className);
		loopIl.append(fact.createInvoke(
			((ObjectType)constructorArgs[2]).getClassName(), "get", Type.OBJECT, 
			new Type[]{Type.INT}, Constants.INVOKEVIRTUAL));
		loopIl.append(fact.createCast(Type.OBJECT, new ObjectType(advice.getDeclaringAspect().getName()))); 
		aspectVar.appendStore(loopIl, fact);	
		
		InstructionList failResidueIl = new InstructionList();
		failResidueIl.append(InstructionConstants.NOP);
		InstructionHandle failResidue = failResidueIl.getStart();

		AssociatedPointcut.AssociatedListMaker maker = (AssociatedPointcut.AssociatedListMaker)makers.get(index);

		// Each var in the pre and post tests gets a new local, loaded from the run argument array
		// at the var's position in exposedState and converted from Object. A var missing from
		// exposedState stops weaving with a RuntimeException.
		Test test = new And(maker.getPre(), maker.getPost());
		Map varMap = (new VarConverter()).getVarMap(test);
		Map newVarMap = new HashMap();
		for (Iterator iter = varMap.values().iterator(); iter.hasNext();) {
			BcelVar var = (BcelVar)iter.next();
			
			Type varType = new ObjectType(var.getType().getName());
			BcelVar newVar = new BcelVar(var.getType(), runMethod.allocateLocal(varType));
			newVarMap.put(var, newVar);
			
			int varIndex = -1;
			for (int i = 0; i < exposedState.size(); i++) {
				if(exposedState.get(i) == var) {
					varIndex = i;
					break;
				}
			}
			if(varIndex == -1) {
				throw new RuntimeException("fail varIndex " + var);
			}
			// Local 1 is run's Object[] parameter.
			loopIl.append(InstructionFactory.createLoad(new ArrayType(Type.OBJECT, 1), 1));
			loopIl.append(Utility.createConstant(fact, varIndex));
			loopIl.append(InstructionFactory.createArrayLoad(varType));
			Utility.appendConversion(loopIl, fact, shadow.getWorld().resolve(TypeX.OBJECT), var.getType());
			newVar.appendStore(loopIl, fact);
		}
	
		// varMaker adds each local it allocates to newVarMap, so the follow test rendered below
		// reads those bindings.
		AroundVarMaker varMaker = new AroundVarMaker(newVarMap, runMethod, loopIl, fact);
		List assocs = maker.getAssocs();
		for (int i = 0; i < assocs.size(); i++) {
			AssociatedPointcut.AssociatedTestRenderer oTest = (AssociatedPointcut.AssociatedTestRenderer) assocs.get(i);
			util.bindAssocVariable(oTest.getTest(), exposedState, loopIl, aspectVar, shadow, perObjects, varMaker, fact);
			final InstructionFactory ffact = fact;
			final String fsuperClassName = superClassName;
			// The var loader reads association values from the inherited state field at the slot
			// recorded for the exposed var; a failed association test jumps to failResidue.
			loopIl.append(oTest.render(fact, shadow.getWorld(), aspectVar, failResidue, new AssociatedPointcut.AssociatedTestVarLoader() {
				public void render(InstructionList il, AssociatedPointcut.AssociationVar var) {
					il.append(InstructionFactory.createThis()); 
					il.append(ffact.createGetField(fsuperClassName, "state", new ArrayType(Type.OBJECT, 1)));
					il.append(Utility.createConstant(ffact, ((BcelVar)(exposedState.get(var.formalIndex))).getPositionInAroundState()));
					il.append(InstructionFactory.createArrayLoad(Type.OBJECT)); 
				}
				public AssociatedPointcut.VarGenerator getVarGen() {
					return AssociatedPointcut.makeVarGen(shadow);
				}
			}));
		}

		//make follow test
		Test otherTest = (new VarConverter(newVarMap)).convert(test);
		loopIl.append(BcelRenderer.renderTest(fact, shadow.getWorld(), otherTest, null, failResidue));

		// fall back when the aspect's enabled field is false
		aspectVar.appendLoad(loopIl, fact);
		loopIl.append(fact.createGetField(
			perObjects.getAspectType().getName(), perObjects.getEnabledField().getName(), Type.BOOLEAN));
		loopIl.append(InstructionFactory.createBranchInstruction(Constants.IFEQ, failResidue));

		// On residue failure, a closure for this.index+1 of the same list is built and its
		// run(args) result is returned, so the next aspect instance gets a try.
		appendNewClosure(failResidueIl, index, false, className, superClassName, constructorArgs, fact);
		failResidueIl.append(InstructionFactory.createLoad(new ArrayType(Type.OBJECT, 1), 1));
		failResidueIl.append(fact.createInvoke(superClassName, "run", Type.OBJECT, 
			new Type[] {new ArrayType(Type.OBJECT, 1)}, Constants.INVOKEVIRTUAL));
		failResidueIl.append(InstructionConstants.ARETURN);
		
		// On success the aspect instance is the receiver, and the advice call is bracketed by
		// util.incrementLockCount and decrementLockCount on perObjects.
		aspectVar.appendLoad(loopIl, fact);
		appendAdviceArgument(loopIl, index, new BcelVar(shadow.getWorld().resolve(TypeX.OBJECTARRAY), 1), className, superClassName, fact, constructorArgs);
		util.incrementLockCount(perObjects);
		loopIl.append(Utility.createInvoke(fact, shadow.getWorld(), advice.getSignature()));
		util.decrementLockCount(perObjects);
		Utility.appendConversion(
			loopIl, 
			fact, 
			shadow.getWorld().resolve(advice.getSignature().getReturnType()),
			shadow.getWorld().resolve(TypeX.OBJECT)
		);		
		loopIl.append(InstructionConstants.ARETURN);

		// Fail path: a later list starts in a fresh closure at position 0, whose run is invoked
		// directly; after the last list, the join point closure is built from this closure's state
		// and run with the same arguments.
		if (index + 1 < listVars.size()) { 
			appendNewClosure(failIl, index + 1 , true, className, superClassName, constructorArgs, fact);
			failIl.append(InstructionFactory.createLoad(new ArrayType(Type.OBJECT, 1), 1));
			failIl.append(Utility.createInvoke(fact, makeClosureClass(index + 1).runMethod));
		} else {
			//perform jp
			LazyMethodGen jpClosureConstructor = jpClosure.constructor;	
			String jpClosureClassName = jpClosure.className;
			
			failIl.append(fact.createNew(jpClosureClassName));
			failIl.append(InstructionConstants.DUP);
			failIl.append(InstructionFactory.createThis()); 
			failIl.append(fact.createGetField(superClassName, "state", new ArrayType(Type.OBJECT, 1)));
			failIl.append(Utility.createInvoke(fact, jpClosureConstructor));
			failIl.append(InstructionFactory.createLoad(new ArrayType(Type.OBJECT, 1), 1));
			failIl.append(fact.createInvoke(jpClosureClassName, "run", Type.OBJECT, 
			new Type[] {new ArrayType(Type.OBJECT, 1)}, Constants.INVOKEVIRTUAL));
		}
		failIl.append(InstructionConstants.ARETURN);
		
		// insert prepends, so the final order is loopIl, failResidueIl, the fail NOP, then failIl.
		mil.insert(failResidueIl);
		mil.insert(loopIl);
		mil.append(failIl);
		
		runMethod.getBody().append(mil);
	}


	/**
	 * Supplies locals for association variables while util.bindAssocVariable emits code inside the
	 * generated run method.
	 */
	private class AroundVarMaker extends AssociatedUtility.VarMaker {
		private Map newVarMap;
		private LazyMethodGen runMethod;
		private InstructionList loopIl;
		private InstructionFactory fact;
		
		public AroundVarMaker(
			Map newVarMap, LazyMethodGen runMethod, InstructionList loopIl, InstructionFactory fact
		) {
			this.newVarMap = newVarMap;
			this.runMethod = runMethod;
			this.loopIl = loopIl;
			this.fact = fact;
		}
		
		/**
		 * Allocates a local of the var's type; when the formal index maps to an exposed var, that
		 * var now resolves to the new local in newVarMap.
		 */
		public BcelVar getVar(AssociatedPointcut.AssociationVar var) {
			Type t = new ObjectType(var.type.getName());
			BcelVar result =  new BcelVar(
				shadow.getWorld().resolve(var.type), runMethod.allocateLocal(t)
			);
			Var exVar = exposedState.get(var.formalIndex);
			if(exVar != null) {
				newVarMap.put(exVar, result);
			}
			return result;
		}
		
		/**
		 * Writes a bound value back into run's argument array at the var's formal index, converted
		 * to Object, so the array passed on carries the binding.
		 */
		public void postStore(AssociatedPointcut.AssociationVar var, BcelVar argVar) {
			loopIl.append(InstructionFactory.createLoad(new ArrayType(Type.OBJECT, 1), 1));
			loopIl.append(Utility.createConstant(fact, var.formalIndex));
			argVar.appendLoad(loopIl, fact);
			Utility.appendConversion(loopIl, fact, argVar.getType(), shadow.getWorld().resolve(TypeX.OBJECT));
			loopIl.append(InstructionFactory.createArrayStore(BcelWorld.makeBcelType(TypeX.OBJECT)));	
		}
	}

	/**
	 * Pushes the advice arguments in three groups: exposed values from the run array, converted to
	 * the advice parameter types; a closure for the next element in the AroundClosure parameter's
	 * place; then the remaining extras. Example: two exposed vars with flag 4 give run slots [e0,
	 * e1, sp] and parameters (T0, T1, closure, staticPart). argsIndex skips the closure parameter;
	 * runIndex does not.
	 */
	private void appendAdviceArgument(
		InstructionList loopIl, 
		int index, 
		BcelVar argsVar, 
		String className,
		String superClassName,
		InstructionFactory fact,
		Type[] constructorArgs)
	{
		int alen = getRunArgumentSize();
		BcelVar[] exposedVars = advice.getExposedStateAsBcelVars();
		TypeX[] argsTypes = advice.getSignature().getParameterTypes();
		int exposedVarsLen = 0;
		for (int i = 0; i < exposedVars.length; i++) {
			if(exposedVars[i] != null) {
				exposedVarsLen++;
			} 
		}
		int runIndex = 0;
		int argsIndex = 0;
		for (int i = 0; i < exposedVarsLen; i++) {
			argsVar.appendConvertableArrayLoad(
				loopIl, fact, runIndex, shadow.getWorld().resolve(argsTypes[argsIndex])
			);
			runIndex++;
			argsIndex++;
		}
		
		appendNewClosure(loopIl, index, false, className, superClassName, constructorArgs, fact);
		argsIndex++;
	
		for (int i = 0; i < alen - exposedVarsLen; i++) {
			argsVar.appendConvertableArrayLoad(
				loopIl, fact, runIndex, shadow.getWorld().resolve(argsTypes[argsIndex])
			);
			runIndex++;
			argsIndex++;
		}
	}


	/**
	 * Pushes new Closure<index>(this.state, start, aspects<index>, ..., aspects<last>). With init
	 * true, start is 0, for a new list; otherwise it is this.index + 1, the next element of the
	 * current list. The fields are read from className, so that class must declare aspects<i> for
	 * every i from index on.
	 */
	private void appendNewClosure(
		InstructionList loopIl, 
		int index, 
		boolean init,
		String className,
		String superClassName,
		Type[] constructorArgs,
		InstructionFactory fact)
	{
		ClosureInfo info = makeClosureClass(index); 
		loopIl.append(fact.createNew(new ObjectType(info.className)));
		loopIl.append(InstructionConstants.DUP);

		loopIl.append(InstructionFactory.createThis()); 
		loopIl.append(fact.createGetField(superClassName, "state", new ArrayType(Type.OBJECT, 1)));

		if(init) {
			loopIl.append(InstructionConstants.ICONST_0);
		} else {
			loopIl.append(InstructionConstants.ICONST_1);
			appendGetIndex(loopIl, fact, className);
			loopIl.append(InstructionConstants.IADD);
		}

		for (int i = index; i < listVars.size(); i++) {
			int cindex = i - index + 2;
			AssociatedUtility.print(loopIl, fact, "appendNewClosure-appendGetAspects :i=" + i);
			AssociatedUtility.println(loopIl, fact);
			appendGetAspects(loopIl, fact, className, constructorArgs[cindex], i);
		}
		loopIl.append(Utility.createInvoke(fact, info.constructor));
	}
	
	private void appendGetIndex(InstructionList loopIl, InstructionFactory fact, String className) {
		loopIl.append(InstructionFactory.createThis()); 
		loopIl.append(fact.createGetField(className, "index", Type.INT));
	}

	private void appendGetAspects(InstructionList loopIl, InstructionFactory fact, String className, Type t, int index) {
		loopIl.append(InstructionFactory.createThis()); 
		loopIl.append(fact.createGetField(className, "aspects" + index, t));
	}

	/**
	 * Copies a test tree, replacing each BcelVar with its entry in varMap; a var with no entry is
	 * added mapped to itself, so getVarMap on a fresh instance collects every var in the test.
	 * And, Or, Not, Call, Instanceof and FieldGetCall nodes are rebuilt; other tests, and exprs
	 * other than Var and CallExpr, are returned unchanged.
	 */
	private class VarConverter {
		public Map varMap;
		
		public VarConverter() {
			varMap = new HashMap();
		}
		
		/**
		 * Shares the given map, so identity entries added during convert also appear in the
		 * caller's map.
		 */
		public VarConverter(Map varMap) {
			this.varMap = varMap;
		}
		
		public Map getVarMap(Test t) {
			convert(t);
			return varMap;
		}
		
		public Test convert(Test t) {
			if(t instanceof And) {
				And andTest = (And)t;
				return new And(convert(andTest.getLeft()), convert(andTest.getRight()));
			} else if(t instanceof Or) {
				Or orTest = (Or)t;
				return new Or(convert(orTest.getLeft()), convert(orTest.getRight()));
			} else if(t instanceof Not) {
				Not notTest = (Not)t;
				return new Not(convert(notTest.getBody()));
			} else if(t instanceof Call) {
				return convertCall((Call)t);
			} else if(t instanceof Instanceof) {
				return convertInstanceof((Instanceof)t);
			} else if(t instanceof FieldGetCall) {
				return convertFieldGetCall((FieldGetCall)t);
			} else {
				return t;
			}
		}		
		
		private Test convertCall(Call callTest) {
			Expr[] args = callTest.getArgs();
			Expr[] newArgs = new Expr[args.length];
			for (int i = 0; i < args.length; i++) {
				newArgs[i] = convertExpr(args[i]);
			}
			return new Call(callTest.getMethod(), newArgs);
		}
		
		private Test convertInstanceof(Instanceof instanceofTest) {
			return new Instanceof(
				(Var)convertExpr(instanceofTest.getVar()), 
				instanceofTest.getType()
			);
		}

		private Test convertFieldGetCall(FieldGetCall callTest) {
			Expr[] args = callTest.getArgs();
			Expr[] newArgs = new Expr[args.length];
			for (int i = 0; i < args.length; i++) {
				newArgs[i] = convertExpr(args[i]);
			}
			return new FieldGetCall(callTest.getField(), callTest.getMethod(), newArgs);
		}

		private Expr convertExpr(Expr expr) {
			if(expr instanceof Var) {
				return convertVar((Var)expr);
			} else if(expr instanceof CallExpr) {
				return convertCallExpr((CallExpr)expr);
			} else {
				return expr;
			}
		}
		
		private Expr convertCallExpr(CallExpr expr) {
			Expr[] args = expr.getArgs();
			Expr[] newArgs = new Expr[args.length];
			for (int i = 0; i < args.length; i++) {
				newArgs[i] = convertExpr(args[i]);
			}
			return new CallExpr(expr.getMethod(), newArgs, expr.getType());
		}

		/**
		 * Every Var reaching this point must be a BcelVar; any other kind fails the cast.
		 */
		private Expr convertVar(Var expr) {
			BcelVar var = (BcelVar)expr;
			BcelVar newVar = (BcelVar)varMap.get(var);
			if(newVar == null) {
				varMap.put(var, var);
				newVar = var;
			}
			return newVar;
		}
	}

}
