/*
 * Matches method calls and declarations against textual invocation patterns such as "int
 * a.B.m(int,String)". composeInvocationPattern parses a pattern string into the SentMessage held
 * in data_. matched then receives a SentMessage, a Method (converted through Util) or, for the
 * wildcard method name, a DU. Plain patterns go through matchPattern, which needs exact class and
 * method names and compatible parameter types. Patterns with '*', a non-leading '^' or '..' go
 * through matchWildSignature, which combines matchTypename, matchMethod and matchArgs. Type checks
 * look in the current Prism world first and fall back to BCEL class loading for classes outside
 * it.
 */
package prism.pattern;

import java.util.Vector;

import org.apache.regexp.RE;
import org.aspectj.apache.bcel.Repository;
import org.aspectj.apache.bcel.classfile.JavaClass;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.IConstants;
import prism.framework.Util;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.JDU;
import prism.framework.index.Method;
import prism.framework.index.OODU;
import prism.framework.index.SentMessage;
import prism.framework.index.Variable;

public class InvocationPattern extends PrismPattern {

	/**
	 * Kind values. kind_ is stored, read by getKind and mixed into hashCode, but matched does not
	 * read it.
	 */
	public final static int CALL = 0;

	public final static int TYPE = 1;

	/**
	 * Constructors that take no kind leave it at CALL.
	 */
	private int kind_ = CALL;

	/**
	 * The parsed pattern. Setters write straight through to this object, which for the SentMessage
	 * constructors is the caller's own instance.
	 */
	private SentMessage data_;

	public InvocationPattern(SentMessage msg, int type) {
		data_ = msg;
		kind_ = type;
	}

	public InvocationPattern(SentMessage msg) {
		data_ = msg;
	}

	/**
	 * Parses the text with composeInvocationPattern; the kind stays CALL.
	 */
	public InvocationPattern(String pattern) {
		data_ = InvocationPattern.composeInvocationPattern(pattern);
	}

	public InvocationPattern(String pattern, int kind) {
		data_ = InvocationPattern.composeInvocationPattern(pattern);
		kind_ = kind;
	}

	public int getKind() {
		return kind_;
	}

	public void setKind(int kind) {
		kind_ = kind;
	}

	public String getReceiverName() {
		return data_.getReceiverName();
	}

	public void setReceiverName(String name) {
		data_.setReceiverName(name);
	}

	public void setMsgName(String name) {
		data_.setMsgName(name);
	}

	public String getMsgName() {
		return data_.getMsgName();
	}

	public void setReturnType(String s) {
		data_.setReturnType(s);
	}

	public String getReturnType() {
		return data_.getReturnType();
	}

	public void setArgType(String s) {
		data_.setArgType(s);
	}

	public String[] getVarTypes() {
		return data_.getVarTypes();
	}

	public boolean matched(Object target) {
		// With the wildcard method name the pattern only tests types: a DU target matches when its
		// full name fits the receiver pattern, and any other target fails.
		if (this.getMsgName().equals(IConstants.WILDMETHOD)) {
			if (target instanceof DU) {
				return this.matchTypename(this.typeInfo(), ((DU) target).fullName());
			}
			return false;
		} else if ((target instanceof SentMessage) || (target instanceof Method)) {
			SentMessage method = null;
			if (target instanceof SentMessage) {
				method = (SentMessage) target;
			} else {
				// Methods are converted so both branches below compare two SentMessage values.
				method = Util.convert((Method) target);
			}
			// Receiver and name are joined with '.' so one isComplexName call covers both, and a
			// null return type also counts as complex. For example, receiver "a.*" or parameters
			// "(..)" choose wildcard matching, while "a.B.m(int)" is matched exactly.
			if (isComplexName(getReceiverName() + "." + getMsgName()) || isComplexPara(this.getVarTypes())
					|| isComplexName(getReturnType())) {
				return InvocationPattern.matchWildSignature(data_, method);
			} else {
				return InvocationPattern.matchPattern(data_, method);
			}
		} else {
			// Reached for any target other than SentMessage and Method when the method name is not
			// the wildcard.
			throw new PrismException("I can only filter method-level things. I was given a "
					+ target.getClass().toString() + ".");
		}
	}

	/**
	 * Parses e.g. "int a.B.m(int,String)" into return type "int", receiver "a.B", name "m" and
	 * argument types "int" and "String"; without a return type it stays "*". Text without '(' such
	 * as "a.B.m" gives receiver "a.B", name "m" and the single argument type "..", so any
	 * parameter list matches.
	 */
	public static SentMessage composeInvocationPattern(String s) {
		SentMessage msg = new SentMessage();
		msg.setReturnType("*");
		if (s.indexOf("(") != -1) {
			String typePlugName = s.substring(0, s.indexOf("("));
			// A space before the '(' separates a return type from the qualified name.
			if (typePlugName.indexOf(" ") != -1) {
				String temp[] = Util.split(typePlugName, " ", 2);
				msg.setReturnType(temp[0]);
				typePlugName = temp[1];
			}
			// For regexp method names the receiver ends one character before the last '^'. For
			// "a.B.^m$" the receiver is "a.B" and the name keeps "^m$" for matchName's regexp
			// branch; "^m$" alone has the receiver "*".
			if ((typePlugName.indexOf("^") >= 0) && (typePlugName.indexOf("$") >= 0)) {
				String classType = typePlugName.lastIndexOf('^') > 0 ? typePlugName.substring(0, typePlugName.lastIndexOf('^') - 1) : "*";
				msg.setReceiverName(classType);
				String name = typePlugName.substring(typePlugName.lastIndexOf('^'), typePlugName.length());
				msg.setMsgName(name);
			} else if (typePlugName.indexOf(".") != -1) {
				String classType = typePlugName.substring(0, typePlugName.lastIndexOf("."));
				msg.setReceiverName(classType);
				String name = typePlugName.substring(typePlugName.lastIndexOf(".") + 1);
				msg.setMsgName(name);
			} else {
				// With no dot, the whole text is the method name and any receiver is allowed.
				System.err.println(s + "do not have class type");
				String name = typePlugName;
				msg.setMsgName(name);
				msg.setReceiverName("*");
			}
			// Takes everything between the first '(' and the final character, so the text is
			// expected to end with ')'; "m()" yields no argument types.
			String parameter = s.substring(s.indexOf("(") + 1, s.length() - 1);
			if (parameter.trim().length() > 0) {
				Vector parameters = new Vector();
				String p[] = Util.split(parameter, ",");
				for (int i = 0; i < p.length; i++) {
					parameters.add(p[i]);
				}
				for (int i = 0; i < parameters.size(); i++) {
					msg.setArgType((String) parameters.elementAt(i));
				}
				return msg;
			}
		} else {
			if (s.indexOf(".") != -1) {
				String classType = s.substring(0, s.lastIndexOf("."));
				msg.setReceiverName(classType);
				String name = s.substring(s.lastIndexOf(".") + 1);
				msg.setMsgName(name);
			} else {
				System.err.println(s + " is not validate pattern");
				// Text with neither dots nor parentheses, e.g. "Foo", becomes the receiver pattern
				// "*Foo" with any method name.
				msg.setReceiverName("*" + s);
				msg.setMsgName("*");
			}
			msg.setArgType("..");
		}
		return msg;
	}

	/**
	 * Exact matching: receiver and method names must be equal strings, and the parameter lists
	 * must have the same length. Each pattern type must then be accepted by matchParaCondition
	 * against the method's type in the same position.
	 */
	public static boolean matchPattern(SentMessage pattern, SentMessage method) {
		// Class name and method name must match
		if (!method.getReceiverName().equals(pattern.getReceiverName())
				|| !pattern.getMsgName().equals(method.getMsgName())) {
			return false;
		}

		// We got an exact match on class name, method name;
		// now we just need something with the same length and
		// parameter type list
		String pvars[] = pattern.getVarTypes();
		String mvars[] = method.getVarTypes();
		if (mvars.length != pvars.length)
			return false;
		if (mvars.length == 0)
			return true;

		if (InvocationPattern.matchParaType(pvars, mvars))
			return true;
		else
			return false;
	}

	/**
	 * Checks positions in order and stops at the first mismatch. definedtypes must be at least as
	 * long as usedtypes, which matchPattern ensures by comparing lengths first.
	 */
	public static boolean matchParaType(String usedtypes[], String definedtypes[]) {
		for (int i = 0; i < usedtypes.length; i++) {
			if (!InvocationPattern.matchParaCondition(usedtypes[i], definedtypes[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same check for Vectors whose entries are either Variable objects, read through getVarType,
	 * or type-name strings; a null type at any position fails the whole match.
	 */
	public static boolean matchParaType(Vector usedtypes, Vector definedtypes) {
		for (int i = 0; i < usedtypes.size(); i++) {
			Object used = usedtypes.elementAt(i);
			Object defined = definedtypes.elementAt(i);
			String usedtype = null, definedtype = null;
			if (used instanceof Variable) {
				usedtype = ((Variable) usedtypes.elementAt(i)).getVarType();
			} else {
				usedtype = (String) usedtypes.elementAt(i);
			}
			if (defined instanceof Variable) {
				definedtype = ((Variable) definedtypes.elementAt(i)).getVarType();
			} else {
				definedtype = (String) definedtypes.elementAt(i);
			}
			if (usedtype == null || definedtype == null) {
				return false;
			}
			if (!InvocationPattern.matchParaCondition(usedtype, definedtype)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decides whether a value of usedtype fits where definedtype is declared. The product of the
	 * '[' positions is positive only when neither name has '[' (both -1) or both have it after
	 * index 0. So "int[]" against "long[]" compares "int" with "long", while "int[]" against "int"
	 * gives a negative product and fails.
	 */
	public static boolean matchParaCondition(String usedtype, String definedtype) {
		int il = usedtype.indexOf("["), ir = definedtype.indexOf("[");
		if (il * ir > 0) {
			if (il > 0) {
				usedtype = usedtype.substring(0, usedtype.indexOf("["));
				definedtype = definedtype.substring(0, definedtype.indexOf("["));
			}
			// After stripping, this accepts equal names, the "null" type, an Object parameter, a
			// primitive widening from basicTypeCast, or a supertype found by searchParaParentType.
			// For example, "int" against "long" passes through basicTypeCast.
			if (definedtype.equals(usedtype) || usedtype.equals("null") || definedtype.equals("java.lang.Object")
					|| InvocationPattern.basicTypeCast(usedtype, definedtype)
					|| InvocationPattern.searchParaParentType(usedtype, definedtype)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Table of primitive widenings allowed from usedtype to definedtype: ("byte","int") and
	 * ("char","double") give true, ("long","int") gives false. Equal names and non-primitive types
	 * give false here; matchParaCondition tests equality separately.
	 */
	public static boolean basicTypeCast(String usedtype, String definedtype) {
		if (usedtype.equals("byte")) {
			if (definedtype.equals("short") || definedtype.equals("char") || definedtype.equals("int")
					|| definedtype.equals("long") || definedtype.equals("float") || definedtype.equals("double")) {
				return true;
			} else {
				return false;
			}
		} else if (usedtype.equals("short")) {
			if (definedtype.equals("int") || definedtype.equals("long") || definedtype.equals("float")
					|| definedtype.equals("double")) {
				return true;
			} else {
				return false;
			}
		} else if (usedtype.equals("char")) {
			if (definedtype.equals("int") || definedtype.equals("long") || definedtype.equals("float")
					|| definedtype.equals("double")) {
				return true;
			} else {
				return false;
			}
		} else if (usedtype.equals("int")) {
			if (definedtype.equals("long") || definedtype.equals("float") || definedtype.equals("double")) {
				return true;
			} else {
				return false;
			}
		} else if (usedtype.equals("long")) {
			if (definedtype.equals("float") || definedtype.equals("double")) {
				return true;
			} else {
				return false;
			}
		} else if (usedtype.equals("float")) {
			if (definedtype.equals("double")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * True if definedtype names a superclass or interface of usedtype. Types found in the current
	 * world as JDU are searched through their parent names. Unknown or foreign types are loaded
	 * through the BCEL Repository, and all of their superclasses and interfaces are compared by
	 * name.
	 */
	public static boolean searchParaParentType(String usedtype, String definedtype) {
		Object o = null;
		if (Prism.getInstance().getCurrentWorld() != null)
			o = Prism.getInstance().getCurrentWorld().lookUp(usedtype);
		if (o == null || (o instanceof ForeignDU)) {
			JavaClass classa = Repository.lookupClass(usedtype);
			if (classa != null) {
				JavaClass[] superClasses = classa.getSuperClasses();
				for (int i = 0; i < superClasses.length; i++) {
					if (superClasses[i].getClassName().equals(definedtype)) {
						return true;
					}
				}
				JavaClass[] interfaces = classa.getAllInterfaces().toArray(new JavaClass[0]);
				for (int i = 0; i < interfaces.length; i++) {
					if (interfaces[i].getClassName().equals(definedtype)) {
						return true;
					}
				}
				return false;
			} else {
				// Retries as a nested class, one level only: "a.B.C" is looked up as "a.B$C".
				if (usedtype.indexOf(".") != -1) {
					String enclosing = usedtype.substring(0, usedtype.lastIndexOf("."));
					String inner = usedtype.substring(usedtype.lastIndexOf(".") + 1);
					classa = Repository.lookupClass(enclosing + "$" + inner);
					if (classa != null) {
						JavaClass[] superClasses = classa.getSuperClasses();
						for (int i = 0; i < superClasses.length; i++) {
							if (superClasses[i].getClassName().equals(definedtype)) {
								return true;
							}
						}
						JavaClass[] interfaces = classa.getAllInterfaces().toArray(new JavaClass[0]);
						for (int i = 0; i < interfaces.length; i++) {
							if (interfaces[i].getClassName().equals(definedtype)) {
								return true;
							}
						}
						return false;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		} else if (o instanceof JDU) {
			// For world classes the superclass and interface names are followed, recursively. The
			// hierarchy must be acyclic for this to end.
			JDU classDU = (JDU) o;
			String superClasses[] = classDU.getParentsNames();
			for (int i = 0; i < superClasses.length; i++) {
				if (superClasses[i].equals(definedtype)) {
					return true;
				}
			}
			for (int i = 0; i < superClasses.length; i++) {
				if (InvocationPattern.searchParaParentType(superClasses[i], definedtype)) {
					return true;
				}
			}
			return false;
		} else {
			// Other kinds of world entries have no parent list to search.
			return false;
		}
	}

	/**
	 * A name is complex when it is null, contains '*', or contains '^' after its first character;
	 * a leading '^' alone, as in "^m$", does not count.
	 */
	public static boolean isComplexName(String name) {
		if (name == null)
			return true;
		boolean val = (name.indexOf("*") >= 0) || (name.indexOf("^") > 0);
		return val;
	}

	/**
	 * True if any parameter pattern contains "..".
	 */
	public static boolean isComplexPara(String paras[]) {
		for (int i = 0; i < paras.length; i++) {
			if (paras[i].indexOf("..") >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used for the "..,T,.." form: true if p[1] is ".." or matches any one signature type, so an
	 * empty signature list gives false.
	 */
	public static boolean matchWildArgs(String p[], String s[]) {
		for (int i = 0; i < s.length; i++) {
			if (p[1].equals("..") || InvocationPattern.matchTypename(p[1], s[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "(..)" accepts any list and "(..,T,..)" asks for T anywhere. Otherwise lengths must be
	 * equal, and a ".." in last place accepts the rest while elsewhere it stands for one type. For
	 * example, [..,int] matches [String,int] but not [int].
	 */
	public static boolean matchArgs(String p[], String s[]) {
		if ((p.length == 1) && p[0].equals("..")) {
			return true;
		} else if ((p.length == 3) && p[0].equals("..") && p[2].equals("..")) {
			return InvocationPattern.matchWildArgs(p, s);
		} else if (p.length != s.length) {
			return false;
		} else {
			// Identical entries skip the wildcard checks.
			for (int i = 0; i < p.length; i++)
				if (!p[i].equals(s[i])) {
					String pattern = p[i];
					String sig = s[i];
					if (pattern.equals("..")) {
						if ((i + 1) == p.length) {
							return true;
						}
						pattern = "*";
					}
					if (!InvocationPattern.matchTypename(pattern, sig)) {
						return false;
					}
				}
			return true;
		}
	}

	/**
	 * The wildcard method constant accepts every name; other patterns go through matchName.
	 */
	public static boolean matchMethod(String p, String s) {
		if (p.equals(IConstants.WILDMETHOD)) {
			return true;
		} else {
			return InvocationPattern.matchName(p, s);
		}
	}

	/**
	 * Tries, in order: "*" or equality, then a trailing '*' as a prefix match ("get*" fits
	 * "getName", but "a.*" is excluded). Next comes a leading '*' as a suffix match ("*Impl"),
	 * then "*x*" without dots as a substring, and finally any '^' as an org.apache.regexp
	 * expression.
	 */
	private static boolean matchName(String p, String s) {
		if (p.equals("*") || p.equals(s)) {
			return true;
		} else if (p.endsWith("*") && !p.endsWith(".*") && s.startsWith(p.substring(0, p.length() - 1))) {
			// If it ends with an asterisk, we'll match if the first
			// n characters of the string match the first n of the
			// target
			return true;
		} else if (p.startsWith("*") && !p.startsWith("*.") && s.endsWith(p.substring(1))) {
			// Similarly, if it starts the asterisk, we match if the
			// end portion of the target matches the rest of the
			// pattern
			return true;
		} else if (p.startsWith("*") && p.endsWith("*") && (p.indexOf(".") < 0)
				&& (s.indexOf(p.substring(1, p.length() - 1)) >= 0)) {
			// If it starts and ends with an asterisk, we'll match if
			// the pattern's middle portion occurs somewhere in the
			// target
			return true;
		} else if (p.indexOf("^") >= 0) {
			// Compiled on every call; e.g. "^get.*$" matches "getName".
			RE re = new RE(p);
			if (re.match(s))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * True if the pattern matches sig or, recursively, one of sig's child names or, for a JDU, one
	 * of its interface names. Interfaces are not searched further: their children lead back down.
	 */
	public static boolean matchSubtypes(String pattern, String sig) {
		WildTypePattern t = WildTypePattern.make(pattern);
		if (t.matchesExactly(sig))
			return true;

		// Needs a current world, and the entry found must be an OODU; an unknown name ends the
		// search.
		OODU x = (OODU) Prism.getInstance().getCurrentWorld().lookUp(sig);
		if (x == null)
			return false;
		String children[] = x.getChildrenNames();
		for (int i = 0; children != null && i < children.length; i++) {
			WildTypePattern tp = WildTypePattern.make(pattern);
			if (tp.matchesExactly(children[0]))
				return true;
			if (InvocationPattern.matchSubtypes(pattern, children[i]))
				return true;
		}

		// Interface names of a JDU are compared directly, not searched recursively.
		if (x instanceof JDU) {
			String interfaces[] = ((JDU) x).getInterfacesNames();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					t = WildTypePattern.make(pattern);
					if (t.matchesExactly(interfaces[i]))
						return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * True if the pattern matches sig or any world supertype of it, walking the hierarchy level by
	 * level. parents holds the current level, and allparents collects the parent and interface
	 * names found; that list becomes the next level until a level adds nothing. Names missing from
	 * the world or foreign are skipped, so the walk stops at library classes, and the hierarchy
	 * must be acyclic for it to end.
	 */
	public static boolean matchSupertypes(String pattern, String sig) {
		WildTypePattern t = WildTypePattern.make(pattern);
		if (t.matchesExactly(sig))
			return true;

		String parents[] = new String[1];
		parents[0] = sig;

		boolean exhausted = false;

		Vector allparents = new Vector();

		while (!exhausted) {
			for (int i = 0; i < parents.length; i++) {
				DU x = Prism.getInstance().getCurrentWorld().lookUp(parents[i]);
				if (x == null || (x instanceof ForeignDU))
					continue;

				// Any entry that is neither null nor foreign is taken to be a JDU.
				JDU du = (JDU) x;

				String parent[] = du.getParentsNames();
				for (int k = 0; k < parent.length; k++) {
					if (parent == null || parent.length <= 0) {
						continue;
					}
					if (t.matchesExactly(parent[k])) {
						return true;
					}

					allparents.add(parent[k]);
				}

				String interfaces[] = du.getInterfacesNames();
				if (interfaces != null) {
					for (int j = 0; j < interfaces.length; j++) {
						if (t.matchesExactly(interfaces[j])) {
							return true;
						}
						allparents.add(interfaces[j]);
					}
				}
			}

			if (allparents.size() == 0) {
				exhausted = true;
			} else {
				parents = new String[allparents.size()];
				for (int i = 0; i < allparents.size(); i++) {
					parents[i] = (String) allparents.get(i);
				}
				allparents.clear();
			}
		}

		return false;
	}

	/**
	 * Compares only receiver names; a null on either side fails.
	 */
	public static boolean matchTypename(SentMessage pat, SentMessage sig) {
		String pattern = pat.getReceiverName();
		String signature = sig.getReceiverName();
		if (pattern != null && signature != null) {
			return InvocationPattern.matchTypename(pattern, signature);
		}
		return false;
	}

	/**
	 * Adds suffix operators on top of matchName: "T-" matches T or its subtypes, "T+" matches T or
	 * its supertypes.
	 */
	public static boolean matchTypename(String pattern, String signature) {
		// A null on either side becomes "*", so matchName accepts it.
		pattern = (pattern == null) ? "*" : pattern;
		signature = (signature == null) ? "*" : signature;

		if (InvocationPattern.matchName(pattern, signature)) {
			return true;
		} else if (pattern.indexOf("$") >= 0) {
			if (signature.indexOf("$") < 0) {
				return false;
			} else {
				String patterns[] = Util.split(pattern, "$");
				String signatures[] = Util.split(signature, "$");
				if (patterns.length > signatures.length) {
					return false;
				} else {
					for (int i = 0; i < patterns.length; i++) {
						if (!InvocationPattern.matchTypename(patterns[i], signatures[i])) {
							return false;
						}
					}
					return true;
				}
			}
		} else if (pattern.endsWith("-")) {
			return InvocationPattern.matchSubtypes(pattern.substring(0, pattern.length() - 1), signature);
		} else if (pattern.endsWith("+")) {
			return InvocationPattern.matchSupertypes(pattern.substring(0, pattern.length() - 1), signature);
		}

		// Remaining patterns fall back to WildTypePattern's exact matching.
		WildTypePattern t = WildTypePattern.make(pattern);
		if (t.matchesExactly(signature)) {
			return true;
		}

		return false;
	}

	/**
	 * Receiver, return type, method name and parameter list must each match. A signature without a
	 * return type matches only a pattern whose return type is "*" or null.
	 */
	public static boolean matchWildSignature(SentMessage pattern, SentMessage signature) {
		String preturntype = pattern.getReturnType(), sreturntype = signature.getReturnType();
		if (sreturntype == null) {
			if (preturntype == null) {
				preturntype = "*";
				sreturntype = "*";
			} else if (preturntype.equals("*")) {
				sreturntype = "*";
			} else {
				return false;
			}
		}
		if (InvocationPattern.matchTypename(pattern, signature)
				&& InvocationPattern.matchTypename(preturntype, sreturntype)
				&& InvocationPattern.matchMethod(pattern.getMsgName(), signature.getMsgName())
				&& InvocationPattern.matchArgs(pattern.getVarTypes(), signature.getVarTypes())) {
			return true;
		}
		return false;
	}

	/**
	 * Receiver patterns with wildcards go through matchTypename; plain ones need an exactly equal
	 * name, and name must then be non-null.
	 */
	public boolean matchTypeName(String name) {
		boolean val = true;
		if (isComplexName(getReceiverName())) {
			val = InvocationPattern.matchTypename(getReceiverName(), name);
		} else {
			val = name.equals(getReceiverName());
		}
		return val;
	}

	public String typeInfo() {
		return getReceiverName();
	}

	public String methodInfo() {
		return getMsgName();
	}

	public String toString() {
		return data_.toString();
	}

	/**
	 * Combines kind and the printed pattern, so the same text with another kind hashes
	 * differently.
	 */
	public int hashCode() {
		return (kind_ + data_.toString()).hashCode();
	}
}
