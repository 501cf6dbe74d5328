/*
 * Implements a per-clause that ties aspect instances to tuples of objects of the given types,
 * rather than to one object or one class. Concretizing an aspect introduces into it one field per
 * associated type, an enabled flag and a static lock counter, and registers mungers that build the
 * associate and delete methods. Resolving the types, or reading them from a stream, then builds
 * binding patterns: ordered lists of type indices that say which associated objects key the
 * lookup. Each AssociatedPointcut registers with the clause, which picks the first matching
 * pattern; a pattern used for the first time introduces an aspects field into the first mapped
 * type, and BindingPattern appends the bytecode that reads or writes it. Clones share the
 * patterns, mungers and per-aspect binding lists with the instance they were copied from.
 */
package org.aspectj.weaver.patterns;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import org.aspectj.bridge.IMessage;
import org.aspectj.util.FuzzyBoolean;
import org.aspectj.weaver.ISourceContext;
import org.aspectj.weaver.Member;
import org.aspectj.weaver.NameMangler;
import org.aspectj.weaver.NewFieldTypeMunger;
import org.aspectj.weaver.ResolvedMember;
import org.aspectj.weaver.ResolvedTypeX;
import org.aspectj.weaver.Shadow;
import org.aspectj.weaver.TypeX;
import org.aspectj.weaver.World;
import org.aspectj.weaver.ast.Expr;
import org.aspectj.weaver.ast.IExprVisitor;
import org.aspectj.weaver.ast.Literal;
import org.aspectj.weaver.ast.Test;
import org.aspectj.weaver.bcel.AssociationMunger;

public class PerObjects extends PerClause {
	/**
	 * Types of the objects an aspect instance is associated with, in declaration order; indices
	 * into this array are the Integers held in every combination and binding pattern, and
	 * resolvePerObjects replaces its entries in place.
	 */
	private TypeX[] associatedTypes;

	// used during compilation

	// the mungers that generate the associate and delete methods
	private AssociationMunger associateMethod; 
	private AssociationMunger deleteMethod; 
	
	private ResolvedMember[] associatedMembers;  // each associated$i field that holds the property	
	private ResolvedMember lockCountMember;  // the associated$lockCount field that holds the lock counter
	private ResolvedMember enabledMember;  // the associated$enabled field that holds the state
	
	public PerObjects(TypeX[] typePatterns) {
		this.associatedTypes = typePatterns;
	}
	
	public TypeX[] getAssociatedTypes() {
		return associatedTypes;
	}

	/**
	 * Public void method on the aspect whose parameters are the associated types, one per
	 * position, so the caller supplies one object for each type.
	 */
	public ResolvedMember getAssociateMethodSignature(ResolvedTypeX inAspect) {
		int mod = Modifier.PUBLIC;
		return new ResolvedMember(
			Member.METHOD,
			inAspect,
			mod,
			ResolvedTypeX.VOID,
			"associate",
			associatedTypes);
	}
	
	public ResolvedMember getDeleteMethodSignature(ResolvedTypeX inAspect) {
		int mod = Modifier.PUBLIC;
		return new ResolvedMember(
			Member.METHOD,
			inAspect,
			mod,
			ResolvedTypeX.VOID,
			"delete",
			new TypeX[0]);
	}
	
	public ResolvedMember[] getMethodSignatures(ResolvedTypeX inAspect) {
		return new ResolvedMember[] {
				getAssociateMethodSignature(inAspect), 
				getDeleteMethodSignature(inAspect)};
	}

	/**
	 * Names of aspects already concretized; clones share this set, so a second concretize for the
	 * same aspect returns a clone without introducing fields or mungers again.
	 */
	private Set introduced = new HashSet();

	public boolean inFrontend = false;

	public PerClause concretize(ResolvedTypeX inAspect) {
		// check if the concretize() method has been already called
		// for that aspect.
		if( introduced.contains(inAspect.getName()) ) {
			return clone(inAspect);
		}
		introduced.add( inAspect.getName() );
		
		if(this.inAspect==null)
			this.inAspect = inAspect;
		// Seeds the per-aspect binding list with this instance's usingBindings when the map has
		// none yet, so clone hands out that same list.
		if(!this.usingBindingsMap.containsKey(this.inAspect.getName()))
			this.usingBindingsMap.put(inAspect.getName(), usingBindings);
		
		// Abstract aspects are recorded in introduced but get no fields or mungers, so a later
		// call for the same abstract aspect also only clones.
		if (inAspect.isAbstract()) return clone(inAspect);
				
		// introduce fields hold the value of perobjects 
		associatedMembers = new ResolvedMember[associatedTypes.length];
		// One public field per associated type, named by position: with two types the aspect gets
		// associated$0 and associated$1.
		for(int i=0; i<associatedTypes.length; i++) {
			associatedMembers[i] =
				new ResolvedMember(Member.FIELD, inAspect,
								Modifier.PUBLIC,
								associatedTypes[i],
								"associated$"+i,
								new TypeX[0]);
			introduceField(associatedMembers[i], inAspect);
		}
		
		// introduce a field indicating that the perobjects aspect is enabled
		enabledMember = new ResolvedMember(
			Member.FIELD,
			inAspect,
			Modifier.PUBLIC,
			ResolvedTypeX.BOOLEAN,
			"associated$enabled",
			new TypeX[0]);
		introduceField( enabledMember, inAspect );
		 
		// introduce the field 'associated$lockCount' which indicates whether
		// currently we are in the associate method.
		lockCountMember = new ResolvedMember(
			Member.FIELD,
			inAspect,
			Modifier.PUBLIC | Modifier.STATIC | Modifier.VOLATILE,
			ResolvedTypeX.INT,
			"associated$lockCount",
			new TypeX[0]);
		// Static and volatile, so there is one counter per aspect class, shared by all instances
		// and threads; the other introduced fields are instance fields.
		introduceField( lockCountMember, inAspect );
		 
		// create the munger based on the perobjects pcd
		// generate the role of associate(Object associate$0,...) and delete() 
		associateMethod = new AssociationMunger(this, associatedTypes, inAspect, "associate");
		// Both mungers receive their binding patterns later from register, so register must run on
		// an instance on which concretize has set them, directly or through clone.
		deleteMethod = new AssociationMunger(this, associatedTypes, inAspect, "delete");
		
		// add the munger to the inAspect's CrosscuttingMembers
		if( inAspect.crosscuttingMembers!=null ) {
			inAspect.crosscuttingMembers.addTypeMunger(associateMethod);
			inAspect.crosscuttingMembers.addTypeMunger(deleteMethod);
		}
	
		// return the perobjects cloned
		return clone(inAspect);
	}

	/**
	 * Each introduced field adds two type mungers to the aspect: the concrete field munger and an
	 * AssociationMunger built from that field munger's init method and the member.
	 */
	private void introduceField(ResolvedMember member, ResolvedTypeX inAspect) {
		// introduce the field together with a munger that initializes it;
		// the aspect must be registered to have crosscutting members
		if( inAspect.crosscuttingMembers==null ) {
			inAspect.getWorld().getCrosscuttingMembersSet()
				.addOrReplaceAspect(inAspect);
		}
		NewFieldTypeMunger fieldmunger = 
			new NewFieldTypeMunger(member, null);
		inAspect.crosscuttingMembers.addTypeMunger( 
				inAspect.getWorld()
					.concreteTypeMunger(fieldmunger, inAspect));
		
		
		AssociationMunger initmethod =
			new AssociationMunger(this, associatedTypes, inAspect,
					fieldmunger.getInitMethod(inAspect),
					member);
		inAspect.crosscuttingMembers.addTypeMunger(initmethod);
	}
	
	/* Maps aspect names to a list of bindings.
	 * aspect.getName() -> List[ List[ int, int, ...], ... ]
	 */
	private Map usingBindingsMap = new HashMap();

	/**
	 * The copy shares, rather than duplicates, the fields, mungers, combinations, binding
	 * patterns, usingBindingsMap and introduced set, so patterns registered through any copy are
	 * seen by all. usingBindings is looked up by aspect name and created and stored on first use,
	 * so all clones for one aspect share one list and one index numbering.
	 */
	private PerObjects clone(ResolvedTypeX aspectType) {
		PerObjects ret = new PerObjects(associatedTypes);
		ret.inAspect = aspectType;
		ret.associatedMembers = associatedMembers;
		ret.associateMethod = associateMethod;
		ret.deleteMethod = deleteMethod;
		ret.lockCountMember = lockCountMember;
		ret.enabledMember = enabledMember;
		ret.typeCombination = typeCombination;
		ret.bindingPatterns = bindingPatterns;
		ret.usingBindings = (List)usingBindingsMap.get(aspectType.getName());
		if(ret.usingBindings==null) {
			ret.usingBindings = new ArrayList();
			usingBindingsMap.put( aspectType.getName(), ret.usingBindings );
		}
		ret.usingBindingsMap = usingBindingsMap;
		ret.introduced = introduced;
		return ret;
	}
	
	/**
	 * Null until concretize has run for a non-abstract aspect; the same holds for the enabled
	 * field and the associated members.
	 */
	public ResolvedMember getLockCountField() {
		return lockCountMember;
	}
	
	public ResolvedMember getEnabledField() {
		return enabledMember;
	}
	
	public ResolvedTypeX getAspectType() {
		return inAspect;
	}
	
	public ResolvedMember getAssociatedMember(int i) {
		return associatedMembers[i];
	}
	
	public PerClause.Kind getKind() {
		return PEROBJECTS;
	}

	/**
	 * Both matchers answer MAYBE, so no shadow is ruled out statically, and findResidue adds no
	 * runtime test either.
	 */
	public FuzzyBoolean fastMatch(FastMatchInfo info) {
		return FuzzyBoolean.MAYBE;
	}

	public FuzzyBoolean match(Shadow shadow) {
		return FuzzyBoolean.MAYBE;
	}
		

	/**
	 * Returns an always-true residue and only records an AspectInstanceExpr as the aspect
	 * instance, through which code reading the exposed state reaches this PerObjects.
	 */
	public Test findResidue(Shadow shadow, ExposedState state) {
		state.setAspectInstance(new AspectInstanceExpr());
		return Literal.TRUE;
	}
	
	/**
	 * Marker expression: it visits nothing and reports no type; its only content is the enclosing
	 * PerObjects.
	 */
	public class AspectInstanceExpr extends Expr {
	
		public void accept(IExprVisitor v) {
		}

		public ResolvedTypeX getType() {
			return null;
		}
	
		public PerObjects getPerObjects() {
			return PerObjects.this;
		}
		
		
		public String toString() { return "perobjects"; }		
	}
	
	
	// ----
	
	public static PerClause readPerClause(DataInputStream s, ISourceContext context)
		throws IOException
	{
		// The kind tag that write puts first is not read here, so the stream must already be past
		// it; the types are read without being resolved, and makeAssociation runs on them
		// directly.
		PerObjects ret = new PerObjects(TypeX.readArray(s));
		ret.readLocation(context, s);
		ret.makeAssociation();
		return ret;
	}
	
	/**
	 * Order is kind, type array, location; readPerClause reads the last two in this order.
	 */
	public void write(DataOutputStream s) throws IOException {
		PEROBJECTS.write(s);
		TypeX.writeArray(associatedTypes, s);
		writeLocation(s);
	}
	
	protected void resolveBindings(IScope scope, Bindings bindings) {
		resolvePerObjects(scope);
	}
	
	/**
	 * An empty type list is reported as an error, and makeAssociation then produces no
	 * combinations and no binding patterns.
	 */
	public void resolvePerObjects(IScope scope) {
		if (associatedTypes.length == 0)
			scope.message(IMessage.ERROR, this,
				"can't allow no types perobjects");
		
		for(int i=0; i<associatedTypes.length; i++) {
			// Each type is looked up by class name and then resolved against the world, each
			// result replacing the array entry; a failure at either step is reported as an error.
			associatedTypes[i] = scope.lookupType(associatedTypes[i].getClassName(), this);
			if ((associatedTypes[i] == ResolvedTypeX.MISSING) ||
				(associatedTypes[i] == null) )
			{
				scope.message(IMessage.ERROR, this, "can't find type");
			}
			
			associatedTypes[i] = associatedTypes[i].resolve(scope.getWorld());			
			if ((associatedTypes[i] == ResolvedTypeX.MISSING) ||
				(associatedTypes[i] == null) )
			{
				scope.message(IMessage.ERROR, this, "can't find type");
			}
		}
		makeAssociation();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("perobjects(");
		for(int i=0; i<associatedTypes.length; i++) {
			if(i!=0) buffer.append(", ");
			buffer.append(associatedTypes[i]);
		}
		buffer.append(")");
		return buffer.toString();
	}
	
	/* defines the association binding dynamically
	 * make-combination is a algorithm to find all possible combinations
	 * for given set, based on set theory.
	 */
	List typeCombination = new ArrayList();  // List<Integer:index>
	/**
	 * Patterns left after prefix merging in addPattern, scanned by register in this order; for
	 * three types they end as [0,1,2], [1,2], [2], [0,2].
	 */
	List bindingPatterns = new ArrayList();
	/**
	 * Patterns actually used by registered pointcuts; a pattern's position in this list is its
	 * index, which names its aspects field.
	 */
	List usingBindings = new ArrayList();
	/**
	 * Builds every non-empty subset of type indices, orders them by size and folds them into
	 * bindingPatterns. For two types the combinations are [0], [1], [0,1], and addPattern keeps
	 * [0,1] and [1].
	 */
	private void makeAssociation() {
		ArrayList r = new ArrayList();
		for(int i=0; i<associatedTypes.length; i++) {
			r.add(new Integer(i));
		}
		combination(new ArrayList(), r);
		sortCombination();
		Iterator iter = typeCombination.iterator();
		while(iter.hasNext()) addPattern((List)iter.next());
	}
	
	/**
	 * Depth-first subset generation: each call records its list, then extends it with each
	 * remaining index in turn and passes on only the indices after it, so every subset appears
	 * once in ascending order. For [0,1,2] it records [0], [0,1], [0,1,2], [0,2], [1], [1,2], [2].
	 * The loop empties src, which is why the recursion gets a copy.
	 */
	private void combination(List list, List src) {
		if(list.size()>0) typeCombination.add(list);
		for(;src.size()>0;) {
			List clist = new ArrayList(list);
			List csrc = new ArrayList(src);
			clist.add(csrc.get(0));
			csrc.remove(0);
			src.remove(0);
			combination(clist, csrc);
		}
	}
	
	/**
	 * Regrouping by size 1..n keeps the generated order within each size: [0], [1], [2], [0,1],
	 * [0,2], [1,2], [0,1,2].
	 */
	private void sortCombination() {
		// sort the combinations so that the shortest ones come first
		List result = new ArrayList();
		for(int i=1; i<=associatedTypes.length; i++) {
			for(Iterator iter = typeCombination.iterator(); iter.hasNext();) {
				List typeList = (List)iter.next();
				if(typeList.size()==i) {
					result.add(typeList);
					iter.remove();
				}
			}
		}
		typeCombination = result;
	}
	
	/**
	 * True when registeredList is a prefix of typeList; an empty registeredList matches anything.
	 */
	private boolean containsPattern(List typeList, List registeredList) {
		for (int i = 0; i < registeredList.size(); i++) {
			if(i>=typeList.size()) return false;
			if(!typeList.get(i).equals(registeredList.get(i))) return false;
		}
		return true;
	}
	
	/**
	 * A list replaces the first registered pattern that is its prefix, otherwise it is appended;
	 * because lists arrive sorted by size, each kept pattern is extended as far as it can be. For
	 * three types [0] becomes [0,1] and then [0,1,2].
	 */
	private void addPattern(List typeList) {
		for(int i=0; i<bindingPatterns.size(); i++) {
			List registeredList = (List)bindingPatterns.get(i);
			if(containsPattern(typeList, registeredList)) {
				bindingPatterns.set(i, typeList);
				return;
			}
		}
		bindingPatterns.add(typeList);
	}
	
	/**
	 * Matches when the indices of the bound (non-free) variables are exactly the leading entries
	 * of bindingTypeList, in any order. Bound {0,2}: [0,1,2] fails at 1, [1,2] fails at 1, [2] is
	 * too short, [0,2] matches. With no bound variables the first pattern tried matches.
	 */
	private boolean matchPattern(List assocVars, List bindingTypeList) {
		ArrayList boundAssocs = new ArrayList();
		for(int i=0; i<assocVars.size(); i++) {
			AssociatedPointcut.AssociationVar var =
				(AssociatedPointcut.AssociationVar)assocVars.get(i);
			if(!var.isFree) boundAssocs.add(new Integer(var.associationIndex));
		}
		if(boundAssocs.size()>bindingTypeList.size()) return false;
		boolean matched = true;
		for(int i=0; i<bindingTypeList.size(); i++) {
			Object type = bindingTypeList.get(i);
			if(boundAssocs.isEmpty()) return matched;
			int n = boundAssocs.indexOf(type);
			if(n==-1) return false;
			matched = true;
			boundAssocs.remove(n);
		}
		return matched;
	}
		
	/**
	 * Takes the first binding pattern, in bindingPatterns order, that matchPattern accepts for the
	 * pointcut's parameters, and throws a RuntimeException when none does.
	 */
	public BindingPattern register(AssociatedPointcut assoc) {
		List params = assoc.getParameters();
		for(Iterator iter = bindingPatterns.iterator(); iter.hasNext();) {
			List typeList = (List)iter.next();
			if(matchPattern(params, typeList)) {
				// if this binding pattern is first registered,
				// we should introduce it into aspect.
				// if it is known binding pattern, we use it
				// to create new binding pattern
				int index = usingBindings.indexOf(typeList);
				boolean newBinding = index==-1;
				// Reusing the index of an identical earlier pattern makes pointcuts with the same
				// binding share one aspects field; a new pattern takes the next free index.
				if(index==-1) index = usingBindings.size();
				BindingPattern pattern =
					new BindingPattern(params, typeList, newBinding, index);
				if(newBinding) {
					usingBindings.add(typeList);
					associateMethod.addPattern(pattern);
					deleteMethod.addPattern(pattern);
	
					// introduce the aspects field into the first mapped associated type
					ResolvedMember aspectsFieldMember =
						new ResolvedMember(
								Member.FIELD,
								pattern.getPerObjectsTypeXAt(pattern.getMappingIndexAt(0)),
								Modifier.PUBLIC,
								pattern.getTypeAt(0),
								pattern.getAspectsFieldName(),
								new TypeX[0]);
					// The aspects field is declared on the associated type at the pattern's first
					// index, typed as the first step of the chain (HashMap, ArrayList or the
					// aspect itself) and named by getAspectsFieldName.
					introduceField(aspectsFieldMember, inAspect);
				}
				return pattern;
			}
		}
		throw new RuntimeException("register " + System.identityHashCode(this));
	}
	
	/**
	 * One lookup chain from an associated object to aspect instances: the aspects field on the
	 * object of the first mapped type, one map step per further key, then a list or the aspect.
	 */
	public class BindingPattern {
		private List assocVars;  // List<AssociatedVar>
		private List typeList;  // List<Integer:index>
		private List assocTypeList;  // List<TypeX>(index=0). same as typeList, but it is TypeX
		private int index;  // index of usingBindings
		private boolean newBinding;
		
		/**
		 * assocTypeList gets one HashMap per key after the first, an ArrayList when the pattern
		 * keys fewer than all types, then the aspect type. With three types, [0,2] gives HashMap,
		 * ArrayList, aspect; [0,1,2] gives HashMap, HashMap, aspect; with one type, [0] gives just
		 * the aspect.
		 */
		public BindingPattern(List assocVars, List typeList, boolean newBinding, int index) {
			this.assocVars = assocVars;
			this.typeList = typeList;
			this.index = index;
			this.newBinding = newBinding;
			// alter typeList. last type is inAspect              
			TypeX mapType = TypeX.forName("java.util.HashMap");
			TypeX listType = TypeX.forName("java.util.ArrayList");
			TypeX aspectType = PerObjects.this.inAspect;
			assocTypeList = new ArrayList();
			for(int i=0; i<typeList.size()-1; i++)assocTypeList.add(mapType);
			if(typeList.size()<associatedTypes.length) assocTypeList.add(listType);
			assocTypeList.add(aspectType);
		}
		
		/**
		 * Counts the bound variables once, on the first call; -1 means not yet computed.
		 */
		private int assocSize = -1;
		public int associatedSize() {
			if(assocSize<0) {
				assocSize = 0;
				for(int i=0; i<assocVars.size(); i++) {
					AssociatedPointcut.AssociationVar var =
						(AssociatedPointcut.AssociationVar)assocVars.get(i);
					if(!var.isFree) assocSize++;
				}
			}
			return assocSize;
		}
		
		public int size() { return assocTypeList.size(); }
					
		public int getMappingIndexAt(int i) {
			return ((Integer)typeList.get(i)).intValue();
		}
		
		/**
		 * Finds the variable whose association index equals the type index at position i; throws
		 * when the pointcut has no such variable.
		 */
		public AssociatedPointcut.AssociationVar getMappingVarAt(int i) {
			int n = getMappingIndexAt(i);
			for(Iterator iter = assocVars.iterator(); iter.hasNext();) {
				AssociatedPointcut.AssociationVar var =
					(AssociatedPointcut.AssociationVar)iter.next();
				if(var.associationIndex==n) return var;
			}
			throw new RuntimeException();
		}
		
		public TypeX getTypeAt(int i) {
			return (TypeX)assocTypeList.get(i);
		}
		
		/**
		 * Takes an index into associatedTypes, not a position in the pattern, so callers pass
		 * getMappingIndexAt(i).
		 */
		public TypeX getPerObjectsTypeXAt(int i) {
			return associatedTypes[i];
		}
		
		/**
		 * The first entry names the aspects field, entries covered by both a variable and a key
		 * add a get on that key, and later entries add an iteration step chosen by whether the
		 * previous type is a HashMap or an ArrayList.
		 */
		public String toString() {
			// format: index.<aspects field> -> type.get(index) -> type ...
			StringBuffer buffer = new StringBuffer();
			for(int i=0; i<assocTypeList.size(); i++) {
				if(i==0) {
					// add the aspects field
					buffer.append(typeList.get(i) + "." +
							getAspectsFieldName());
					buffer.append(" -> " + assocTypeList.get(i));
				}
				else if(i<assocVars.size() &&
						i<typeList.size()) {
					buffer.append(".get(" + typeList.get(i) + ")");
					buffer.append(" -> " + assocTypeList.get(i));
				}
				else {
					if(assocTypeList.get(i-1).equals(
							TypeX.forName("java.util.HashMap")))
						buffer.append(" values.iterator iter.next");
					else
					if(assocTypeList.get(i-1).equals(
							TypeX.forName("java.util.ArrayList")))
						buffer.append(" iterator iter.next");
					buffer.append(" -> " + assocTypeList.get(i));
				}
			}
			return buffer.toString();
		}
		
		public boolean isNewBinding() { return newBinding; }
		/**
		 * Aspect p.A with binding index 1 gives p$A$aspects$1; the index keeps the fields of
		 * different bindings of one aspect apart.
		 */
		public String getAspectsFieldName() { 
			return PerObjects.this.inAspect.getName().replace('.', '$')
				+ "$aspects$" + index; }
		
		/**
		 * Expects a reference to an object of the first mapped associated type on the operand
		 * stack and leaves the aspects field value, typed as getTypeAt(0), in its place.
		 */
		public void appendGetAspectsInstructions(
					InstructionList il,
					InstructionFactory factory,
					World world)
		{
			// appends instructions to return to a JavaMap for iterating over these aspects
			
			// the srcType is the type of the object we need to get the aspectOf
			ResolvedTypeX srcType = getPerObjectsTypeXAt(getMappingIndexAt(0)).resolve(world);
			
			// check to see if the srcType is interface.  If so, we have to use
			// an interface field getter.
			if(!srcType.isInterface()) {
				il.append( 
					factory.createGetField(
						srcType.getName(),
						getAspectsFieldName(),
						new ObjectType(getTypeAt(0).getName())));
				
			} else {
				// The interface getter's name is derived by NameMangler from the aspect, the
				// interface and the field name, and the call consumes the object reference like
				// getfield would.
				il.append(
					factory.createInvoke(
						srcType.getName(),
						NameMangler.interFieldInterfaceGetter(
							PerObjects.this.inAspect,
							srcType,
							getAspectsFieldName()),
						new ObjectType(getTypeAt(0).getName()),
						new Type[0],
						Constants.INVOKEINTERFACE));
			}
			
			AssociatedUtility.print(il, factory, "appendGetAspectsInstructions: srcType=");
			AssociatedUtility.print(il, factory, srcType);
			AssociatedUtility.println(il, factory);
		}
		
		/**
		 * Expects the target object and then the new field value on the stack and consumes both,
		 * through putfield or through the interface setter that takes one argument of type
		 * getTypeAt(0).
		 */
		public void appendSetAspectsIntructions(
					InstructionList il,
					InstructionFactory factory,
					World world)
		{
			// appends instructions to store the aspects field
			
			// the srcType is the type of the object holding the aspects field
			ResolvedTypeX srcType = getPerObjectsTypeXAt(getMappingIndexAt(0)).resolve(world);
			
			// check to see if the srcType is interface.  If so, we have to use
			// an interface field setter.
			if(!srcType.isInterface()) {
				il.append( 
					factory.createPutField(
						srcType.getName(),
						getAspectsFieldName(),
						new ObjectType(getTypeAt(0).getName())));
				
			} else {
				il.append(
					factory.createInvoke(
						srcType.getName(),
						NameMangler.interFieldInterfaceSetter(
							PerObjects.this.inAspect,
							srcType,
							getAspectsFieldName()),
						Type.VOID,
						new Type[] {new ObjectType(getTypeAt(0).getName())},
						Constants.INVOKEINTERFACE));
			}
		}
	}
}
