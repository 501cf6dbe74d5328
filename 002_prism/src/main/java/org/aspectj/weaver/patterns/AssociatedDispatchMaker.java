/*
 * Builds, once per instance, a public static boolean method in the shadow's enclosing class that
 * evaluates an association test, and the instruction list that calls that method from the shadow.
 * LazyVarGenerator first maps each shadow variable the advice and the test need onto new parameter
 * slots of the method, then hands out further slots for temporaries. ResidueVarMappingVisitor
 * rewrites a test so its variables refer to those new slots. makeDispatchMethod must run before
 * getInvocation, which loads the original variables in the order the mappings were recorded so
 * they line up with the parameters.
 */
package org.aspectj.weaver.patterns;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.Type;
import org.aspectj.weaver.AdviceKind;
import org.aspectj.weaver.TypeX;
import org.aspectj.weaver.ast.And;
import org.aspectj.weaver.ast.Call;
import org.aspectj.weaver.ast.CallExpr;
import org.aspectj.weaver.ast.Expr;
import org.aspectj.weaver.ast.FieldGet;
import org.aspectj.weaver.ast.FieldGetCall;
import org.aspectj.weaver.ast.IExprVisitor;
import org.aspectj.weaver.ast.ITestVisitor;
import org.aspectj.weaver.ast.Instanceof;
import org.aspectj.weaver.ast.Literal;
import org.aspectj.weaver.ast.Not;
import org.aspectj.weaver.ast.Or;
import org.aspectj.weaver.ast.Test;
import org.aspectj.weaver.ast.Var;
import org.aspectj.weaver.bcel.BcelAdvice;
import org.aspectj.weaver.bcel.BcelShadow;
import org.aspectj.weaver.bcel.BcelVar;
import org.aspectj.weaver.bcel.BcelWorld;
import org.aspectj.weaver.bcel.LazyMethodGen;
import org.aspectj.weaver.bcel.Utility;

public class AssociatedDispatchMaker {

	private AssociatedPointcut.InstructionVisitor assocVisitor;
	/**
	 * Cached result of makeDispatchMethod; null until the first call.
	 */
	private LazyMethodGen dispatchMethod;
    /**
     * LazyVarMapping entries in parameter order, filled by makeDispatchMethod and read by
     * getInvocation.
     */
    private ArrayList argMappings = new ArrayList();

	public AssociatedDispatchMaker(AssociatedPointcut.InstructionVisitor assocVisitor) {
		this.assocVisitor = assocVisitor;
	}
	
	/**
	 * Shared by all instances, so each generated method gets a distinct numeric suffix in its
	 * name.
	 */
	private static int dispatchMethodCount = 0;
	
	public LazyMethodGen makeDispatchMethod(AssociatedPointcut.AssociatedTest test, Test newT, List assocs) {
		// Later calls return the first method unchanged, even when given a different test.
		if (dispatchMethod != null) return dispatchMethod;
		
		// The constructor maps the advice's exposed state and extra parameters first, so these
		// take the lowest parameter slots.
		LazyVarGenerator varGen = new LazyVarGenerator(assocVisitor.getShadow(), assocVisitor.getExposedState(), assocVisitor.getExtraVar(), assocVisitor.getAdvice()); 
		
		for (int ai=1; ai < assocs.size(); ai++) {
			AssociatedPointcut.AssociatedTestRenderer oTest = (AssociatedPointcut.AssociatedTestRenderer)(assocs.get(ai));
		}
		
		// Visiting the test adds a mapping for each further Var it reads; mappings are
		// deduplicated by slot, so a var already exposed is not passed twice.
		newT.accept(varGen);
		ArrayList argTypes = new ArrayList();
		Iterator iter = varGen.getArgMapping().iterator();
		while (iter.hasNext()) {
			LazyVarMapping mapping = (LazyVarMapping)iter.next();
			// The new var has the original's type, so the parameter type matches the value loaded
			// at the call site.
			argTypes.add(BcelWorld.makeBcelType(mapping.newVar.getType()));
			argMappings.add(mapping);
					
		}
		
		InstructionList bodyIl = new InstructionList();
		// add the else part
		bodyIl.append(InstructionConstants.ICONST_0);
		bodyIl.append(InstructionFactory.createReturn(Type.BOOLEAN));		
		
		// add the then part
		bodyIl.append(InstructionConstants.ICONST_1);
		
		// ask rest to return here
		InstructionHandle nextLoopBegin = bodyIl.getEnd();
		// getEnd was taken before this return was appended, so nextLoopBegin is the ICONST_1
		// handle.
		bodyIl.append(InstructionFactory.createReturn(Type.BOOLEAN));		
		
		
		// The loop code goes in front of the tail, so its fall-through reaches the return-false
		// pair.
		bodyIl.insert(
			assocVisitor.getLoop(test, newT, nextLoopBegin, assocs, varGen)
		);
		int count = dispatchMethodCount; dispatchMethodCount++;
		
		dispatchMethod = new LazyMethodGen(
			Modifier.PUBLIC | Modifier.STATIC,
			Type.BOOLEAN,
			"ajc$aa$dispatch$" + count,
			(Type[])argTypes.toArray(new Type[argTypes.size()]),
			new String[0],
			assocVisitor.getShadow().getEnclosingClass());
		
		assocVisitor.getShadow().getEnclosingClass().addMethodGen(dispatchMethod);
		
		Iterator iter1 = varGen.getLocalVars().iterator();
		while (iter1.hasNext()) {
			BcelVar var = (BcelVar)iter1.next();
			// Temporaries from genTempVar got slots right after the parameters, in order, so each
			// must equal the next slot the method would allocate; for example, with parameters of
			// sizes 1 and 2, the first temporary must be slot 3.
			if (var.getSlot() != dispatchMethod.getMaxLocals()) {
				throw new RuntimeException("invalid local variable slot: " + var + " != " + dispatchMethod.getMaxLocals());
			}
			// Reserves the slot, two wide for long or double, so maxLocals moves on to the next
			// temporary's expected slot.
			dispatchMethod.allocateLocal(var.getType().getSize());
		}
		
		dispatchMethod.getBody().append(bodyIl);
		
		return dispatchMethod;
	}
	
	/**
	 * Reads dispatchMethod and argMappings, so it only works after makeDispatchMethod.
	 */
	public InstructionList getInvocation() {
		InstructionList il = new InstructionList();
		InstructionFactory factory = assocVisitor.getShadow().getFactory();
		
		Iterator iter = argMappings.iterator();
		
		while(iter.hasNext()) {
			LazyVarMapping mapping = (LazyVarMapping)iter.next();
			// A free variable has no value at the shadow yet; storing null gives it one before it
			// is loaded as an argument.
			if (mapping.isFree) {
				il.append(InstructionConstants.ACONST_NULL);
				mapping.var.appendStore(il, factory);
			}
		}
		
		// The second pass loads each original variable in mapping order, which is the parameter
		// order; the invoke then leaves the boolean result on the stack.
		iter = argMappings.iterator();
		
		while(iter.hasNext()) {
			LazyVarMapping mapping = (LazyVarMapping)iter.next();
			mapping.var.appendLoadAndConvert(il, factory, mapping.var.getType());
		}
		il.append(Utility.createInvoke(factory, dispatchMethod));
		return il;
	}
	
	/**
	 * Pairs a variable of the shadow's method with its copy in the dispatch method, which has the
	 * same type at the given slot; isFree marks one that getInvocation sets to null first.
	 */
	private static class LazyVarMapping {
		public BcelVar var;
		public BcelVar newVar;
		public boolean isFree = false;
		
		public LazyVarMapping(BcelVar var, int slot) {		
			this.var = var;
			this.newVar = new BcelVar(var.getType(), slot);
		}
	}
	
	/**
	 * varNum is the next free slot and advances by each type's size, so parameters and then
	 * temporaries fill slots contiguously from 0. The visitor methods only walk a test to find the
	 * Vars to map.
	 */
	private static class LazyVarGenerator implements AssociatedPointcut.VarGenerator, ITestVisitor, IExprVisitor {
		private BcelShadow shadow;
		private BcelWorld world;
		private ExposedState exposedState;
		private BcelVar extraVar;
		private BcelAdvice advice;
		private int varNum = 0;
		private ArrayList localVars = new ArrayList();
		private ArrayList argMapping = new ArrayList();
		
		public LazyVarGenerator(BcelShadow shadow, ExposedState exposedState, BcelVar extraVar, BcelAdvice advice) {
			this.shadow = shadow;
			world = shadow.getWorld();
			this.exposedState = exposedState;
			this.extraVar = extraVar;
			this.advice = advice;
			makeArgMap();
		}
		
		/**
		 * Matches by slot number, not identity; a var with no mapping is returned as is.
		 */
		public BcelVar getMappedVar(BcelVar oldVar) {
			if (oldVar == null) return oldVar;
			Iterator iter = argMapping.iterator();
			while (iter.hasNext()) {
				LazyVarMapping varMap = (LazyVarMapping)iter.next();
				if (varMap.var.getSlot() == oldVar.getSlot()) {
					return varMap.newVar;
				}
			}
			// don't throw exception here
			return oldVar;
		}
		
		public ArrayList getLocalVars() { return localVars; }
		public ArrayList getArgMapping() { return argMapping; }
		
		/**
		 * Example: mapping an int in slot 4, a long in slot 7 and an Object in slot 2 gives new
		 * slots 0, 1 and 3, leaving varNum at 4.
		 */
		private void addMapping(BcelVar var) {
			// make sure we don't add two mappings for the same var
			Iterator iter = argMapping.iterator();
			while (iter.hasNext()) {
				LazyVarMapping varMap = (LazyVarMapping)iter.next();
				if (varMap.var.getSlot() == var.getSlot()) return;
			}
			
			LazyVarMapping varMap = new LazyVarMapping(var, varNum);
			argMapping.add(varMap);
			varNum += var.getType().getSize();		
		}
		
		/**
		 * Marks the mapping with that slot; a var that was never mapped is ignored.
		 */
		public void setIsFree(BcelVar oldVar) {
			if (oldVar == null) return;
			Iterator iter = argMapping.iterator();
			while (iter.hasNext()) {
				LazyVarMapping varMap = (LazyVarMapping)iter.next();
				if (varMap.var.getSlot() == oldVar.getSlot()) {
					varMap.isFree = true;
				}
			}
		}
		
		/**
		 * The order here fixes parameter order: non-null exposed-state entries by index, then the
		 * extra parameter, then flag bits 4, 2 and 8 in that order.
		 */
		private void makeArgMap() {
			InstructionFactory factory = shadow.getFactory();
			
			BcelWorld world = shadow.getWorld();
			int len = exposedState.size();
			for (int i=0; i < len; i++) {				
				BcelVar v = (BcelVar)exposedState.get(i);
				if (v != null) {
					TypeX desiredTy = advice.getSignature().getParameterTypes()[i];
					addMapping(v);
				}
			}		
			
		
			// Around advice is rejected with an exception.
			if (advice.getKind() == AdviceKind.Around) {
				throw new RuntimeException("invalid advice:  around ");
			} 
			
			if (advice.hasExtraParameter()) {
				addMapping(extraVar);
			}
			// thisJoinPointStaticPart
			if ((advice.getExtraParameterFlagsAssociated() & 4) != 0) {
				BcelVar var = shadow.getThisJoinPointStaticPartBcelVar();
				addMapping(var);
			}
			// thisJoinPoint
			if ((advice.getExtraParameterFlagsAssociated() & 2) != 0) {
				BcelVar var = (BcelVar)shadow.getThisJoinPointVar();
				addMapping(var);
			}
			// thisEnclosingJoinPointStaticPart
			if ((advice.getExtraParameterFlagsAssociated() & 8) != 0) {
				BcelVar var = shadow.getThisEnclosingJoinPointStaticPartBcelVar();
				addMapping(var);	
			}
			
		}
		
		/**
		 * A temporary takes the slot after all mappings made so far and is recorded in localVars
		 * for makeDispatchMethod's slot check.
		 */
		public BcelVar genTempVar(TypeX type) {
			BcelVar var = new BcelVar(type.resolve(world), varNum);
			varNum += type.getSize(); // presume reference types are size 1
			localVars.add(var);
			return var;
		}
		
		public void visit(And e) {
			e.getLeft().accept(this);
			e.getRight().accept(this);
		}
		
		public void visit(Call call) {
			Expr[] args = call.getArgs();
			for (int i = 0; i < args.length; i++) {
				args[i].accept(this);
			}
		}
		
		public void visit(FieldGetCall fieldGetCall) {
			Expr[] args = fieldGetCall.getArgs();
			for (int i = 0; i < args.length; i++) {
				args[i].accept(this);
			}
		}
		
		public void visit(Instanceof i) {
			i.getVar().accept(this);
		}
		
		/**
		 * Literals and field reads hold no Var, so nothing is mapped.
		 */
		public void visit(Literal literal) {			
		}
		
		public void visit(Not not) {
			not.getBody().accept(this);
		}
		
		public void visit(Or or) {
			or.getLeft().accept(this);
			or.getRight().accept(this);
		}
		
		public void visit(CallExpr call) {
			Expr[] args = call.getArgs();
			for (int i = 0; i < args.length; i++) {
				args[i].accept(this);
			}
		}
		
		public void visit(FieldGet field) {			
		}
		
		/**
		 * Each Var reached is mapped once.
		 */
		public void visit(Var var) {	
			addMapping((BcelVar)var);
		}
		
		/**
		 * Returns a rebuilt test with mapped variables swapped in; the given test is not modified.
		 */
		public Test convert(Test t) {
			return new ResidueVarMappingVisitor(this).visit(t);		
		}
		
	}
	
	/**
	 * Rebuilds a test or expression tree node by node, swapping each Var for its dispatch-method
	 * copy through getMappedVar; Literals and unhandled node types are returned as the same
	 * object.
	 */
	public static class ResidueVarMappingVisitor {
		
		private LazyVarGenerator varGen;
		
		public ResidueVarMappingVisitor(LazyVarGenerator varGen) {
			this.varGen = varGen;
		}
		
		/**
		 * Only CallExpr, FieldGet and Var are dispatched; any other expression is returned
		 * unchanged.
		 */
		public Expr visit(Expr expr) {
			if (expr instanceof CallExpr) {
				return visit((CallExpr)expr);
			} else if (expr instanceof FieldGet) {
				return visit((FieldGet)expr);
			} else if (expr instanceof Var) {
				return visit((Var)expr);
			} else
				return expr;
		}
		
		private Expr[] copyExprs(Expr[] oldArgs) {
			Expr args[] = new Expr[oldArgs.length];
			for (int i = 0; i < oldArgs.length; i++) {
				args[i] = visit(oldArgs[i]);
			}
			return args;
		}
		
		public And visit(And e) {
			return new And(visit(e.getLeft()), visit(e.getRight()));
		}
		
		public Call visit(Call call) {
			return new Call(call.getMethod(), copyExprs(call.getArgs()));
		}
		
		public CallExpr visit(CallExpr callExpr) {
			return new CallExpr(callExpr.getMethod(), copyExprs(callExpr.getArgs()), callExpr.getType());
		}
		
		/**
		 * A FieldGet has no subexpressions, so a new node with the same field and type is enough.
		 */
		public FieldGet visit(FieldGet fieldGet) {
			return new FieldGet(fieldGet.getField(), fieldGet.getResolvedType());
		}
		
		public FieldGetCall visit(FieldGetCall fieldGetCall) {
			return new FieldGetCall(fieldGetCall.getField(), fieldGetCall.getMethod(), copyExprs(fieldGetCall.getArgs()));
		}
		
		public Instanceof visit(Instanceof i) {
			return new Instanceof(visit(i.getVar()), i.getType());
		}
		
		public Literal visit(Literal literal) {
			return literal;
		}
		
		public Not visit(Not not) {
			return new Not(visit(not.getBody()));
		}
		
		public Or visit(Or or) {
			return new Or(visit(or.getLeft()), visit(or.getRight()));
		}
		
		public Var visit(Var i) {
			return varGen.getMappedVar((BcelVar)i);
		}		
		
		
		/**
		 * A test type not listed is returned unchanged, so its Vars are not remapped.
		 */
		public Test visit(Test t) {
			if (t instanceof And) {
				return visit((And)t);
			} else if (t instanceof Call) {
				return visit((Call)t);
			} else if (t instanceof FieldGetCall) {
				return visit((FieldGetCall)t);
			} else if (t instanceof Instanceof) {
				return visit((Instanceof)t);
			} else if (t instanceof Literal) {
				return visit((Literal)t);
			} else if (t instanceof Not) {
				return visit((Not)t);
			} else if (t instanceof Or) {
				return visit((Or)t);
			} else				
				return t;
		}
	}
	
}
