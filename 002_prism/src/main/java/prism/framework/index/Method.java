/*
 * Holds one method declaration: its name, owner DU, parameter list, return type and the messages
 * it sends. Names, parameter type strings and return types pass through PrismWorld.getRef, so
 * equal strings share one pooled instance. fullName builds the identity string that toString and
 * isSameAs use, while match compares only the name and argument types. paraNum counts parameters
 * added through setParameters and addOneParameter.
 */
package prism.framework.index;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import prism.framework.IConstants;

/**
 * 
 * The super class of method definition in a named entity like class in Java.
 */

public class Method extends SourceElement implements Serializable {

    /**
     * Pooled when set through the constructor or Name(String); assigning the public field directly
     * skips the pool.
     */
    public String mName;

    public DU mParent;

    /**
     * Messages sent from this method, in the order they were added.
     */
    private Vector msgsSent_ = new Vector();

    /**
     * 
     * Parameter information.
     */

    protected int paraNum;

    public Method(final String name) {
        mName = PrismWorld.getRef(name);
    }

    public Method() {
        ;
    }

    public void Name(final String name) {
        mName = PrismWorld.getRef(name);
    }

    public String Name() {
        return mName;
    }

    /**
     * Return signature in the form of ReturnType Scope.MethodName(ParameterTypes)
     */

    public String fullName() {
        // Example: scope a.B, name m, parameters "int" and a Variable of type String, return type
        // void gives "void a.B.m(int,String)"; null entries are skipped.
        String info = getScope().fullName() + "." + mName + "(";
        for (int i = 0; i < parameters.size(); i++) {
            Object o = parameters.get(i);
            if (o == null) {
                continue;
            }
            if (o instanceof Variable) {
                info += (((Variable) o).getVarType());
            } else {
                info += o.toString();
            }
            info += ",";
        }
        // Removes the comma left after the last written entry; with no parameters the text ends in
        // "()".
        if (parameters.size() > 0) {
            info = info.substring(0, info.length() - 1);
        }
        info += ")";
        // For the two constructor names the return type becomes the scope's full name, so calling
        // fullName also changes the stored returnType.
        if (mName.equals(IConstants.EINIT) || mName.equals(IConstants.IINIT)) {
            returnType = getScope().fullName();
        }
        return returnType + " " + info;
    }

    public DU getParent() {
        return mParent;
    }

    public void setParent(final DU parent) {
        mParent = parent;
    }

    /**
     * 
     * Parameters, kept for building the signature of a method.
     */

    protected Vector parameters = new Vector();

    /**
     * 
     * This method returns pure parameter list.
     */

    public Vector getParameters() {
        return parameters;
    }

    /**
     * 
     * Return the types of arguments
     */

    public String[] getArgTypes() {
        // Builds a new array on each call: Variable entries give their declared type, and other
        // entries are cast to String.
        final String[] ret = new String[parameters.size()];
        for (int i = 0; i < parameters.size(); i++) {
            String t = null;
            if (parameters.get(i) instanceof Variable) {
                t = ((Variable) parameters.get(i)).getVarType();
            } else {
                t = (String) parameters.get(i);
            }
            ret[i] = t;
        }
        return ret;
    }

    /**
     * Compare two methods
     */

    public boolean match(final Method method) {
        if (!mName.equals(method.mName)) {
            return false;
        }

        if (getArgTypes().length != method.getArgTypes().length) {
            return false;
        }

        // Compares by position with equals, so f(int,long) does not match f(long,int).
        for (int i = 0; i < getArgTypes().length; i++) {
            if (!getArgTypes()[i].equals(method.getArgTypes()[i])) {
                return false;
            }
        }
        return true;
    }

    public int getParaNum() {
        return parameters.size();
    }

    /**
     * @return the full name of the method
     */

    public String toString() {
        return fullName();
    }

    /**
     * @return true -- methods have the same full name
     */

    public boolean isSameAs(final SourceElement element) {
        if (element instanceof Method) {
            return fullName().equals(element.fullName());
        } else {
            return false;
        }
    }

    /**
     * Replaces the parameters with the canonical references of the given
     * strings.
     * 
     */

    public void setParameters(final Vector parameters) {
        // Every element must be a String; each is pooled into a new vector, so later changes to
        // the caller's vector do not reach this method.
        paraNum = parameters.size();
        Iterator it = parameters.iterator();
        Vector v = new Vector();
        while (it.hasNext()) {
            v.add(PrismWorld.getRef((String) it.next()));
        }
        this.parameters = v;
    }

    public void addOneParameter(String paraType) {
        // Keeps paraNum in step with the appended entry.
        paraNum++;
        paraType = PrismWorld.getRef(paraType);
        parameters.addElement(paraType);
    }

    public void addOneParameter(final Variable paraType) {
        paraNum++;
        parameters.addElement(paraType);
    }

    /**
     * Return type is a string.
     */

    protected String returnType;

    public void setReturnType(String returnType) {
        // null stays null; any other value is replaced by its pooled instance.
        returnType = PrismWorld.getRef(returnType);
        this.returnType = returnType;
    }

    public String getReturnType() {
        if (mName.equals(IConstants.EINIT) || mName.equals(IConstants.IINIT)) {
            returnType = getScope().fullName();
        }
        return returnType;
    }

    public void addSentMessage(final SentMessage msg) {
        msgsSent_.addElement(msg);
    }

    /**
     * This method will return a new array object every time.
     */

    public SentMessage[] getSentMessages() {
        // Returns a new array on each call, and null only if the list reference is null or copying
        // throws.
        try {
            if (msgsSent_ == null) {
                return null;
            }
            final SentMessage[] msgs = new SentMessage[msgsSent_.size()];
            msgsSent_.copyInto(msgs);
            return msgs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setCalledMethods(final Vector methods) {
        // Takes the given vector itself, not a copy; addSentMessage and getSentMessages then work
        // on it.
        msgsSent_ = methods;
    }

    public void clearMessages() {
        msgsSent_.clear();
    }

}
