/*
 * Records one call or field access found in indexed code: the receiver type, the message name, the
 * argument types in order and the return type, each interned through PrismWorld.getRef by its
 * setter. fullName renders these as a signature such as "int A.foo(int,String)", which isSameAs
 * compares, while toString wraps that signature again and backs equals and hashCode.
 * getPossibleDefinitions resolves the receiver in the current world and collects the methods in
 * its hierarchy whose name, arity and parameter types match. For constructor names (EINIT, IINIT)
 * the receiver name stands in for the return type.
 */
package prism.framework.index;

import java.util.Vector;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.IConstants;
import prism.framework.Util;
import prism.pattern.InvocationPattern;

public class SentMessage extends SourceElement {

	/**
	 * Argument types in call order, one per setArgType call; its size is the arity matched in
	 * getPossibleDefinitions.
	 */
	private Vector vars_;

	private String msg_;

	/**
	 * When true, fullName leaves off the argument list, so the signature reads like "int A.count".
	 */
	public boolean isFieldRef_;

	private String receiver_;

	private String receivername_;

	private String returntype_;

	public SentMessage() {
		vars_ = new Vector();
		isFieldRef_ = false;
	}

	public String fullName() {
		if (getMsgName().equals(IConstants.EINIT) || getMsgName().equals(IConstants.IINIT)) {
			// For a constructor this overwrites the stored return type with the receiver, and the
			// new value stays after the call returns.
			returntype_ = getReceiverName(); 
		}
		
		String part1 = returntype_ + " " + receiver_ + "." + msg_;
		
		if (isFieldRef_) {
			return part1;
		}
		String info = "(";
		for (int i = 0; i < vars_.size() ; ++i) {
			Object o = vars_.get(i);
			
			// Null entries are skipped and add no comma.
			if (o == null) {
				continue;
			}
			
			if (o instanceof Variable) {
				info += (((Variable)o).getVarType());
			} else {
				info += (o.toString());
			}

			info += (",");
		}
		// Drops the trailing comma: two arguments give "(int,String)"; with no arguments, or
		// only null ones, the result is "()".
		if (info.endsWith(",")) {
			info = info.substring(0, info.length()-1);
		}
		info += (")");
		
		return part1 + info;
	}

	public boolean isSameAs(SourceElement element) {
		if (element instanceof SentMessage) {
			return element.fullName().equals(fullName());
		}
		return false;
	}

	public boolean equals(Object o) {
		if (o instanceof SentMessage) {
			SentMessage m = (SentMessage)o;
			// Compares toString rather than fullName; hashCode uses the same string, so equal
			// messages hash alike.
			return toString().equals(m.toString()); 
		}
		return false;
	}
	public int hashCode() {
		return toString().hashCode();
	}
	public void setReceiverName(String name) {
		receiver_ = PrismWorld.getRef(name);
	}

	public String getReceiverName() {
		return receiver_;
	}

	public void setMsgName(String name) {
		msg_ = PrismWorld.getRef(name);
	}

	public String getMsgName() {
		return msg_;
	}

	public void setArgType(String type) {
		type = PrismWorld.getRef(type);
		vars_.add(type);
	}

	public void setReceiverLexName(String name) {
		receivername_ = name;
	}

	public String getReceiverLexName() {
		return receivername_;
	}

	public void setReturnType(String type) {
		returntype_ = PrismWorld.getRef(type);
	}

	public String getReturnType() {
		if (getMsgName().equals(IConstants.EINIT) || getMsgName().equals(IConstants.IINIT)) {
			return getReceiverName(); 
		}
		return returntype_;
 	}

	public Vector getPossibleDefinitions(int direction) {
		// Returns null, not an empty Vector, when the receiver is unknown in the current world or
		// no method matches.
		Object o = Prism.getInstance().getCurrentWorld().lookUp(receiver_);
		if ( o == null ) {
			return null;
		}
		DU du = (DU)o;
		
		Vector candidate = new Vector();
		Vector children = null;

		// -1 searches subtypes, 1 supertypes, anything else the whole hierarchy
		switch (direction) {
			case -1:
				children = Util.getAllSubTypes((OODU)du);
				break;	
			case 1:
				children = Util.getAllSuperTypes((OODU)du);
				break;	
			default:
				children = Util.getAllTypesInSameHierarchy((OODU)du);
				break;
		}
		for (int i = 0 ; children != null && i < children.size() ; ++i) {
			DU temp = (DU)children.get(i);
			// Placeholders for outside types are swapped for the real DU from the world; types
			// still unresolved are skipped.
			if ( temp instanceof ForeignDU) {
				temp = Prism.getInstance().getCurrentWorld().lookUp(temp.fullName());
				
				if ( temp == null || temp instanceof ForeignDU ) {
					continue;
				}
			}
			OODU odu = (OODU)temp;
			Method[] m = odu.getMethods();
			for ( int j = 0 ; j<m.length ;++j) {
				// Name and parameter count filter first, so matchParaType sees only lists of equal
				// length.
				if (m[j].mName.equals(msg_) && vars_.size() == m[j].getParameters().size()) {
					if (InvocationPattern.matchParaType(vars_, m[j].getParameters())) {
						candidate.add(m[j]);
					}
				}
			}
		}

		if (candidate.size() > 0) {
			return candidate;
		}
		return null;

	}

	public Method getDeclaration() {
		return Util.getDeclaration(this); 
	}

	public String[] getVarTypes() {
		String [] types = new String[vars_.size()];
		vars_.copyInto(types);
		return types;
	}
	
	public String toString() {
		String returntype = "null";
		if (getMsgName().equals(IConstants.EINIT) || getMsgName().equals(IConstants.IINIT)) {
			returntype = getReceiverName(); 
		}
		if (getReturnType() != null) {
			returntype = getReturnType(); 

		}
		// Example: return type int, receiver A and message foo with one int argument give "int
		// A.int A.foo(int)", since fullName already starts with both.
		return returntype + " " + receiver_ + "." + this.fullName();
	}

	public void setScope(SourceElement el) {
		if (el == null) {
			throw new PrismException("Can't set null scope ");
		}
		super.setScope(el);
	}
	
	/**
	 * The only way to clear the scope, since setScope rejects null.
	 */
	public void nullifyScope() {
		super.setScope(null);
	}
	
	/**
	 * The argument list is a new Vector holding the same entries; scope and location are not
	 * carried over, so the copy starts unscoped.
	 */
	public SentMessage getCopy() {
		SentMessage m = new SentMessage();
		m.vars_ = new Vector();
		m.vars_.addAll(vars_);
		
		m.receiver_ = receiver_;
		m.receivername_ = receivername_;
		m.msg_ = msg_;
		m.returntype_ = returntype_;
		m.isFieldRef_ = isFieldRef_;
		
		return m;
	}
}
