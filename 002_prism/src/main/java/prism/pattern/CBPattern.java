/*
 * Matches a control block whose kind equals the given kind and whose condition satisfies the
 * nested pattern; Void conditions never match.
 */
package prism.pattern;

import prism.error.PrismException;
import prism.framework.index.ControlBlock;

public class CBPattern extends PrismPattern {

  private int kind_;
  private PrismPattern condition_;

  public CBPattern(int kind, PrismPattern cond) {
     
    kind_ = kind;
    condition_ = cond;

  } 


  protected boolean matched(Object target) {
    if (!(target instanceof ControlBlock))
      throw new PrismException("Can't handle target of type :" +
                               target.getClass().toString());
    ControlBlock cb = (ControlBlock) target;
    if (cb.getCondition() instanceof prism.framework.index.Void) return false;
    if (cb.getKind() == kind_  &&  condition_.matches(cb.getCondition()))
      return true;
    return false;
  }

  /**
   * Kind and condition hash are joined as text, e.g. kind 2 and hash 17 hash "217".
   */
  public int hashCode() {
    return (kind_ + "" + condition_.hashCode()).hashCode();
  }

}
