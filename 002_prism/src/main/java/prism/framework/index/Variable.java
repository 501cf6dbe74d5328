/*
 * Represents a declared variable by type and name, both interned through PrismWorld.getRef, with
 * an optional scope and a list of the messages sent to it. fullName gives "int x", or "int C.x"
 * when the scope is a DU; equality compares scope, type and name.
 */
package prism.framework.index;

import java.util.Vector;

public class Variable extends SourceElement {
	
	/**
	 * variable name
	 */
	String varName;

	/**
	 * variable type
	 */
	String varType;

	/**
	 * scope of the variable
	 */
	int scope;
	
    private Vector msgsSent_ = new Vector();
	
	public Variable(String type, String name) {
		varType = PrismWorld.getRef(type);
		varName = PrismWorld.getRef(name);
	}

	public Variable() {
	}

	public String getVarName() {
		return varName;
	}

	public String getVarType() {
		return varType;
	}

	public void setVarName(String name) {
		varName = PrismWorld.getRef(name);
	}

	public void setVarType(String name) {
		varType = PrismWorld.getRef(name);
	}


	public String toDetailedString() {
		StringBuffer s;
		s = new StringBuffer("\tvarName=<" + varName + ">");
		s.append("\tvarType=<" + varType + ">");
		s.append("\tvarScope=<" + scope + ">\n");
		return s.toString();
	}

	public String toString() {
		return fullName();
	}
	
	public int hashCode() {
		// Hashes name and type only, leaving out scope, so variables that are equal always hash
		// alike.
		int code = (varName + varType).hashCode();
		return code;
	}
	
	public boolean equals(Object o) {
		if (o instanceof Variable) {
			Variable v = (Variable)o;
			return isSameAs(v);
		}
		
		return false;
	}
	
	public String fullName() {
		if (getScope() instanceof DU) {
			return varType + " " + getScope().fullName() + "." + varName;
		}
		return varType + " " + varName;
	}

    public boolean isSameAs(SourceElement element) {
		if (element instanceof Variable) {
			Variable v = (Variable)element;
			
			
			// This variable's scope must be set, since its isSameAs is called directly.
			if (getScope().isSameAs(element.getScope()) && 
				varType.equals(v.varType) &&
				varName.equals(v.varName))
			{
				return true;
			}
			return false;
		}

		return false;

    }

    public void addSentMessage(SentMessage method) {
        msgsSent_.addElement(method);
    }

	public SentMessage[] getSentMessages() {
        try {
            if (msgsSent_ == null)
                return null;
  
            SentMessage[] msgs = 
				new SentMessage[msgsSent_.size()];
            msgsSent_.copyInto(msgs);
            return msgs;
       
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }  

	public void setCalledMethods(Vector methods) {
		// Keeps the caller's Vector itself, so later changes to it show here; null makes
		// getSentMessages return null.
		msgsSent_ = methods;
	}

    public void clearMessages() {
		msgsSent_.clear();
	}

}
