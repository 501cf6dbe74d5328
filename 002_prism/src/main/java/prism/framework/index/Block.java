package prism.framework.index;

/**
 * 
 * <p>
 * 
 * This class abstracts a block statement in source code.
 * </p>
 * 
 * <p>
 * 
 * In real source code, there are many different types of block statements,
 * 
 * such as for statement, while statement and assignment statement.
 * 
 * This class serves as the base class for all different kinds of blocks.
 * </p>
 * 
 * <p>
 * 
 * If some one is going to use this class, be sure to update
 * 
 * the kind number and name.
 * </p>
 * 
 */

public class Block extends SourceElement {

    /**
     * 
     * assignment statement.
     */

    public final static int ASSIGNMENT = 0;

    /**
     * Kind numbers are read by the getKindID of the concrete class, so a subclass may reuse a
     * value such as 0 with its own meaning.
     */
    protected int kind_;

    public Block(final int kind) {
        kind_ = kind;
    }

    public String fullName() {
        return getKindID() + " " + getScope().fullName();
    }

    public int getKind() {
        return kind_;
    }

    public String getKindID() {
        switch (kind_) {
        case ASSIGNMENT:
            return "assignment statement";
        default:
            throw new prism.error.PrismException("Unknown block type " + kind_);
        }
    }

    /**
     * Two blocks count as the same when their kind name and scope full name match, so blocks of
     * one kind in the same scope cannot be told apart.
     */
    public boolean isSameAs(final SourceElement element) {
        if (element instanceof Block) {
            return fullName().equals(element.fullName());
        } else {
            return false;
        }
    }

}
