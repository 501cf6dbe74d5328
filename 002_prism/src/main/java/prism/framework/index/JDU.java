/*
 * Models a Java type in the index. On top of OODU it keeps a kind code, an optional outer type and
 * lists of inner types and constructors. A constructor goes both into constructors_ and into the
 * inherited method list, so getMethodsByType can split that one list by checking membership in
 * constructors_. Fields live in OODU's class-variable Vector and are found by a linear search on
 * their names.
 */
package prism.framework.index;

import java.util.Vector;

/**
 * A Java type: class, interface, enum, annotation or record, with its fields, methods,
 * constructors and inner types.
 */
public class JDU extends OODU {

    /**
     * Kind codes: only INTERFACE and ANNOTATION make getTypeString return "I"; any other kind
     * value gives "C".
     */
    public final static int INTERFACE = 2;

    public final static int ANNOTATION = 4;

    private int kind_;

    private JDU outer_;

    private Vector inner_ = new Vector();

    private Vector constructors_ = new Vector();

    public JDU(final String pkg, final String name, final String file, final INameSpace space, final int kind) {
        super(pkg, name, file, space);
        kind_ = kind;
    }

    /**
     * An inner type, recorded in its outer type.
     */
    public JDU(final String pkg, final String name, final String file, final INameSpace space, final int kind,
            final JDU outer) {
        // The outer type must not be null, since the new type adds itself to the outer one's inner
        // list.
        this(pkg, name, file, space, kind);
        outer_ = outer;
        outer.inner_.add(this);
    }

    public String fullName() {
        // For example, package "io" and name "User" give "io.User".
        return getPackageName() + "." + getName();
    }

    public boolean isSameAs(final SourceElement element) {
        // Identity by full name alone, so two JDU objects with the same package and name count as
        // the same type.
        return element instanceof JDU && fullName().equals(element.fullName());
    }

    public JDU getOuter() {
        return outer_;
    }

    public JDU[] getInner() {
        final JDU[] ret = new JDU[inner_.size()];
        inner_.copyInto(ret);
        return ret;
    }

    /**
     * "I" for an interface or annotation type, "C" for any other type.
     */
    public String getTypeString() {
        return (kind_ == INTERFACE || kind_ == ANNOTATION) ? "I" : "C";
    }

    public void addAClassVar(final Variable var) {
        getClassVars().add(var);
    }

    public boolean containsField(final String name) {
        return getFieldByName(name) != null;
    }

    public Variable getFieldByName(final String name) {
        final Vector vars = getClassVars();
        for (int i = 0; i < vars.size(); i++) {
            // The first field with the name wins; a later field of the same name is never
            // returned.
            if (((Variable) vars.get(i)).getVarName().equals(name)) {
                return (Variable) vars.get(i);
            }
        }
        return null;
    }

    public void addAConstructor(final Method method) {
        // Kept once here, and addOneMethod also adds it once to the method list and makes this
        // type its parent.
        if (!constructors_.contains(method)) {
            constructors_.add(method);
        }
        addOneMethod(method);
    }

    /**
     * Methods by kind: 1 for methods, 2 for constructors, 3 for both.
     */
    public Method[] getMethodsByType(final int type) {
        final Vector v = new Vector();
        final Method[] ms = getMethods();
        for (int i = 0; i < ms.length; i++) {
            // Bit test: a constructor has t = 2, so type 3 (3 & 2 = 2) keeps it and type 1 (1 & 2
            // = 0) drops it.
            final int t = constructors_.contains(ms[i]) ? 2 : 1;
            if ((type & t) != 0) {
                v.add(ms[i]);
            }
        }
        final Method[] ret = new Method[v.size()];
        v.copyInto(ret);
        return ret;
    }

    /**
     * The parents that are interfaces of this world.
     */
    public String[] getInterfacesNames() {
        final Vector v = new Vector();
        final DU[] parents = getParents();
        for (int i = 0; i < parents.length; i++) {
            // Only parents that are JDUs of kind interface or annotation count; names() turns them
            // into full names.
            if (parents[i] instanceof JDU && ((JDU) parents[i]).getTypeString().equals("I")) {
                v.add(parents[i]);
            }
        }
        return names(v);
    }
}
