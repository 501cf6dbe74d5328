/*
 * Declares a pointcut whose static match is always MAYBE; its real check is a runtime residue that
 * finds aspect instances tied to values bound to some of its formals. resolveBindings links each
 * AssociationVar to an advice formal, concretize1 checks them against the aspect's PerObjects
 * per-clause, and findResidue turns the pointcut into an AssociatedTest stored on the
 * ExposedState. Nested visitors then rewrite the residue Test tree and pull the associated tests
 * out of each conjunction. They emit BCEL bytecode that fetches candidate aspect instances, walks
 * the binding pattern's map and list steps, and runs the wrapped advice for each candidate that
 * passes. The shared AssociationVar objects carry the indices and types that resolveBindings or
 * read fill in and that the later phases read.
 */
package org.aspectj.weaver.patterns;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import org.aspectj.bridge.IMessage;
import org.aspectj.util.FuzzyBoolean;
import org.aspectj.weaver.ISourceContext;
import org.aspectj.weaver.IntMap;
import org.aspectj.weaver.ResolvedTypeX;
import org.aspectj.weaver.Shadow;
import org.aspectj.weaver.TypeX;
import org.aspectj.weaver.World;
import org.aspectj.weaver.ast.And;
import org.aspectj.weaver.ast.Call;
import org.aspectj.weaver.ast.ITestVisitor;
import org.aspectj.weaver.ast.Literal;
import org.aspectj.weaver.ast.Not;
import org.aspectj.weaver.ast.Or;
import org.aspectj.weaver.ast.Test;
import org.aspectj.weaver.bcel.BcelAdvice;
import org.aspectj.weaver.bcel.BcelRenderer;
import org.aspectj.weaver.bcel.BcelShadow;
import org.aspectj.weaver.bcel.BcelVar;
import org.aspectj.weaver.bcel.BcelWorld;

/**
 * Holds the AssociationVars written in the pointcut and the number of associated types it expects;
 * neither decides matching at weave time, which is deferred to the generated residue.
 */
public class AssociatedPointcut extends Pointcut {
    
    /**
     * List of AssociationVar; the concretized copy made in concretize1 holds this same list, so
     * changes to its elements are seen by both pointcuts.
     */
    private List parameters;
    /**
     * Expected number of associated types; concretize1 reports an error when the per-clause
     * declares a different count, and read/write carry it through serialization.
     */
    private int paramSize;

    public List getParameters() {
        return parameters;
    }
    /**
     * Links one slot of the per-clause's associated types (associationIndex) to one advice formal
     * (formalIndex), named by identifier; type and isFree are filled in during resolution or
     * deserialization.
     */
    public static class AssociationVar {
        public int associationIndex;
        public int formalIndex;
        public String identifier;
        public TypeX type = null;
        /**
         * True only when resolveBindings registered the var with a non-null Bindings; render skips
         * free vars, and getLoop treats only non-free vars past index 0 as map lookups.
         */
        public boolean isFree = false;

        /**
         * Per-shadow cache used by findResidue: freeVar is the local allocated for this var, and
         * shadowForFreeVar is the shadow whose enclosing method owns that local.
         */
        public BcelVar freeVar = null;
        public Shadow shadowForFreeVar = null;
        public AssociationVar(int associationIndex, int formalIndex, String identifier) {
            this.associationIndex = associationIndex;
            this.formalIndex = formalIndex;
            this.identifier = identifier;
        }
        /**
         * Used before binding resolution, so formalIndex stays -1 until resolveBindings sets it
         * from the looked-up formal.
         */
        public AssociationVar(int associationIndex, String identifier) {
            this(associationIndex, -1, identifier);
        }
        /**
         * Yields for example "0:2:x:Foo:free" for association slot 0 bound to formal 2 named x of
         * type Foo.
         */
        public String toString() {
        	return 
            associationIndex + ":" + formalIndex + ":"+ 
            identifier + ":" +
            type + ":" +
            (isFree ? "free" :"bound");
        }
    }
    public AssociatedPointcut(List parameters, int paramSize) {
        this.parameters = parameters;
        this.paramSize = paramSize;
    }
    /**
     * Static pre-matching can't see associated instances, so it returns MAYBE and leaves the
     * decision to the runtime residue.
     */
    public FuzzyBoolean fastMatch(FastMatchInfo info) {
        return FuzzyBoolean.MAYBE;
    }
    /**
     * Returns MAYBE for every shadow for the same reason; the AssociatedTest built by findResidue
     * does the real check.
     */
    public FuzzyBoolean match(Shadow shadow) {
        return FuzzyBoolean.MAYBE;
    }
    /**
     * Per-clause of the aspect; set in concretize1, and replaced in findResidue by the one carried
     * on the exposed aspect instance expression when there is one.
     */
    private PerObjects perObjects;

	/**
	 * Inner binding pattern that keeps a link back to its AssociationVar, so a binding registered
	 * with Bindings can be traced to the association slot it feeds.
	 */
	public class FreeBindingTypePattern extends BindingTypePattern {
        public AssociationVar var;
        
        public FreeBindingTypePattern(TypeX type, int index) {
            super(type, index);
        }
        
        public FreeBindingTypePattern(FormalBinding binding) {
            super(binding);
        }
    }
    /**
     * For each var, looks up the formal of the same name, copies its index and resolved type into
     * the var, and registers a FreeBindingTypePattern when a Bindings is given. A name with no
     * formal reports an error and leaves that var with formalIndex -1 and a null type; the loop
     * goes on, so every missing name is reported.
     */
    protected void resolveBindings(IScope scope, Bindings bindings) {
        for (int i = 0; i < parameters.size(); i++) {
            AssociationVar var = (AssociationVar)parameters.get(i);
            FormalBinding binding = scope.lookupFormal(var.identifier);
            if (binding == null) {
                scope.message(IMessage.ERROR, this, "can't find "+var.identifier);
            } else {
                String id = binding.getName();
                var.formalIndex = binding.getIndex();
                var.type = binding.getType().resolve(scope.getWorld());
                FreeBindingTypePattern typePattern = new FreeBindingTypePattern(binding);
                typePattern.var = var;
                typePattern.copyLocationFrom(this);
                // With a null Bindings the var is not registered and stays bound (isFree false);
                // for example, two vars resolved with bindings null both count as bound in
                // concretize1.
                if (bindings != null) {
                    var.isFree = true;
                    bindings.register(typePattern, scope);
                }
            }
        }
    }
    /**
     * Gets the aspect's per-clause (which must concretize to a PerObjects), registers this
     * pointcut with it, and validates the vars. Errors are reported at the enclosing advice's
     * source location and do not stop the method. A fresh pointcut sharing the list and the
     * per-clause is returned.
     */
    protected Pointcut concretize1(ResolvedTypeX inAspect, IntMap bindings) {
        perObjects = (PerObjects)inAspect.getPerClause().concretize(inAspect);
        if(perObjects.register(this).isNewBinding()) {
            perObjects.register(this);
        }
        int boundCount = 0;
        // For example, a per-clause with 2 associated types and a pointcut written with paramSize
        // 3 is reported here; the checks below still run.
        if(perObjects.getAssociatedTypes().length != paramSize) {
            inAspect.getWorld().showMessage(IMessage.ERROR, "wrong paramter size of associated pcd", bindings.getEnclosingAdvice().getSourceLocation(), null);
        }
        for (int i = 0; i < parameters.size(); i++) {
            AssociationVar var = (AssociationVar)parameters.get(i);
            // associationIndex must lie within the per-clause's associated types, and the formal's
            // type must be assignable to the type at that index.
            if(!perObjects.getAssociatedTypes()[var.associationIndex].isAssignableFrom(var.type, inAspect.getWorld())) {
                inAspect.getWorld().showMessage(IMessage.ERROR, "type mismatch "+var.identifier, bindings.getEnclosingAdvice().getSourceLocation(), null);
            } 
            if(!var.isFree) {
                boundCount++;
            }
        }
        // At least one var has to be bound; a pointcut whose vars are all free reports an error.
        if(boundCount == 0) {
            inAspect.getWorld().showMessage(IMessage.ERROR, "no bound parameter", bindings.getEnclosingAdvice().getSourceLocation(), null);
        }
        // The new pointcut shares the same parameters list and AssociationVar objects, so fields
        // set later, such as freeVar, are seen through both instances; so is perObjects.
        AssociatedPointcut ret = new AssociatedPointcut(parameters, paramSize);
        ret.perObjects = perObjects;
        return ret;
    }
    /**
     * Marker subclass of BcelVar for locals allocated for free vars; getLoop's VarMaker checks for
     * this type to tell its VarGenerator the variable is free.
     */
    public static class FreeVar extends BcelVar {
        
        public FreeVar(ResolvedTypeX typeX, int slot) {
            super(typeX, slot);
        }
        
    }
    
	/**
	 * The exposed aspect instance, when present, must be a PerObjects.AspectInstanceExpr; its
	 * per-clause replaces this pointcut's. Free vars that the state does not yet hold get a local,
	 * and the AssociatedTest returned is also recorded on the state so it can be found later.
	 */
	public Test findResidue(Shadow shadow, ExposedState state) {
        PerObjects.AspectInstanceExpr expr = (PerObjects.AspectInstanceExpr)state.getAspectInstance();
        if(expr != null) {
            this.perObjects = expr.getPerObjects();
        }
        int i = 0;
        for (Iterator iter = parameters.iterator(); iter.hasNext();) {
            AssociationVar assocVar = (AssociationVar)iter.next();

            // free variables that are not yet exposed get a local slot of their own per shadow
            if(assocVar.isFree) {
                ResolvedTypeX typeX = assocVar.type.resolve(shadow.getIWorld());
                // A formal that another part of the pointcut already exposed keeps its variable;
                // only empty slots get the free local.
                if(state.get(assocVar.formalIndex) == null) {
                    // The cache holds one shadow only: shadow A allocates a local, A again reuses
                    // it, B allocates a new one, and a later A allocates again. The shadow must be
                    // a BcelShadow, since the slot comes from its enclosing method.
                    if(assocVar.freeVar == null || assocVar.shadowForFreeVar != shadow) {
                        assocVar.freeVar = new AssociatedPointcut.FreeVar(
                    			typeX, 
                    			((BcelShadow)shadow).getEnclosingMethod().allocateLocal(BcelWorld.makeBcelType(typeX))
                    	);
                        assocVar.shadowForFreeVar = shadow;
                    }
        			state.set(assocVar.formalIndex, assocVar.freeVar);
                }
            }
        }
        AssociatedTest t = new AssociatedTest(state, shadow);
        state.setAssociatedTest(t);
        return t;
    }

    /**
     * Reads the layout that write produces, starting after the leading kind byte: count, then for
     * each var its association index, formal index, UTF identifier, TypeX and free flag, then
     * paramSize and the source location.
     */
    public static Pointcut read(DataInputStream s, ISourceContext context) throws IOException {
        int size = s.readInt();
        List list = new ArrayList();
        for (int i = 0; i < size; i++) {
            int ai = s.readInt();
            int fi = s.readInt();
            String id = s.readUTF();
            AssociationVar var = new AssociationVar(ai, fi, id);
            var.type = TypeX.read(s);
            var.isFree = s.readBoolean();
            list.add(var);
        }
        int paramSize = s.readInt();
        
        AssociatedPointcut ret = new AssociatedPointcut(list, paramSize);
        ret.readLocation(context, s);
		return ret;
    }
    /**
     * Writes the kind byte 50 and then the fields in the order read expects; every var needs a
     * non-null type here, since its write method is called directly.
     */
    public void write(DataOutputStream s) throws IOException {
        s.writeByte(50);
        s.writeInt(parameters.size());
        for (Iterator iter = parameters.iterator(); iter.hasNext();) {
            AssociationVar var = (AssociationVar)iter.next();
            s.writeInt(var.associationIndex);
            s.writeInt(var.formalIndex);
            s.writeUTF(var.identifier);
            var.type.write(s);
            s.writeBoolean(var.isFree);
        }
        s.writeInt(paramSize);
        writeLocation(s);
    }

    /**
     * For example, one free var gives "associated([0:1:x:Foo:free])".
     */
    public String toString() {
        return "associated("+ parameters.toString() + ")";
    }

    
            
    /**
     * Shared by positive and negated associated tests: render emits code that jumps to fail when
     * the check does not hold, and getTest returns the underlying positive test.
     */
    public interface AssociatedTestRenderer {
        InstructionList render(InstructionFactory factory, BcelWorld world, BcelVar aspectVar, InstructionHandle fail, AssociatedTestVarLoader varLoader);
        AssociatedTest getTest();
    }
    
    /**
     * Lets render push a var's value without knowing where it lives; getVarGen supplies the
     * generator used for temporaries.
     */
    public abstract static class AssociatedTestVarLoader {
        public abstract void render(InstructionList il, AssociationVar associationVar);
        public abstract VarGenerator getVarGen();
    }
    
    private static class ExposedStateAssociatedTestVarLoader extends AssociatedTestVarLoader {
        public InstructionFactory factory;
        public ExposedState exposedState;
        private VarGenerator varGen;
        
        public ExposedStateAssociatedTestVarLoader(InstructionFactory factory, ExposedState exposedState, VarGenerator varGen) {
            this.factory = factory;
            this.exposedState = exposedState;
            this.varGen = varGen;
        }
        
        public void render(InstructionList il, AssociationVar var) {
            // The variable comes from the exposed state at the var's formal index and is
            // translated by the VarGenerator; ShadowVarGenerator returns it unchanged.
            BcelVar bcelVar = varGen.getMappedVar((BcelVar)exposedState.get(var.formalIndex));
            bcelVar.appendLoad(il, factory);
        }
        public VarGenerator getVarGen() {
            return varGen;
        }
    }

    /**
     * Global counter shared by every AssociatedTest and incremented once per construction; it is
     * the source of each test's id.
     */
    static int assocCount = 0;
	/**
	 * Inner class, so each test reaches its pointcut's perObjects and parameters; it keeps the
	 * exposed state and shadow it was created for.
	 */
	public class AssociatedTest extends Test implements Comparable, AssociatedTestRenderer {

        int id = 0;
        private ExposedState exposedState;
        private BcelShadow shadow;
        public AssociatedTest(ExposedState exposedState, Shadow shadow) {
            id = assocCount;
            assocCount++;
            this.exposedState = exposedState;
            this.shadow = (BcelShadow)shadow;
        }
        
        public AssociatedTest getTest() {
            return this;
        }
        
        /**
         * Equality is by id through hashCode, so two distinct tests compare equal only if the
         * counter has wrapped around to repeat an id.
         */
        public boolean equals(Object arg0) {
            if(arg0 == this) return true;
            if(!(arg0 instanceof AssociatedTest)) return false;
            
            return arg0.hashCode() == this.hashCode();
        }

        public int hashCode() {
            return id;
        }
        
        /**
         * Orders positive tests before AssociatedNotTest and treats every other pair as equal.
         * Collections.sort in AssociatedListMaker is stable, so [not, test] becomes [test, not]
         * while other pairs keep their order.
         */
        public int compareTo(Object obj) {
            if(obj instanceof AssociatedNotTest) {
                return -1;
            } else {
                return 0;
            }
        }
        /**
         * Only a BcelRenderer is dispatched to; any other visitor sees nothing of this test.
         */
        public void accept(ITestVisitor v) {
            if(!(v instanceof BcelRenderer)) return;
            BcelRenderer renderer = (BcelRenderer)v;
            renderer.visit(this);
        }
        
        public String toString() {
            return "associated@"+hashCode() + "("+ shadow + ")";
        }
        
        /**
         * Registers the enclosing pointcut with the per-clause and returns the binding pattern
         * that drives the lookup code.
         */
        public PerObjects.BindingPattern register() {
            return perObjects.register(AssociatedPointcut.this);
        }
        
        public AssociatedPointcut getPointcut() {
            return AssociatedPointcut.this;
        }
        
        /**
         * Compares every bound var with the matching field of the aspect instance in aspectVar.
         * For each one it pushes the var's value through varLoader, reads the field that
         * perObjects names for the var's association index, calls equals, and leads to fail when
         * they differ. Free vars are skipped. The instructions go into the list supplied by
         * AssociatedUtility, which is returned.
         */
        public InstructionList render(InstructionFactory factory, BcelWorld world, BcelVar aspectVar, InstructionHandle fail, 
                                        AssociatedTestVarLoader varLoader) {
            AssociatedUtility util = new AssociatedUtility(factory, fail, varLoader.getVarGen());
            InstructionList il = util.getLoopIl();

            util.print("begin-render: shadow=");
            util.print(shadow);
            util.print(" enclosingShadow=");
            util.print(shadow.getEnclosingShadow());
            util.print(exposedState);
            util.println();
			for (Iterator iter = getPointcut().getParameters().iterator(); iter.hasNext();) {
                AssociationVar var = (AssociationVar)iter.next();
                if(var.isFree) {
                    continue;
                } else {
                    varLoader.render(il, var);
                    aspectVar.appendLoad(il, factory);
                    // The field's owner is the aspect variable's type, and its name and declared
                    // type come from the associated member at the var's associationIndex.
                    il.append(factory.createGetField(aspectVar.getType().getName(), perObjects.getAssociatedMember(var.associationIndex).getName(), new ObjectType(perObjects.getAssociatedMember(var.associationIndex).getReturnType().getName())));
                    util.invokeEquals(il);
                    util.failIfEq();
                }
            }
            util.print("end-render");
            util.println();
			return il;
        }
        
        /**
         * Builds the lookup chain for the test's binding pattern within the shadow's static
         * context. Step 0 fetches aspect instances for the first mapped value, bound steps below
         * associatedSize look the value up in the previous map, and later steps iterate a HashMap
         * or ArrayList from the step before. The loop body is inserted ahead of a trailing NOP.
         */
        public InstructionList getStaticContextInstructionList(BcelWorld world, InstructionFactory factory, InstructionHandle sk, InstructionHandle fk, InstructionHandle next) {
            AssociatedUtility util = new AssociatedUtility(factory, fk, AssociatedPointcut.makeVarGen(shadow));
            InstructionList il = new InstructionList();
            il.append(InstructionConstants.NOP);
            InstructionList backLoopIl = util.getBackLoopIl();
            InstructionList loopIl = util.getLoopIl();
            
            PerObjects.BindingPattern pattern = register();
            BcelVar assocVar = null;
            for (int i = 0; i < pattern.size(); i++) {
                if(i == 0) {
                    ResolvedTypeX srcType = pattern.getPerObjectsTypeXAt(i).resolve(world);
                    AssociationVar var = pattern.getMappingVarAt(i);
                    BcelVar bv = (BcelVar)exposedState.get(var.formalIndex);

                    // The exposed value is converted to the per-objects type at this position
                    // before the aspect instances are fetched for it.
                    bv.appendLoadAndConvert(loopIl, factory, srcType);
                    
                    pattern.appendGetAspectsInstructions(loopIl, factory, world);
                    // DUP keeps one copy on the stack after the store, so the null check tests the
                    // same value that was saved.
                    loopIl.append(InstructionConstants.DUP);
                    assocVar = shadow.genTempVar(pattern.getTypeAt(i));
                    
                    assocVar.appendStore(loopIl, factory);
                    util.failIfNull();
                } else if(i < pattern.associatedSize() && (!pattern.getMappingVarAt(i).isFree)) {
                    assocVar.appendLoad(loopIl, factory);

                    ResolvedTypeX srcType = pattern.getPerObjectsTypeXAt(i).resolve(world);
                    AssociationVar var = pattern.getMappingVarAt(i);
                    BcelVar bv = (BcelVar)exposedState.get(var.formalIndex);
                    
                    bv.appendLoadAndConvert(loopIl, factory, srcType);
                    util.invokeMapGet(loopIl);
                    loopIl.append(InstructionConstants.DUP);
                    TypeX storeType = pattern.getTypeAt(i);
                    // A new temp is made when this step's type differs from the previous one; for
                    // example, a HashMap step followed by an aspect-type step gets a second slot
                    // of the aspect type.
                    if(!assocVar.getType().equals(storeType)) {
                        assocVar = shadow.genTempVar(storeType, "aa$assoc$" + i);
                    }
                    loopIl.append(factory.createCast(Type.OBJECT, new ObjectType(storeType.getName())));
                    assocVar.appendStore(loopIl, factory);
                    util.failIfNull();
                } else {
                    // Only a HashMap or ArrayList in the previous step is iterated; for any other
                    // previous type this step emits nothing except, on the last step, the null
                    // check below.
                    if(pattern.getTypeAt(i-1).equals(TypeX.forName("java.util.HashMap")) ||
                       pattern.getTypeAt(i-1).equals(TypeX.forName("java.util.ArrayList")) ) {
                        assocVar.appendLoad(loopIl, factory);
                        util.invokeIterator(loopIl, pattern.getTypeAt(i - 1));
                        
                        BcelVar iterVar = shadow.genTempVar(TypeX.forName("java.util.Iterator"));
                        iterVar.appendStore(loopIl, factory);
                        iterVar.appendLoad(loopIl, factory);


                        util.beginLoop();
                            util.invokeHasNext(loopIl);
                            util.failLoopIfEq();
                            iterVar.appendLoad(loopIl, factory);
                            util.invokeNext(loopIl);
                            TypeX storeType = pattern.getTypeAt(i);
                            if(!assocVar.getType().equals(storeType)) {
                                assocVar = shadow.genTempVar(storeType, "aa$assoc$" + i);
                            }
                            loopIl.append(factory.createCast(Type.OBJECT, new ObjectType(storeType.getName())));
                            assocVar.appendStore(loopIl, factory);
                    }

                    // On the last step the final value is reloaded and tested for null, so a chain
                    // ending in a missing entry fails.
                    if(i == pattern.size() - 1) {
                        assocVar.appendLoad(loopIl, factory);
                        util.failIfNull();
                    } 
                }
            }
            // The back-loop code goes after the loop body, and the whole loop is inserted before
            // the NOP that starts il.
            loopIl.append(backLoopIl);
            il.insert(loopIl);
            return il;
        }
    }

	/**
	 * Negation of one AssociatedTest, produced by NormalizeVisitor when a Not wraps an associated
	 * test; it sorts after positive tests.
	 */
	public static class AssociatedNotTest extends Test implements Comparable, AssociatedTestRenderer {
		private AssociatedTest test;

        public AssociatedNotTest( AssociatedTest test) {
            super();
            this.test = test;
        }
        
        /**
         * For visitors it looks like Not over the positive test, so renderers that handle Not see
         * the negation.
         */
        public void accept(ITestVisitor v) {
            new Not(test).accept(v);   
        }
        
        public String toString() {
            return "!"+test;
        }

        public int compareTo(Object obj) {
            if(obj instanceof AssociatedTest) {
                return 1;
            } else {
                return 0;
            }
        }
        
		/**
		 * Inverts the positive test's code: the test's fail target is the NOP at the end of il,
		 * and code that passes the test falls into a GOTO fail. For example, a bound var equal to
		 * the aspect's field passes the inner test and so jumps to fail; an unequal one reaches
		 * the NOP and succeeds.
		 */
		public InstructionList render(InstructionFactory factory, BcelWorld world, BcelVar aspectVar, InstructionHandle fail, AssociatedTestVarLoader varLoader) {
            InstructionList il = new InstructionList();
            il.append(InstructionConstants.NOP);
            InstructionHandle succeed = il.getEnd();
            
            InstructionList sil = test.render(factory, world, aspectVar, succeed, varLoader);
            
            sil.append(InstructionFactory.createBranchInstruction(Constants.GOTO, fail));

            il.insert(sil);
            return il;
        }
        public AssociatedTest getTest() {
            return test;
        }

    }

    /**
     * Rewrites a Test tree by pushing Not inward and lifting Or above And; a Not directly over an
     * AssociatedTest becomes an AssociatedNotTest.
     */
    public static class NormalizeVisitor {
        public Test run(Test t) {
            if(t instanceof And) {
                return visit((And)t);
            } else if(t instanceof Or) {
                return visit((Or)t);
            } else if(t instanceof Not) {
                return visit((Not)t);
            } else {
                return t;
            }
        }
        /**
         * An Or on either side is distributed, so (a|b)&c becomes (a&c)|(b&c), and the result is
         * normalized again; only the left Or is split in one step when both sides are Or, and the
         * second run handles the right one.
         */
        public Test visit(And e) {
        	if(e.getLeft() instanceof Or) {
                Or or = (Or)e.getLeft();
                or = new Or(
                    new And(or.getLeft(), e.getRight()),
                    new And(or.getRight(), e.getRight())
                    );
                return run(or);
        	} else if(e.getRight() instanceof Or) {
                Or or = (Or)e.getRight();
                or = new Or(
                    new And(e.getLeft(), or.getLeft()),
                    new And(e.getLeft(),or.getRight())
                    );
                return run(or);
        	} else {
        		return new And(run(e.getLeft()), run(e.getRight()));
        	}
        }  
         
        public Test visit(Or or) {
            return new Or(
                run(or.getLeft()), run(or.getRight())
                );
        }
        /**
         * Removes double negation and applies De Morgan: !(a&b) becomes !a|!b and !(a|b) becomes
         * !a&!b, each normalized again.
         */
        public Test visit(Not not) {
            
            if(not.getBody() instanceof Not) {
                return run(((Not)not.getBody()).getBody());
            } else if(not.getBody() instanceof And) {
            	And and = (And) not.getBody();
            	return run(
                    new Or(
                        new Not(and.getLeft()),
                        new Not(and.getRight())
                        )
                    );
            } else if(not.getBody() instanceof Or) {
                Or or = (Or)not.getBody();
            	return run(
                    new And(
                        new Not(or.getLeft()),
                        new Not(or.getRight())
                        )
                    );
        	} else if(not.getBody() instanceof AssociatedTest) {
                return new AssociatedNotTest((AssociatedTest)not.getBody());
        	} else {
                
	        	// Any other body is normalized and stays wrapped in Not.
	        	return new Not(
                    run(not.getBody())
                    );
            }
        }
    }

	/**
	 * Pair of flags combined by ContextCheckVisitor; getResult is true only when both are set.
	 */
	private static class ContextBoolean {
		private boolean state;
		private boolean associated;
		public ContextBoolean(boolean state, boolean assoc) {
			this.state = state;
            this.associated = assoc;
		}
        public ContextBoolean not() {
            return new ContextBoolean(!state, associated);
        }
        public ContextBoolean or(ContextBoolean cb) {
            return new ContextBoolean(state || cb.state, associated || cb.associated);
        }
        public ContextBoolean and(ContextBoolean cb) {
            return new ContextBoolean(state && cb.state, associated && cb.associated);
        }
        public boolean getResult() {
            return state && associated;
        }
	}
    /**
     * Decides whether every Or branch of a Test contains an associated test. The combiners are
     * swapped on purpose: Or joins its sides with and(), And joins them with or(), and Not flips
     * only the state flag. So And(assoc, x) gives true, Or(assoc, x) gives false, and Not(assoc)
     * gives false.
     */
    public static class ContextCheckVisitor {
    	public boolean check(Test t) {
    		return run(t).getResult();
    	}
        private ContextBoolean run(Test t) {
            if(t instanceof Or) {
                Or or = (Or)t;
                return run(or.getLeft()).and(run(or.getRight()));
            } else if(t instanceof And) {
                And and = (And)t;
                return run(and.getLeft()).or(run(and.getRight()));
            } else if(t instanceof Not) {
                return run(((Not)t).getBody()).not();
            } else if (t instanceof AssociatedTest) {
                return new ContextBoolean(true, true);
            } else {
                return new ContextBoolean(false, false);
            }
        }
    }

	/**
	 * VarGenerator for code placed straight into the shadow: temporaries come from the shadow,
	 * variables map to themselves, free marking does nothing and tests pass through unchanged.
	 */
	private static class ShadowVarGenerator implements VarGenerator {
        private BcelShadow shadow;
        public ShadowVarGenerator(BcelShadow shadow) {
            this.shadow = shadow;
        }
        public BcelVar genTempVar(TypeX type) {
            return shadow.genTempVar(type);
        }
        public BcelVar getMappedVar(BcelVar oldVar) {
            return oldVar;
        }
        public void setIsFree(BcelVar oldVar) {
            
        }
        public Test convert(Test t) {
            return t;
        }
    }

	public static VarGenerator makeVarGen(BcelShadow shadow) {
        return new ShadowVarGenerator(shadow);
    }
    
  
    
    /**
     * Collects the instructions for one advice at one shadow into il. It holds the advice, the
     * wrapped advice body, an extra variable, the exposed state and the per-clause that getLoop
     * reads.
     */
    public static class InstructionVisitor {
        private BcelAdvice advice;
        private BcelShadow shadow;
        private InstructionHandle ifNoAdvice;
        private InstructionList wrappedIl;
        private InstructionList il = new InstructionList();
        private BcelVar extraVar;
        private ExposedState exposedState;
        private PerObjects perObjects;
        
        public InstructionVisitor(BcelAdvice advice, BcelShadow shadow, InstructionHandle ifNoAdvice, InstructionList wrappedIl, BcelVar extraVar, ExposedState exposedState, PerObjects perObjects) {
            this.advice = advice;
            this.shadow = shadow;
            this.ifNoAdvice = ifNoAdvice;
            this.wrappedIl = wrappedIl;
            this.extraVar = extraVar;
            this.exposedState = exposedState;
            this.perObjects = perObjects;
        }

        public BcelShadow getShadow() {
            return shadow;
        }
        
        public ExposedState getExposedState() {
            return exposedState;
        }
        public BcelVar getExtraVar() {
            return extraVar;
        }
        
        public BcelAdvice getAdvice() {
            return advice;
        }
        
        
        public InstructionList getInstructionList() {
            return il;
        }
        
        /**
         * Each Or branch is handled on its own. For a conjunction, the associated tests are pulled
         * out, the non-Call rest is rendered so that failure jumps to nextLoopBegin (the NOP
         * ending this branch's code), and then the dispatch call built by AssociatedDispatchMaker
         * is emitted.
         */
        public void run(Test t) {
            if (t instanceof Or) {
                run((Or) t);
            } else {
                
                AssociatedListMaker maker = new AssociatedListMaker();
                
                maker.run(t);
                
                List assocs = maker.getAssocs();
                Test preTest = maker.getPre();
                Test newT = maker.getPost();

                InstructionList sil = new InstructionList();
                sil.append(InstructionConstants.NOP);
                InstructionHandle nextLoopBegin = sil.getEnd();
                
                InstructionList loopBody = new InstructionList();
                loopBody.append(InstructionConstants.NOP);
                il.append(BcelRenderer.renderTest(shadow.getFactory(), shadow.getWorld(), preTest, null, nextLoopBegin));
                
                // assocs must not be empty and its first entry must be a positive AssociatedTest;
                // the sort puts positive tests first.
                AssociatedTest topAssoc = (AssociatedTest)assocs.get(0);
                // Replaces this visitor's exposed state with the root's state for the leading
                // test, so code that later reads this visitor's exposed state sees that state.
                exposedState = exposedState.getRoot().getStateForAssociatedTest(topAssoc);
                
                AssociatedDispatchMaker dispatchMaker = new AssociatedDispatchMaker(this);
                
                dispatchMaker.makeDispatchMethod(topAssoc, newT, assocs);
                loopBody.append(dispatchMaker.getInvocation());
                
                loopBody.append(InstructionFactory.createBranchInstruction(Constants.IFNE, nextLoopBegin));
                
                sil.insert(loopBody);
                il.append(sil);
            }
        }
        
        /**
         * Same as the five-argument form with a ShadowVarGenerator over this visitor's shadow.
         */
        public InstructionList getLoop(AssociatedTest test, Test newT, InstructionHandle next, List assocs) {
            return getLoop(test, newT, next, assocs, makeVarGen(shadow)); 
        }
        /**
         * Emits the lookup chain for test's binding pattern, like getStaticContextInstructionList
         * but with variables mapped by varGen. On the last step it binds advice variables, checks
         * the other associated tests and the remaining Call tests against the found instance,
         * requires the instance's enabled flag, and runs a copy of the wrapped advice between lock
         * count updates. Failures inside the loop jump to the start of backLoopIl, while failures
         * that util handles go to next.
         */
        public InstructionList getLoop(AssociatedTest test, Test newT, InstructionHandle next, List assocs, final VarGenerator varGen) {
			InstructionFactory factory = shadow.getFactory();
			AssociatedUtility util =
				new AssociatedUtility(factory, next, varGen);
    
			InstructionList loopIl = util.getLoopIl();

			InstructionList backLoopIl = util.getBackLoopIl();
            
			PerObjects.BindingPattern pattern = test.register();
            
			World world = shadow.getIWorld();

			BcelVar assocVar = null;
			util.print("loop-begin: this=");
			util.print(InstructionConstants.ALOAD_0);
			util.print(" pattern=");
			util.print(pattern);
			util.print(" shadow=");
			util.print(shadow);
			util.println();

			for (int i = 0; i < pattern.size(); i++) {
				if (i == 0) {
					// Unlike the static-context version, the per-objects type is picked through
					// the pattern's mapping index for this step rather than the step number
					// itself.
					ResolvedTypeX srcType =
						pattern.getPerObjectsTypeXAt(pattern.getMappingIndexAt(i)).resolve(
							world);
					AssociationVar var = pattern.getMappingVarAt(i);
					BcelVar bv = varGen.getMappedVar((BcelVar) exposedState.get(var.formalIndex));

					bv.appendLoadAndConvert(loopIl, factory, srcType);
					util.print("loop-0: i="+i);
					util.print(" srcType=");
					util.print(srcType);
					util.print(" var=");
					util.print(var);
					util.print(" bv=");
					util.print(bv);
					util.println();
					pattern.appendGetAspectsInstructions(
						loopIl,
						factory,
						world);
					loopIl.append(InstructionConstants.DUP);
					assocVar = varGen.genTempVar(pattern.getTypeAt(i));
					assocVar.appendStore(loopIl, factory);

					util.failIfNull();
                
				} else if (i < pattern.associatedSize() && !pattern.getMappingVarAt(i).isFree ) {
					assocVar.appendLoad(loopIl, factory);

					ResolvedTypeX srcType =
						pattern.getPerObjectsTypeXAt(pattern.getMappingIndexAt(i)).resolve(
							world);
					AssociationVar var = pattern.getMappingVarAt(i);
					BcelVar bv = varGen.getMappedVar((BcelVar) exposedState.get(var.formalIndex));

					bv.appendLoadAndConvert(loopIl, factory, srcType);
					util.print("loop-1: i="+i+" < associatedSize="+pattern.associatedSize() +" && !var.isFree");
					util.print(" srcType=");
					util.print(srcType);
					util.print(" var=");
					util.print(var);
					util.print(" bv=");
					util.print(bv);
					util.println();
					util.invokeMapGet(loopIl);
					loopIl.append(InstructionConstants.DUP);
					TypeX storeType = pattern.getTypeAt(i);

					if (!assocVar.getType().equals(storeType)) {
						assocVar = varGen.genTempVar(storeType);
					}
					// The cast uses the temp's own type, which equals storeType once a new temp
					// has been made for a differing type.
					loopIl
						.append(
							factory.createCast(
								Type.OBJECT,
								new ObjectType(assocVar.getType().getName())));
					assocVar.appendStore(loopIl, factory);
					util.print("loop-1-store: i="+i);
					util.print(" assocVar=");
					util.print(assocVar);
					util.println();
				
					util.failIfNull();
                
				} else {
					if (pattern
						.getTypeAt(i - 1)
						.equals(TypeX.forName("java.util.HashMap"))
						|| pattern
							.getTypeAt(i - 1)
							.equals(TypeX.forName("java.util.ArrayList"))) {

						assocVar.appendLoad(loopIl, factory);
						util.print("loop-2-0: i="+i+" pattern-type(i - 1)="+pattern.getTypeAt(i-1)+" is hash or array");
						util.print(" assocVar=");
						util.print(assocVar);
						util.println();
						util.invokeIterator(loopIl, pattern.getTypeAt(i - 1));
						
						BcelVar iterVar = varGen.genTempVar(TypeX.forName("java.util.Iterator"));
						iterVar.appendStore(loopIl, factory);
						iterVar.appendLoad(loopIl, factory);
						
						util.beginLoop();
						util.invokeHasNext(loopIl);
						util.failLoopIfEq();
						iterVar.appendLoad(loopIl, factory);
						util.invokeNext(loopIl);
						TypeX storeType = pattern.getTypeAt(i);

						if (!assocVar.getType().equals(storeType)) {
							assocVar = varGen.genTempVar(storeType);
						}
						loopIl
							.append(
								factory.createCast(
									Type.OBJECT,
									new ObjectType(assocVar.getType().getName())));
						assocVar.appendStore(loopIl, factory);
						util.print("loop-2-0-store: i="+i);
						util.print(" assocVar=");
						util.print(assocVar);
						util.println();
                    
					} else {
						// With any other previous type there is nothing to iterate, and this step
						// adds no code.
						util.print("loop-3: i="+i+" empty");
					}                
				}

				if (i == pattern.size() - 1) {
					// last step: bind the advice variables, check the remaining tests and run the advice under the lock
					util.print("loop-advice: i="+i+" is pattern.size() - 1");
					util.println();

					// Supplies the variable for each advice formal. If a free var is not yet
					// exposed, or its variable is a FreeVar, varGen is told it is free. A missing
					// variable gets a temp stored back into the exposed state, so later lookups of
					// the same formal reuse it.
					AssociatedUtility.VarMaker varMaker = new AssociatedUtility.VarMaker() {
						public BcelVar getVar(AssociationVar var) {
							BcelVar argVar = (BcelVar)exposedState.get(var.formalIndex);

							if((var.isFree && exposedState.get(var.formalIndex) == null) || exposedState.get(var.formalIndex) instanceof FreeVar) {
								varGen.setIsFree(argVar);
							}

							if(argVar == null) {
								argVar = varGen.genTempVar(var.type);
								exposedState.set(var.formalIndex, argVar);
							} else {
								argVar = varGen.getMappedVar(argVar);
							}
							return argVar;
						}
					};

					// The leading test's vars are bound first, then those of every entry in
					// assocs, all from the same found instance in assocVar.
					util.bindAssocVariable(test, exposedState, loopIl, assocVar, shadow, perObjects, varMaker, factory);
					for (int ai = 0; ai < assocs.size(); ai++) {
						util.bindAssocVariable(((AssociatedTestRenderer)assocs.get(ai)).getTest(), exposedState, loopIl, assocVar, shadow, perObjects, varMaker, factory);
					}
					// Entries after the first are rendered as checks against the found instance; a
					// failing check jumps to the start of backLoopIl. Each check gets a loader
					// over the current exposed state and varGen.
					for (int ai = 1; ai < assocs.size(); ai++) {
						AssociatedTestRenderer oTest = (AssociatedTestRenderer)assocs.get(ai);
						util.print("loop-advice-other_assoc: i="+i+" ai="+ai);
						util.print(" oTest=");
						util.print(oTest);
						util.println();
						loopIl.append(oTest.render(factory, shadow.getWorld(), assocVar, backLoopIl.getStart(), new ExposedStateAssociatedTestVarLoader(factory, exposedState, varGen)));
					}

					// The remaining Call tests are rewritten by varGen and then rendered; if they
					// fail, control jumps to the start of backLoopIl.
					loopIl.append(
						BcelRenderer.renderTest(
							factory,
							shadow.getWorld(),
							varGen.convert(newT),
							null,
							backLoopIl.getStart()));

                    // Reads the aspect's boolean enabled field on the found instance; zero skips
                    // the advice by jumping to the start of backLoopIl.
                    assocVar.appendLoad(loopIl, factory);
                    loopIl.append(factory.createGetField(perObjects.getAspectType().getName(), perObjects.getEnabledField().getName(), Type.BOOLEAN));
                    loopIl.append(InstructionFactory.createBranchInstruction(Constants.IFEQ, backLoopIl.getStart()));
                    util.incrementLockCount(perObjects);
                    
                    assocVar.appendLoad(loopIl, factory);
                    // The found instance becomes the exposed state's aspect instance before the
                    // advice's argument setup reads that state.
                    exposedState.setAspectInstance(assocVar);
                    loopIl.append(
						advice.getAdviceArgSetup(
							shadow,
							extraVar,
							null,
							exposedState, varGen));
                    // An InstructionList's handles belong to a single list, so each emission of
                    // the advice body uses a copy of wrappedIl.
                    loopIl.append(wrappedIl.copy());
                    
                    util.decrementLockCount(perObjects);
                    
					util.print("loop-advice-end: i="+i);
					util.println();
				}
			}

			util.print("loop-end: this=");
			util.print(InstructionConstants.ALOAD_0);
			util.println();
			loopIl.append(backLoopIl);

			return loopIl;
        }
        
        /**
         * Handles the left branch and then the right, each appending its own code to il in that
         * order.
         */
        public void run(Or or) {
            run(or.getLeft());
            run(or.getRight());
        }
	}
    
    /**
     * Splits a conjunction into its associated tests and the rest. run collects and sorts the
     * associated tests, then divides what is left into a pre part holding every test except Call
     * and a post part holding only the Call tests.
     */
    public static class AssociatedListMaker {
        private Test newT;
        private List assocs;
        private Test preT;
        private Test postT;
        
        public Test getNewTest() {
            return newT;
        }
        
        public List getAssocs() {
            return assocs;
        }
        public Test getPre() {
            return preT;
        }

        public Test getPost() {
            return postT;
        }
        
        public void run(Test t) {
            assocs = new ArrayList();
            newT = make(t, assocs);
            Collections.sort(assocs);
            preT = makePre(newT);
            postT = makePost(newT);
        }
        
        /**
         * A bare associated test is collected and replaced by TRUE; an Or or any other kind of
         * test is returned unchanged, so associated tests under an Or are not collected.
         */
        private Test make(Test t, List assocs) {
            if(t instanceof And) {
                return make((And)t, assocs);
            } else if (t instanceof AssociatedTest) {
                assocs.add(t);
                return Literal.TRUE;
            } else if(t instanceof AssociatedNotTest) {
                assocs.add(t);
                return Literal.TRUE;
            } else {
                return t;
            }
        }
        
        /**
         * An associated test on either side is collected and its And is dropped. For example,
         * And(A, And(x, B)) yields assocs [A, B] and the result x.
         */
        private Test make(And and, List assocs) {
            if(and.getLeft() instanceof AssociatedTest || and.getLeft() instanceof AssociatedNotTest) {
                assocs.add(and.getLeft());
                return make(and.getRight(), assocs);
            } else if(and.getRight() instanceof AssociatedTest || and.getRight() instanceof AssociatedNotTest) {
                assocs.add(and.getRight());
                return make(and.getLeft(), assocs);
            } else {
                return new And(make(and.getLeft(), assocs), make(and.getRight(), assocs));
            }
        }
        /**
         * Call tests become TRUE and all other leaves stay; for example, And(x, c) with c a Call
         * gives And(x, TRUE) here and And(TRUE, c) from makePost.
         */
        private Test makePre(Test t) {
            if(t instanceof Call) {
                return Literal.TRUE;
            } else if(t instanceof And) {
                And and = (And)t;
                return new And(makePre(and.getLeft()), makePre(and.getRight()));
            } else if (t instanceof Or) {
                Or or = (Or) t;
                return new Or(makePre(or.getLeft()), makePre(or.getRight()));
            } else if(t instanceof Not) {
                Test body = makePre(((Not)t).getBody());
                // a part that the other side holds stays TRUE here, not Not(TRUE)
                return body == Literal.TRUE ? body : new Not(body);
            } else {
                return t;
            }
        }
        /**
         * The mirror image of makePre: Call tests are kept and every other leaf becomes TRUE.
         */
        private Test makePost(Test t) {
            if(t instanceof Call) {
                return t;
            } else if(t instanceof And) {
                And and = (And)t;
                return new And(makePost(and.getLeft()), makePost(and.getRight()));
            } else if (t instanceof Or) {
                Or or = (Or) t;
                return new Or(makePost(or.getLeft()), makePost(or.getRight()));
            } else if(t instanceof Not) {
                Test body = makePost(((Not)t).getBody());
                // a part that the other side holds stays TRUE here, not Not(TRUE)
                return body == Literal.TRUE ? body : new Not(body);
            } else {
                return Literal.TRUE;
            }
        }
    }
    
    /**
     * Controls how getLoop makes and maps variables. genTempVar allocates a temporary,
     * getMappedVar translates an exposed variable, setIsFree marks one as free, and convert
     * rewrites a test before rendering.
     */
    public interface VarGenerator {
        BcelVar genTempVar(TypeX type);
        BcelVar getMappedVar(BcelVar oldVar);
        void setIsFree(BcelVar oldVar);
        Test convert(Test t);
    }
}
