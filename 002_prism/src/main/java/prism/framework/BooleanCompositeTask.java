package prism.framework;

import prism.framework.footprint.FootprintSet;
import prism.framework.index.DU;

/**
 * This is a composite PrismTask that can be composed from two tasks. It can be
 * used recursively. This class supports the nested task composition concept.
 */
public class BooleanCompositeTask extends PrismTask implements IRelationship {
    /** Pair of tasks that this task is composed of */
    private PrismTask[] tasks_ = new PrismTask[2];

    /** Relationship of the subtasks */
    private int relationship_ = NONE;

    /**
     * Constructor
     * 
     * @param left-
     *            left task
     * @param right-
     *            right task
     * @param relationship -
     *            relationship
     */
    public BooleanCompositeTask(PrismTask left, PrismTask right,
            int relationship) {
        // This task has no fingerprint of its own. Its result comes from merging the two subtasks.
        super(null);
        tasks_[0] = left;
        tasks_[1] = right;
        relationship_ = relationship;
    }

    /**
     * Allows us to build the composite tasks dynamically
     */
    public BooleanCompositeTask(int relation) {
        // Both subtasks stay null until setLeft and setRight are called. reset, execute,
        // isIterative and getSelected all need both of them.
        super(null);
        relationship_ = relation;
    }

    /**
     * Deletes all info gathered so far and initializes the task (that is:
     * resets the internal state of the task).
     */
    public void reset() {
        // Resets both subtasks too, so the next execute runs them again.
        setState(NEW);
        tasks_[0].reset();
        tasks_[1].reset();
    }

    /**
     * Method setLeft.
     * 
     * @param t
     */
    public void setLeft(PrismTask t) {
        tasks_[0] = t;
    }

    /**
     * Method setRight.
     * 
     * @param t
     */
    public void setRight(PrismTask t) {
        tasks_[1] = t;
    }

    /**
     * Method getLeft.
     * 
     * @return PrismTask
     */
    public PrismTask getLeft() {
        return tasks_[0];
    }

    /**
     * Method getRight.
     * 
     * @return PrismTask
     */
    public PrismTask getRight() {
        return tasks_[1];
    }

    /**
     * Method getRelationship.
     * 
     * @return int
     */
    public int getRelationship() {
        return relationship_;
    }

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.PrismTask#execute(prism.framework.index.DU)
     */
    public FootprintSet execute(DU du) {
        FootprintSet ret = null;
        // run the underlying tasks only if we have not done it by now
        if (getState() != DONE) {
            // Left runs before right, and both finish before the merge.
            PrismEngine.runTask(tasks_[0]);
            PrismEngine.runTask(tasks_[1]);
            // DONE marks the subtasks as run. Later calls skip the merge and return null.
            setState(DONE);
            FootprintSet left = tasks_[0].getFootprints();
            FootprintSet right = tasks_[1].getFootprints();
            ret = Util.merge(left, right, relationship_);
            setState(DONE);
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.PrismTask#isIterative()
     */
    public boolean isIterative() {
        // The task is iterative if either subtask is.
        if (!tasks_[0].isIterative() && !tasks_[1].isIterative())
            return false;
        else
            return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.PrismTask#getSelected()
     */
    public DU[] getSelected() {
        DU[] left = tasks_[0].getSelected();
        DU[] right = tasks_[1].getSelected();
        // Left DUs come first, then right, with duplicates kept. For example, 2 and 3 selected DUs
        // give 5 entries.
        DU[] dus = new DU[left.length + right.length];
        for (int i = 0; i < dus.length; i++) {
            if (i < left.length)
                dus[i] = left[i];
            else
                dus[i] = right[i - left.length];
        }
        return dus;
    }
}
