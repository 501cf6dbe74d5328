/*
 * Extends Method with the Java-specific parts of a method record: the declaring class type, thrown
 * types, method variables, field references, a footprint position and a start line. Parameter
 * entries inherited from Method may be plain type-name strings or Variable objects, so signature,
 * detailedString and toPattern check each entry's type before reading it. Matching goes by name,
 * parameter count and parameter strings, and getFieldRefs hands out a copy of the recorded
 * references.
 */
package prism.framework.index;

import java.util.Vector;

import prism.framework.footprint.PrismFootprint;

/**
 * 
 * <p>
 * 
 * JMethod is a representation for method information in Java language.
 * 
 * Method information includes name, returnType, parameters, and position.
 * 
 * Parameters are represented by a Vector of Variables or type names.
 * A Vector is adopted to facilitate the access to parameters.
 * </p>
 * 
 */

public class JMethod extends Method {

    /**
     * This is the class type which this method belongs to.
     */

    private String classType;

    /**
     * Method variables.
     */

    private Vector methodVars = new Vector();

    /**
     * Exception types thrown.
     */

    private Vector mThrows = new Vector();

    /**
     * 
     * Field references.
     */

    private Vector fieldrefs_ = new Vector();

    /**
     * 
     * The position information.
     */

    private PrismFootprint position_;

    /**
     * 
     * Modifiers
     */

    public int modifiers;

    /**
     * Package-private and set here only through setStartLine; it reads 0 until set.
     */
    int startLine;

    /**
     * 
     * New class call.
     */

    final static int NEW = 1;

    /**
     * 
     * Method invocation.
     */

    final static int CALL = 2;

    /**
     * Return signature in the form of ClassType.MethodName(ParameterType'',...)
     * throws ThrowType
     */

    public String signature() {
        // Walks the first paraNum parameter entries, so it relies on paraNum agreeing with the
        // number of entries added through Method.
        final StringBuffer s = new StringBuffer();
        s.append(classType + "." + mName + "( ");

        Variable parameter;
        for (int i = 0; i < paraNum; i++) {
            // A String entry is already a type name; a Variable entry contributes its declared
            // type.
            if (parameters.elementAt(i) instanceof String) {
                s.append((String) parameters.elementAt(i) + ", ");
            } else {
                parameter = (Variable) parameters.elementAt(i);
                s.append(parameter.getVarType() + ", ");
            }
        }
        s.append(") throws ");
        for (int i = 0; i < mThrows.size(); i++) {
            s.append((String) mThrows.elementAt(i) + ", ");
        }
        return s.toString();
    }

    /**
     * 
     * The same as the signature method except for ignoring the throw types.
     */

    public String hashString() {
        // Leaves out thrown types and separators, so class A, method f with Variable parameters of
        // types int and long gives A.f(intlong).
        String s = classType + "." + mName + "(";

        Variable parameter;
        for (int i = 0; i < paraNum; i++) {
            parameter = (Variable) parameters.elementAt(i);
            s += parameter.getVarType();
        }
        s += ")";
        return s;
    }

    /**
     * 
     * A lengthy look.
     */

    public String detailedString() {

        // Multi-line dump: the tab-indented position, then name, class and count, one line per
        // parameter, one per thrown type, the return type, then the method variables.
        final StringBuffer s = new StringBuffer("\t" + position_ + "\n");

        s.append("\tmethod=<" + mName + ">_className=<" + classType + ">_paraNum=" + paraNum + "\n");
        Variable parameter;

        for (int i = 0; i < paraNum; i++) {
            if (parameters.elementAt(i) instanceof String) {
                s.append("\t\tparamter : " + (String) parameters.elementAt(i) + "\n");
            } else {
                parameter = (Variable) parameters.elementAt(i);
                if (parameter != null) {
                    s.append("\t\tparamter : name=" + (parameter.getVarName() == null ? "null" : parameter.getVarName()) + " type="
                            + (parameter.getVarType() == null ? "null" : parameter.getVarType()) + "\n");
                }
            }
        }

        for (int i = 0; i < mThrows.size(); i++) {
            s.append("\tthrows : " + (String) mThrows.elementAt(i) + "\n");
        }

        if (returnType != null) {
            s.append("\t_returnType=<" + returnType + ">\n");
        } else {
            s.append("\t_returnType=null\n");
        }

        for (int i = 0; i < methodVars.size(); i++) {
            if (methodVars.elementAt(i) instanceof Variable) {
                s.append("\tmethod var : " + methodVars.elementAt(i));
            } else {
                s.append("\tmethod var : " + (String) methodVars.elementAt(i) + ",");
            }
        }

        return s.toString();
    }

    public PrismFootprint getPosition() {
        return position_;
    }

    public void setPosition(final PrismFootprint position) {
        position_ = position;
    }

    /**
     * Find whether methods are declared the same.
     */

    public boolean matchBySignature(final JMethod method) {
        // Equal only if names match, counts match and, for a non-zero count, every parameter
        // string matches in order; class type and thrown types are not compared.
        if (!method.Name().equals(mName)) {
            return false;
        }

        if (method.getParaNum() != paraNum) {
            return false;
        }

        // With no parameters the name alone decides, so no parameter entries are read.
        if (paraNum == 0) {
            return true;
        }

        if (matchParaSignature(method)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The parameter signature must match overall.
     */

    public boolean matchParaSignature(final JMethod method) {
        String otherParam, myParam;

        // Reads the entries of both methods as Strings, position by position up to this method's
        // paraNum; the first mismatch returns false.
        for (int i = 0; i < paraNum; i++) {
            otherParam = (String) method.getParameters().elementAt(i);
            myParam = (String) parameters.elementAt(i);
            if (!otherParam.equals(myParam)) {
                return false;
            }
        }
        return true;
    }

    public Vector getThrows() {
        return mThrows;

    }

    public void addThrow(final String type) {
        mThrows.addElement(type);
    }

    public void addFieldRef(final SentMessage msg) {
        fieldrefs_.add(msg);
    }

    public SentMessage[] getFieldRefs() {
        // An empty list gives null, not an empty array, so callers must check for null.
        if (fieldrefs_.size() == 0) {
            return null;
        }
        // The returned array is a fresh copy, so changing it leaves the stored list unchanged.
        final SentMessage[] msg = new SentMessage[fieldrefs_.size()];
        fieldrefs_.copyInto(msg);
        return msg;
    }

    public String toPattern() {
        String s = new String();

        for (int i = 0; i < parameters.size(); i++) {
            if (parameters.elementAt(i) instanceof Variable) {
                s += ((Variable) parameters.elementAt(i)).getVarType() + ",";
            } else {
                s += (String) parameters.elementAt(i) + ",";
            }
        }

        // substring drops the comma the loop appended last; with no parameters the list is written
        // as (..), e.g. A.f(..) against A.f(int,String).
        if (parameters.size() > 0) {
            s = classType + "." + mName + "(" + s.substring(0, s.length() - 1) + ")";
        } else {
            s = classType + "." + mName + "(..)";
        }

        // Method variables are appended after the closing parenthesis, Variable entries by their
        // string form and string entries each with a comma.
        for (int i = 0; i < methodVars.size(); i++) {
            if (methodVars.elementAt(i) instanceof Variable) {
                s += (Variable) methodVars.elementAt(i);
            } else {
                s += (String) methodVars.elementAt(i) + ",";
            }
        }

        return s;
    }

    public Vector getMethodVars() {
        return methodVars;
    }

    /**
     * Keeps the given vector itself, so later changes to v are seen through this method.
     */
    public void setMethodVars(final Vector v) {
        methodVars = v;
    }

    public int getStartLine() {
        return startLine;
    }

    public void setStartLine(final int line) {
        startLine = line;
    }

}
