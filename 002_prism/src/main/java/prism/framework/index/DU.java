package prism.framework.index;

import java.util.LinkedHashMap;
import java.util.Vector;

import prism.framework.FileCache;
import prism.framework.IFileCache;

/**
 * A declaration unit: a named unit of source, such as a type, that holds methods and control
 * blocks and knows the file it is declared in.
 */
public abstract class DU extends SourceElement {

    /**
     * The lines of the unit's file, filled by loadFile; not saved with the name space.
     */
    public transient IFileCache mCache;

    private String fileName_;

    private Vector methods_ = new Vector();

    /**
     * Control blocks mapped to their conditions, in the order they were indexed.
     */
    private LinkedHashMap cbs_ = new LinkedHashMap();

    protected DU(final String file) {
        fileName_ = file;
    }

    public String getFileName() {
        return fileName_;
    }

    public void loadFile() {
        if (mCache == null) {
            mCache = new FileCache();
            mCache.loadFile(getFileName());
        }
    }

    /**
     * Methods and constructors, each once; never null.
     */
    public Method[] getMethods() {
        final Method[] ms = new Method[methods_.size()];
        methods_.copyInto(ms);
        return ms;
    }

    /**
     * Adds the method once and makes this unit its parent.
     */
    public void addOneMethod(final Method method) {
        if (!methods_.contains(method)) {
            methods_.add(method);
        }
        method.setParent(this);
    }

    /**
     * The first method of this unit that matches the name and argument types of the given one.
     */
    public Method findCurrentMethod(final Method method) {
        for (int i = 0; i < methods_.size(); i++) {
            final Method m = (Method) methods_.get(i);
            if (m.match(method)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The condition first stored for the block, or null.
     */
    public SourceElement getCBCondition(final ControlBlock cb) {
        return (SourceElement) cbs_.get(cb);
    }

    /**
     * Records the condition of a control block; the first one stored for a block stays.
     */
    public void hashControlBlock(final ControlBlock cb, final SourceElement condition) {
        if (!cbs_.containsKey(cb)) {
            cbs_.put(cb, condition);
        }
    }

    public ControlBlock[] getCBs() {
        return (ControlBlock[]) cbs_.keySet().toArray(new ControlBlock[0]);
    }

    public String toString() {
        return fullName();
    }
}
