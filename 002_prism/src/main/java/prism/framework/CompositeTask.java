package prism.framework;

/**
 * This task represents a generic composite task. Composite tasks are
 * implemented as wrappers around PrismTask instances
 */
public abstract class CompositeTask extends PrismTask {

    /**
     * Constructor
     * 
     * @param fp -
     *            PrismFingerprint
     */
    public CompositeTask(PrismFingerprint fp) {
        // The fingerprint goes to PrismTask. Subclasses supply the wrapped task through getTask.
        super(fp);
    }


    /**
     * Method getTask
     * 
     * @return PrismTask
     */
    public abstract PrismTask getTask();


    /**
     * Deletes all info gathered so far and initializes the task (that is:
     * resets the internal state of the task).
     */
    public void reset() {
        // Resets this task to NEW and then the wrapped task, so getTask must not return null.
        this.setState(NEW);
        getTask().reset();
    }
}
