/*
 * Models a control statement (while, for, if or switch) as a Block whose kind is one of the four
 * constants here, with a condition element held beside it. getID turns a keyword into a kind,
 * getKindID turns the kind back into a label, and toString joins that label with a condition found
 * by asking the enclosing DUs rather than by reading the stored field.
 */
package prism.framework.index;

/**
 * 
 * This is a control block, which is actually a sub-class of Block class.
 * 
 * It describes block statement, for, while, if,
 * 
 * or switch statement.
 */

public class ControlBlock extends Block {

    /**
     * Kinds run 0 to 3; 0 is also Block.ASSIGNMENT, but the getKindID override here reads 0 as a
     * while loop, so a ControlBlock never labels itself an assignment.
     */
    public final static int WHILE = 0;

    public final static int FOR = 1;

    public final static int IF = 2;

    public final static int SWITCH = 3;

    private SourceElement control_;

    public ControlBlock(final SourceElement e, final int kind) {
        super(kind);
        control_ = e;
    }

    public SourceElement getCondition() {
        return control_;
    }

    public void setCondition(final SourceElement e) {
        control_ = e;
    }

    /**
     * Matching is exact and case-sensitive: "while" gives 0, while "If" throws a PrismException.
     */
    public static int getID(final String name) {
        if (name.equals("while")) {
            return WHILE;
        } else if (name.equals("for")) {
            return FOR;
        } else if (name.equals("if")) {
            return IF;
        } else if (name.equals("switch")) {
            return SWITCH;
        } else {
            throw new prism.error.PrismException("Unknow control block name " + name);
        }
    }

    public String getKindID() {
        switch (kind_) {
        case WHILE:
            return "while loop";
        case FOR:
            return "for loop";
        case IF:
            return "if block";
        case SWITCH:
            return "switch block";
        default:
            throw new prism.error.PrismException("Unknown block type " + kind_);
        }
    }

    public String toString() {
        DU du = (DU) prism.framework.Util.getScopeAtLevel(this, prism.framework.IConstants.DU);
        SourceElement e = du == null ? null : du.getCBCondition(this);
        // Stops at the first DU that knows a condition for this block, or when no DU is left; in
        // that case only the label and a space are returned, e.g. "if block ".
        while (e == null && du != null) {
            // search the enclosing scopes for the condition
            du = (DU) prism.framework.Util.getScopeAtLevel(du.getScope(), prism.framework.IConstants.DU);
            e = du == null ? null : du.getCBCondition(this);
        }
        return getKindID() + " "
                + (e == null ? "" : e.toString());
    }

}
