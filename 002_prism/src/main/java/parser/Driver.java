/*
 * Walks a resolved AspectJ/JDT compilation-unit AST and records its types, fields, methods,
 * constructors, calls, field references, field usages and control blocks into the static
 * SingleNameSpace that the constructor builds. A stack of SourceElements mirrors the nesting. The
 * namespace sits at the bottom, and each visit that opens a type, method, constructor, assignment,
 * control block or some calls pushes its element, which the matching endVisit pops. Most recorded
 * elements take the top of the stack as their scope and location anchor. currentDU_ and
 * currentMethod_ are the type and method that receive new entries, and they are restored as nested
 * and local types end. Each type starts with an implicit constructor named iinit that collects
 * calls made outside any method, and control statements walk their condition and body themselves
 * so that condition entries can be tied to their block.
 */
package parser;

import java.util.Stack;

import org.aspectj.ajdt.internal.compiler.ast.AspectDeclaration;
import org.aspectj.org.eclipse.jdt.internal.compiler.ASTVisitor;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.ASTNode;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.AllocationExpression;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.Argument;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.Assignment;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.Clinit;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.ConditionalExpression;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.ConstructorDeclaration;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.DoStatement;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.Expression;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.FieldDeclaration;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.FieldReference;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.IfStatement;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.SwitchStatement;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.WhileStatement;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.ArrayBinding;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.BaseTypeBinding;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.BinaryTypeBinding;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.BlockScope;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.ClassScope;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.CompilationUnitScope;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.FieldBinding;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.LocalTypeBinding;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.MemberTypeBinding;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.MethodScope;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.SourceTypeBinding;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.TypeBinding;

import prism.error.PrismException;
import prism.framework.footprint.AbsLocation;
import prism.framework.index.Block;
import prism.framework.index.ControlBlock;
import prism.framework.index.DU;
import prism.framework.index.JDU;
import prism.framework.index.JMethod;
import prism.framework.index.SentMessage;
import prism.framework.index.SingleNameSpace;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;

public class Driver extends ASTVisitor{
	
	private int count = 0;

	/**
	 * Numbers anonymous types in declaration order, starting at 0 for each top-level type; see the
	 * BlockScope type visit.
	 */
	private int innercount_ = 0;
	
	/**
	 * Type that receives fields, constructors, usages and control-block hashes; set by prepareJDU
	 * and restored to the enclosing type as each type ends.
	 */
	private JDU         currentDU_;
	
	/**
	 * Method that receives calls and field references; while a type's field initializers are
	 * walked it is normally that type's iinit.
	 */
	private JMethod     currentMethod_;
	
	private SourceElement     currentScope_;
	
	/**
	 * Raw stack of SourceElements whose top is the scope of whatever is visited next; each push
	 * needs exactly one pop in the matching endVisit, or the scopes of later nodes shift.
	 */
	private Stack  scopestack_ = new Stack();
	
	// full names given to local and anonymous types, by their binding
	private java.util.HashMap localnames_ = new java.util.HashMap();
	
	// calls whose visit failed before it could push, so their endVisit pops nothing
	private java.util.HashSet failed_ = new java.util.HashSet();
	
	/**
	 * Static, so every Driver shares it, and each new Driver replaces it with a new namespace.
	 */
	public static SingleNameSpace   namespace_;
	
	public static String location_;
	
	public static String name_;
	
	/**
	 * Message name for explicit constructors and constructor calls, while iinit names the implicit
	 * constructor made for each type.
	 */
	public static final String einit = "einit";
	public static final String iinit = "iinit";

	/**
	 * Creates a namespace named after targetname and puts it at the bottom of the scope stack,
	 * where top-level types find it as their scope.
	 */
	public Driver (String pathinfo, String targetname){
		
		name_ = targetname;
				
		namespace_ = new SingleNameSpace();
		
		namespace_.setName(name_);
		
		scopestack_.push(namespace_);
	}
	
	private void reportProblem(){

	}
	
	/**
	 * Joins name parts with dots, so {"p","q","A"} builds "p.q.A." and cutting at the last dot
	 * gives "p.q.A"; an empty array returns at once with nothing appended.
	 */
	String compoundToFullName(char[][] name){
		
		String s = "";
		
		if (name.length == 0)
		{
			reportProblem();
			return s;
		}
		
		if (name == null)
			System.out.println(name);
		
		for (int i=0; i < name.length; i++)
			s+=new String(name[i])+".";
		
		try
		{
			s = s.substring(0, s.lastIndexOf("."));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
			
		return s;
	}

	
	/**
	 * Constructor calls
	 */
	public boolean visit(AllocationExpression expr, BlockScope scope){
		
		// The allocated type is both receiver and return type, so new Foo(1) records einit on Foo
		// returning Foo, with argument type int.
		String type = decodeTypeBinding(expr.resolvedType);
		
		if (type == null) return true;
		
		SentMessage msg = new SentMessage();
		
		msg.setMsgName(einit);
		
		msg.setReceiverName(type);
		
		msg.setReturnType(type);
		
		Expression[] args = expr.arguments;
		for (int i=0; args != null && i < args.length; i++){
			type = decodeTypeBinding(args[i].resolvedType);
			if (type == null) return true;
			msg.setArgType(type);
		}
		
		// Read before the push below, so the call's scope is its enclosing element and not the
		// call itself.
		SourceElement e = (SourceElement)scopestack_.peek();
		
		try{
			currentMethod_.addSentMessage(msg);
		}catch (Exception ex){
			ex.printStackTrace();
		}
		
		AbsLocation l = new AbsLocation(e, expr.sourceStart, expr.sourceEnd);
		msg.setLocation(l);
		
		msg.setScope(e);
		
		// Pushed so arguments and anything else nested in the allocation take this call as their
		// scope; endVisit pops it.
		scopestack_.push(msg);
		
		return super.visit(expr, scope);
	}
	
	public void endVisit(AllocationExpression expr, BlockScope scope){
			
		scopestack_.pop();
	}
	
	/*
	 * assignment statement
	 */
	public boolean visit(Assignment a, BlockScope scope){
		
		// A Block is pushed so that names and calls inside the assignment take it as their scope;
		// endVisit pops it.
		Block b = new Block(0);
		
		b.setScope((SourceElement)scopestack_.peek());
		
		AbsLocation l = new AbsLocation(b.getScope(), a.sourceStart, a.sourceEnd);
		b.setLocation(l);	

		scopestack_.push(b);

		return true;
	}
	
	public void endVisit(Assignment a, BlockScope scope){
				
		scopestack_.pop();
	}

	/*
	 * field declaration
	 */
	public boolean visit(FieldDeclaration field, MethodScope scope){
		
		// An enum constant has no type node: its type is the enum being declared.
		Variable v = new Variable(field.type == null ? currentDU_.fullName() : decodeTypeBinding(field.type.resolvedType), new String(field.name));
        
		// A field is scoped to the current type, while its location is anchored on the stack top.
		v.setScope(currentDU_);

        AbsLocation l = new AbsLocation((SourceElement)scopestack_.peek(), field.sourceStart, field.sourceEnd);
        
        v.setLocation(l);
        
		// Returning super.visit lets the initializer be walked, and its calls and field references
		// go to currentMethod_.
		currentDU_.addAClassVar(v);
		
        return super.visit(field, scope);
    }
    
	public void endVisit(FieldDeclaration field, MethodScope scope){}
	/*
	 * conditional expression
	 */
	public boolean visit(ConditionalExpression e, BlockScope scope){
		// Returning true walks the condition and both branches with the current stack top as their
		// scope.
		return true;
	}
	
	/*
	 * simple variable as an expression
	 */
	public boolean visit(SingleNameReference name, BlockScope scope){

		try{

			// Only names that resolve to a field of the current type are recorded. Locals and
			// parameters, whatever their names, are ignored.
			if (name.binding instanceof FieldBinding && currentDU_.containsField(name.toString())){

				// The usage is tied to the Variable already declared on the type rather than to a
				// new one.
				Variable v = currentDU_.getFieldByName(name.toString());

				AbsLocation l = new AbsLocation((SourceElement)scopestack_.peek(), name.sourceStart, name.sourceEnd);
				
				SourceElement el = (SourceElement)scopestack_.peek();
				// When the stack top is a control block, the field becomes part of that block's
				// hashed condition.
				if (el instanceof ControlBlock){
					currentDU_.hashControlBlock((ControlBlock)el, v);
				}
				currentDU_.addUsage(v, l);
			}
		}
		catch(Exception e){
		   	e.printStackTrace();
		}
		
		return  true;
	}
	
	/*
	 * field access inside expression
	 */
	public boolean visit(FieldReference field, BlockScope scope){
		
		// A field access is recorded as a SentMessage flagged as a field reference, so p.x with x
		// an int field gives name x, return type int and p's type as receiver.
		SentMessage m = new SentMessage();
		
		m.isFieldRef_ = true;

		m.setMsgName(new String(field.binding.name));
		m.setReturnType(decodeTypeBinding(field.binding.type));
				
		m.setReceiverName(decodeTypeBinding(field.actualReceiverType));
		m.setScope((SourceElement)scopestack_.peek());

        AbsLocation l = new AbsLocation(m.getScope(), field.sourceStart, field.sourceEnd);
        m.setLocation(l);
        
		// Unlike some calls, a field reference is never pushed, so nodes inside it keep the
		// enclosing scope.
		currentMethod_.addFieldRef(m);
				
		SourceElement el = (SourceElement)scopestack_.peek();
		if (el instanceof ControlBlock){
			currentDU_.hashControlBlock((ControlBlock)el, m);
		}

		return super.visit(field, scope);
	}

	/*
	 * method call
	 */
	public boolean visit(MessageSend messageSend, BlockScope scope){
		
		try
		{
			String type = null;
			
			// Without a resolved receiver type, the receiver's source text is used instead.
			if (messageSend.actualReceiverType == null)
				type = messageSend.receiver.toString();
			else
				type = decodeTypeBinding(messageSend.actualReceiverType);
			
			String method = new String(messageSend.selector);
			
			SentMessage msg = new SentMessage();
			
			msg.setMsgName(method);
			msg.setReceiverName(type);
			// The lexical receiver name is filled only for a bare name receiver: list.add(x) gives
			// list, while this or a chained call leaves it blank.
			msg.setReceiverLexName("");
			if (messageSend.receiver instanceof SingleNameReference)
				msg.setReceiverLexName(messageSend.receiver.toString());			
			
			msg.setScope((SourceElement)scopestack_.peek());
			
			// A call without a method binding is given return type void.
			if (messageSend.binding != null)
				msg.setReturnType(decodeTypeBinding(messageSend.binding.returnType));
			else
				msg.setReturnType("void");
			
			// Argument types are appended in order, so f(1, "s") records int and then
			// java.lang.String.
			Expression[] args = messageSend.arguments;
			for (int i=0; args != null && i < args.length; i++){
				
				String argtype = decodeTypeBinding(args[i].resolvedType);
				if (argtype == null) {
					argtype = args[i].resolvedType.toString();
				} 
				else{
					msg.setArgType(argtype);
				}
			}
			
			if (scopestack_.peek() == null)
				throw new PrismException("No scope");

			AbsLocation l = new AbsLocation((SourceElement)scopestack_.peek(), messageSend.sourceStart, messageSend.sourceEnd);
			
            msg.setLocation(l);
            
			currentMethod_.addSentMessage(msg);
			
			SourceElement el = (SourceElement)scopestack_.peek();
			if (el instanceof ControlBlock){
				currentDU_.hashControlBlock((ControlBlock)el, msg);
			}
	
	        // The call is pushed only when an argument is a nested call or a bare name of a field
	        // of the current type, so a.f(b.g()) gives g the scope f, while a.f(1) pushes nothing.
	        // endVisit repeats this test to decide whether to pop, so both tests must stay
	        // identical and currentDU_'s fields must not change in between.
	        Expression[] exp = messageSend.arguments;
			for (int i=0; exp != null && i < exp.length; i++){
				if(exp[i] instanceof MessageSend){
					scopestack_.push(msg);
					return true;
				}
				if (exp[i] instanceof SingleNameReference && 
						currentDU_.containsField(((SingleNameReference)exp[i]).toString())){
					scopestack_.push(msg);
					return true;
				}
			}
		}
		catch(Exception e){
			// A failure here means nothing was pushed, and recording the call in failed_ lets
			// endVisit skip its pop.
			e.printStackTrace();
			reportProblem();
			failed_.add(messageSend);
			System.err.println("Message send: call is"+messageSend.toString());
		}
		return super.visit(messageSend, scope);
	}
	
	/**
	 * Prints each argument's decoded type, for example Parameter 0 int.
	 */
	private void getArguments(Expression[] arguments){
		for (int i=0; arguments != null && i < arguments.length; i++){
			
			TypeBinding type = arguments[i].resolvedType;
			
			try {
				String p = "Parameter "+i+" ";
				p+=decodeTypeBinding(type);
				System.out.println(p);
			}
			catch (ClassCastException e){
				e.printStackTrace();
			}
		}
	}

	/*
	 * return full name of a certain type
	 */
	private String decodeTypeBinding(TypeBinding type){
		
		// Never returns null: a null or unhandled binding gives Unknown and a message on stderr.
		String resolvedtype = null;	
		
		// Generic and raw types are named by their erasure.
		if (type != null) type = type.erasure();
		
		// In JDT, member and local bindings are also source type bindings, so the member case must
		// be tested before the source case.
		if (type instanceof MemberTypeBinding){
			resolvedtype = compoundToFullName(((MemberTypeBinding)type).compoundName);
		}
		else if (type instanceof SourceTypeBinding) {
			
			resolvedtype = compoundToFullName(((SourceTypeBinding)type).compoundName);
			
			// A local or anonymous type is named as its declaration was, e.g. p.A$0 or p.A$Loc.
			if (type instanceof LocalTypeBinding && localnames_.get(type) != null){
				
				resolvedtype = (String)localnames_.get(type);
			}
		}
		else if (type instanceof BinaryTypeBinding) {
			resolvedtype = compoundToFullName(((BinaryTypeBinding)type).compoundName);
		}
		else if (type instanceof BaseTypeBinding){
			// Primitive types and void give their keyword, for example int.
			resolvedtype = new String(((BaseTypeBinding)type).simpleName);
		}
		else if (type instanceof ArrayBinding){
			// Arrays use the binding's own text form.
			resolvedtype = new String(((ArrayBinding)type).toString());
		}
			
		if (resolvedtype == null){
			resolvedtype = "Unknown";
			System.err.println("Cannot handle type "+(type == null ? null : type.getClass()));
		}
		
		return resolvedtype;
	}
	
	/**
	 * Pops only when visit pushed, using the same argument test; a call whose visit failed is
	 * taken out of failed_ and pops nothing.
	 */
	public void endVisit(MessageSend messageSend, BlockScope scope){

		if (failed_.remove(messageSend)) return;
		Expression[] exp = messageSend.arguments;
		for (int i=0; exp != null && i < exp.length; i++){
			if(exp[i] instanceof MessageSend){
				scopestack_.pop();
				return;
			}
			if (exp[i] instanceof SingleNameReference && 
					currentDU_.containsField(((SingleNameReference)exp[i]).toString())){
				scopestack_.pop();
				return;
			}
		}

	}
	
	/**
	 * Creates the current type's iinit, adds it as a constructor and makes it current without
	 * pushing it, so calls in field initializers are recorded on it with the type as their scope;
	 * having no source, its location spans 0 to 0.
	 */
	private void setUpImplicitConstructor(){
		
		currentMethod_ = new JMethod();
		currentMethod_.Name(iinit);
		currentMethod_.setScope((SourceElement)scopestack_.peek());

		AbsLocation l = new AbsLocation((SourceElement)scopestack_.peek(), null, 0, 0);
		
		currentDU_.addAConstructor(currentMethod_);

        currentMethod_.setLocation(l);
        
    }
	/*
	 * top level classes
	 */
	public boolean visit(TypeDeclaration typeDeclaration, CompilationUnitScope scope){
		
		// An aspect is skipped whole: it gets no JDU and no implicit constructor.
		if (typeDeclaration instanceof AspectDeclaration) return false;
		
		// Top-level types keep their simple name and have no outer type.
		prepareJDU(typeDeclaration, null, null);
		
		setUpImplicitConstructor();

		return true;
	}
	/*
	 * helper method for setting up a JavaDU
	 */
	private void prepareJDU(TypeDeclaration typeDeclaration, String givenname, JDU outer){
		
		if (typeDeclaration instanceof AspectDeclaration) return; //bypass any aspect declaration
		
		SourceTypeBinding source = typeDeclaration.binding;
		
		// The kind comes from the modifiers, which tell apart class, interface, enum and
		// annotation declarations.
		int kind = TypeDeclaration.kind(typeDeclaration.modifiers);
		
		String packagename = compoundToFullName(source.fPackage.compoundName);
		
		// Nested and local types pass their $-joined name, such as A$B or A$0.
		String name = (givenname == null) ? new String(typeDeclaration.name) : givenname ;				
		
		String sourcefile = new String(source.getFileName());
		
		JDU du = (outer == null) ? new JDU(packagename, name, sourcefile, namespace_, kind) :
			                   	   new JDU(packagename, name, sourcefile, namespace_, kind, outer);    	
		// Supertype relations are keyed by package plus name, so p.A$B can be recorded as
		// extending java.lang.Object.
		if (source.superclass != null)
		{
			String supertype = compoundToFullName(source.superclass.compoundName);
			
			namespace_.setExtends(packagename+"."+name, supertype);
		}		
			
		TypeReference[] interfaces = typeDeclaration.superInterfaces;
		for (int i=0; interfaces != null && i < interfaces.length; i++){
			
			// Each interface is named by its erasure, so a raw or generic interface keeps its name.
			namespace_.setExtends(packagename+"."+name, compoundToFullName((((ReferenceBinding)interfaces[i].resolvedType.erasure()).compoundName)));
		}
		
		// From here on, fields, methods and usages go to the new type until its endVisit restores
		// the outer one.
		currentDU_ = du;

        du.setScope((SourceElement)scopestack_.peek());

        AbsLocation l = new AbsLocation((SourceElement)scopestack_.peek(), typeDeclaration.sourceStart, typeDeclaration.sourceEnd);
        
        currentDU_.setLocation(l);
        
		// Pushed last, so the new type becomes the scope of its own members; each type's endVisit
		// pops it.
		scopestack_.push(currentDU_);
	}
	
	/*
	 * inner classes
	 */
	public boolean visit(TypeDeclaration t, ClassScope scope){
		
		if (t instanceof AspectDeclaration) return false;
		
		// A member type B of A is named A$B, and a member C inside A$B becomes A$B$C.
		prepareJDU(t, currentDU_.getName()+"$"+new String(t.name), currentDU_);
		
		setUpImplicitConstructor();

		return true;
	}
	
	/*
	 * local classes
	 */
	public boolean visit(TypeDeclaration t, BlockScope scope){
		
		// An anonymous type has an empty name and takes the next counter value, so the first one
		// in a top-level type A is A$0 and the next is A$1.
		String typename = t.name.length == 0? (innercount_++)+"" : new String(t.name);
		
		prepareJDU(t, currentDU_.getName()+"$"+typename, currentDU_);
		
		// Stored by binding so that decodeTypeBinding gives later uses of this type the same name.
		localnames_.put(t.binding, currentDU_.fullName());

		setUpImplicitConstructor();
		
		return true;
	}
	
	/*
	 * pop scope
	 */
	public void endVisit(TypeDeclaration t, BlockScope scope){
		//get its own scope
		SourceElement e = (SourceElement)scopestack_.pop();
		//walk up the enclosing scopes until a type or a method is found
		SourceElement o = (SourceElement)scopestack_.peek();
		
		// Registered before the walk below, while currentDU_ is still the local type.
		namespace_.addDU(currentDU_.getPackageName()+"."+currentDU_.getName(), currentDU_);
		
		// Walks up by scope from the new stack top. If it reaches a type first, only currentDU_ is
		// restored. If it reaches a method first, that method becomes current again and currentDU_
		// returns to the outer type.
		while(true){
			
			if (o instanceof DU)
			{
				currentDU_ = (JDU)o;
				return;
			}
			else
			if (o instanceof JMethod)
			{
				break;
			}
			else
				o = o.getScope();
		}
		
		currentMethod_ = (JMethod)o;
		
		currentDU_ = currentDU_.getOuter();

	}
	
	public void endVisit(TypeDeclaration t, ClassScope scope){
		
		if (t instanceof AspectDeclaration) return;
		
		scopestack_.pop();
		
		// Registered under package plus its $-joined name, such as p.A$B, before the outer type
		// becomes current again.
		namespace_.addDU(currentDU_.getPackageName()+"."+currentDU_.getName(), currentDU_);
		
		currentDU_ = currentDU_.getOuter();

		// The outer type's fields come next, so their calls go to its implicit constructor again.
		currentMethod_ = (JMethod)currentDU_.getMethodsByType(2)[0];
	}

	public boolean visit(Clinit clinit, ClassScope scope){
	
		// Returns true whatever super returns, so the static initializer's body is walked.
		super.visit(clinit, scope);
		
		return true;
	}
	
	/**
	 * visiting a constructor
	 */
	public boolean visit(ConstructorDeclaration constructorDeclaration, ClassScope scope){
		
		//drop an implicit constructor left on top of the scope stack
		SourceElement j = (SourceElement)scopestack_.peek();

		// Only an iinit JMethod is dropped; any other element on top stays and becomes the
		// constructor's scope.
		if (j instanceof JMethod && ((JMethod)j).mName.equals(iinit)){
			scopestack_.pop();
		}
		
		// All explicit constructors share the name einit.
		currentMethod_ = new JMethod();
		currentMethod_.Name(einit);
		currentMethod_.setScope((SourceElement)scopestack_.peek());

		Argument[] args = constructorDeclaration.arguments;
		for (int i=0; args != null && i < args.length; i++){
			// A parameter without a type node is given the type name "null".
			String tname = args[i].type == null ? "null" : decodeTypeBinding(args[i].type.resolvedType);
			String vname = new String(args[i].name);
			Variable v = new Variable(tname, vname);
			currentMethod_.addOneParameter(v);
		}
		
        // Anchored on the current type rather than on the stack top.
        AbsLocation l = new AbsLocation(currentDU_, constructorDeclaration.sourceStart, constructorDeclaration.sourceEnd);
        currentMethod_.setLocation(l);
        
        // Constructors are given * as their return type.
        currentMethod_.setReturnType("*");
		
		// Pushed so the body's calls and blocks take the constructor as their scope.
		scopestack_.push(currentMethod_);

		return super.visit(constructorDeclaration, scope);
	}


	/*
	 * visiting a method
	 */
	public boolean visit(	MethodDeclaration method, ClassScope scope){
		
		currentMethod_ = new JMethod();   
		currentMethod_.Name(new String(method.selector));
		currentMethod_.setScope((SourceElement)scopestack_.peek());

		// A void method's return type is a base type binding, so it decodes to void.
		TypeBinding type = method.returnType.resolvedType;
		
		String typename = decodeTypeBinding(type);
		
		currentMethod_.setReturnType(typename);
		
		Argument[] args = method.arguments;
		
		for (int i=0; args != null && i < args.length; i++){
			
			String tname = args[i].type == null ? "null" : decodeTypeBinding(args[i].type.resolvedType);
			
			if (tname == null) 
				tname = args[i].type.resolvedType.toString();

			String vname = new String(args[i].name);
			
			Variable v = new Variable(tname, vname);
			
			currentMethod_.addOneParameter(v);
		}
		
		DU du = null;
		
		try{
			// A method sits directly in a type, so the stack top is expected to be its DU;
			// otherwise the error is printed and the location gets a null anchor.
			du = (DU)scopestack_.peek();
		}catch (Exception e){e.printStackTrace();}

        AbsLocation l = new AbsLocation(du, method.sourceStart, method.sourceEnd);
        currentMethod_.setLocation(l);

		scopestack_.push(currentMethod_);

		return super.visit(method, scope);
	}

	public void endVisit(MethodDeclaration method, ClassScope scope){
		
		super.endVisit(method, scope);
		
		//pop itself
		scopestack_.pop();
		//add to current du
		DU du = (DU)scopestack_.peek();
		
		// The method is added to the type found under it on the stack, not to currentDU_.
		du.addOneMethod(currentMethod_);
		
		// currentMethod_ is cleared only in a type whose full name has no $, such as p.A; in p.A$B
		// the finished method stays current.
		if (du.fullName().indexOf("$") < 0) 
			currentMethod_ = null;
		
	}
	
	/**
	 * ending constructor
	 */
	public void endVisit(ConstructorDeclaration cd, ClassScope scope){

		super.endVisit(cd, scope);
	
		try{
			// The constructor goes into both the constructor list and the method list before its
			// scope is popped.
			currentDU_.addAConstructor(currentMethod_);
			currentDU_.addOneMethod(currentMethod_);
			scopestack_.pop();
		}catch (Exception e){e.printStackTrace();}
	}
	
	public void endVisit(TypeDeclaration typeDeclaration, CompilationUnitScope scope){
		
		super.endVisit(typeDeclaration, scope);
		
		// An aspect pushed nothing in its visit, and JDT still calls endVisit, so it must not pop
		// here.
		if (typeDeclaration instanceof AspectDeclaration) return;
		
		// Registered under package plus simple name, such as p.A.
		namespace_.addDU(currentDU_.getPackageName()+"."+currentDU_.getName(), currentDU_);
		
		currentDU_ = null;
		
		// Resets anonymous numbering so the next top-level type starts again at $0.
		innercount_ = 0;
		
		// Pops the JDU that prepareJDU pushed for this type.
		scopestack_.pop();
		
	}
	
	/*
	 * if statement
	 */
	public boolean visit(IfStatement st, BlockScope scope){
		
		ControlBlock b = new ControlBlock(null, ControlBlock.IF);
			
		// setUpCB pushes the block and walks the condition, and the branches below then take the
		// block as their scope until endVisit pops it.
		setUpCB(b, st.condition, scope);
		
		// Calls and field references placed directly in a branch, with the block on top, are also
		// hashed to the block, after its condition was read.
		if (st.thenStatement != null) st.thenStatement.traverse(this, scope);
		if (st.elseStatement != null) st.elseStatement.traverse(this, scope);
				
		return false;
	}
	
	private void setUpCB(ControlBlock cb, ASTNode ast, BlockScope scope){
		
		cb.setScope((SourceElement)scopestack_.peek());

		// The location spans only the condition, not the whole statement.
		AbsLocation l = new AbsLocation(cb.getScope(), ast.sourceStart, ast.sourceEnd);

		cb.setLocation(l);
		
		scopestack_.push(cb);
		
		// The condition is traversed here, with the block on top of the stack, so its field names
		// and calls are hashed as the block's condition before it is read back below. The
		// statement's visit then traverses the body alone and returns false, so the condition is
		// not traversed twice.
		ast.traverse(this, scope);
		
		// A condition with no recorded field or call gets a Void entry, so the block still has a
		// condition entry to read back.
		if (currentDU_.getCBCondition(cb) == null) 
			currentDU_.hashControlBlock(cb, new prism.framework.index.Void());
		
		cb.setCondition(currentDU_.getCBCondition(cb));
	}
	
	public void endVisit(IfStatement st, BlockScope scope){
		
		scopestack_.pop();
	
	}

	
	/*
	 * do while statement
	 */
	public boolean visit(DoStatement st, BlockScope scope){
		
		// Do and while loops share kind WHILE, while if uses IF and switch uses SWITCH.
		ControlBlock b = new ControlBlock(null, ControlBlock.WHILE);

		setUpCB(b, st.condition, scope);
		
		// The body of a do loop is walked after its condition, which is the reverse of source
		// order.
		if (st.action != null) st.action.traverse(this, scope);
		
		return false;
	
	}
	
	public void endVisit(DoStatement st, BlockScope scope){
		
		scopestack_.pop();
			
	}
	
	/*
	 * while statement
	 */
	public boolean visit(WhileStatement st, BlockScope scope){
		
		ControlBlock b = new ControlBlock(null, ControlBlock.WHILE);
							
		setUpCB(b, st.condition, scope);

		if (st.action != null) st.action.traverse(this, scope);

		return false;
	}
	
	public void endVisit(WhileStatement st, BlockScope scope){
		
		scopestack_.pop();
					
	}
	
	/*
	 * switch statement
	 */
	public boolean visit(SwitchStatement st, BlockScope scope){
		ControlBlock b = new ControlBlock(null, ControlBlock.SWITCH);
		
		// The switch's selector expression takes the place of the condition.
		setUpCB(b, st.expression, scope);
		
		// Statements are walked with the switch's own scope rather than the enclosing one.
		for (int i=0; st.statements != null && i < st.statements.length; i++)
			st.statements[i].traverse(this, st.scope);
				
		return false;
	}
	
	public void endVisit(SwitchStatement st, BlockScope scope){
		
		scopestack_.pop();
	
	}
	
	protected void finalize(){

		System.out.println("destroyed");
	}
}
