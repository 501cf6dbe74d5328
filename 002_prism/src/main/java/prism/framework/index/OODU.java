package prism.framework.index;

import java.util.Hashtable;
import java.util.Vector;

import prism.framework.footprint.AbsLocation;

/**
 * A declaration unit of an object-oriented language: it lives in a name space, has parents and
 * children in the type hierarchy, class variables and their usages.
 */
public abstract class OODU extends DU {

    private String package_;

    private String name_;

    private INameSpace space_;

    private Vector parents_ = new Vector();

    private Vector children_ = new Vector();

    private Vector classVars_ = new Vector();

    /**
     * Each class variable mapped to the Vector of locations where it is used.
     */
    private Hashtable usages_ = new Hashtable();

    public OODU(final String pkg, final String name, final String file, final INameSpace space) {
        super(file);
        package_ = pkg;
        name_ = name;
        space_ = space;
    }

    public INameSpace getSpace() {
        return space_;
    }

    public String getName() {
        return name_;
    }

    public String getPackageName() {
        return package_;
    }

    public DU[] getParents() {
        return toDUs(parents_);
    }

    public void addParent(final DU parent) {
        parents_.add(parent);
    }

    public DU[] getChildren() {
        return toDUs(children_);
    }

    public void addChild(final DU child) {
        children_.add(child);
    }

    public String[] getChildrenNames() {
        return names(children_);
    }

    public String[] getParentsNames() {
        return names(parents_);
    }

    public Vector getClassVars() {
        return classVars_;
    }

    public void addUsage(final Variable var, final AbsLocation location) {
        Vector v = (Vector) usages_.get(var);
        if (v == null) {
            v = new Vector();
            usages_.put(var, v);
        }
        v.add(location);
    }

    /**
     * The locations where the variable is used, or null when it is used nowhere.
     */
    public Vector getUsage(final Variable var) {
        return (Vector) usages_.get(var);
    }

    /**
     * The methods that reference fields.
     */
    public Method[] getFieldReference() {
        final Vector v = new Vector();
        final Method[] ms = getMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i] instanceof JMethod && ((JMethod) ms[i]).getFieldRefs() != null) {
                v.add(ms[i]);
            }
        }
        final Method[] ret = new Method[v.size()];
        v.copyInto(ret);
        return ret;
    }

    static DU[] toDUs(final Vector v) {
        final DU[] ret = new DU[v.size()];
        v.copyInto(ret);
        return ret;
    }

    static String[] names(final Vector v) {
        final String[] ret = new String[v.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ((DU) v.get(i)).fullName();
        }
        return ret;
    }
}
