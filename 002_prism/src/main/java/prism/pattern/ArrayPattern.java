package prism.pattern;

import java.util.HashSet;

import prism.error.PrismException;
import prism.framework.IConstants;
import prism.framework.IRelationship;
import prism.framework.Util;
import prism.framework.index.DU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;

public class ArrayPattern extends PrismPattern {
  
  // relation AND requires all patterns to match, relation OR any of them
  private int relation_=IRelationship.OR;
  private HashSet patterns_ = new HashSet();
  private HashSet optimizedset_;
  private boolean optimized_=false;
  private boolean hybrid_=false;
  private int level=-1;
  

  public static HashSet ajc$privFieldGet$prism_framework_Scope$prism_pattern_ArrayPattern$patterns_(ArrayPattern pattern) {
    return pattern.patterns_;
  }

  public ArrayPattern () {
  
  }

  public ArrayPattern(int r) { 
    relation_ = r;
  }

  public boolean matched (Object target) {

    PrismPattern[] p = new PrismPattern[patterns_.size()];
    patterns_.toArray(p);
    
    // The set lookup runs only for the any-match relation. A miss rejects at once. A hit accepts
    // outright unless some pattern was kept only by receiver name (hybrid_), which falls through
    // to the full loop.
    if (relation_==IRelationship.OR && optimize(p)) {
      String typestring =null;
      // A target of the wrong kind for the level fails the cast and is reported as a
      // PrismException.
      try {
	// level DU: compare by enclosing type name
	if (level == IConstants.DU) {
	  if (target instanceof SentMessage)
	    typestring = ((SentMessage) target).getReceiverName();
	  if (target instanceof Method)
	    typestring = ((Method) target).getParent().fullName();
          if (target instanceof DU)
            typestring = ((DU) target).fullName();
	}
            
	
	// level METHOD: targets are methods, compared in the form of the patterns' messages
	if (level == IConstants.METHOD)
	  typestring = 
	    hybrid_ ? 
	    ((Method)target).getParent().fullName() : 
	    Util.convert((Method)target).toString();
                
	// level CALLSITE: targets are sent messages
	if (level == IConstants.CALLSITE) 
	  typestring = 
	    hybrid_ ? 
	    ((SentMessage) target).getReceiverName() :
	    ((SentMessage) target).toString();
	
      
	if (!optimizedset_.contains(typestring))
	  return false;
	if (!hybrid_) return true;
      } catch (ClassCastException e) {
	throw new PrismException("Unhandled element of type: " + 
				 target.getClass().toString());
      }
    }
    
    for (int i =0; i < p.length;i++) {
      switch(relation_) {
      case IRelationship.AND: 
	if (!p[i].matches(target)) return false;
	break;
      case IRelationship.OR: 
	if (p[i].matches(target)) return true;
	break;
      }
    }
    switch (relation_) {
      case IRelationship.AND: return true; 
      case IRelationship.OR: return false;
      default: throw new PrismException("Unknown relationship " + relation_);
    }

  }

  /**
   * Runs once. The outcome, and the set built from the patterns present at the first call, are
   * kept for every later call.
   */
  private boolean optimize(PrismPattern[] ps) {
     
    if (optimized_) return true;
    // A non-null set while optimized_ is false means an earlier attempt gave up, so it is not
    // retried.
    if (!optimized_ && optimizedset_!=null) return false;
    optimizedset_  = new HashSet();
    
    // Patterns that are kept in different forms (or at different levels) cannot share one
    // lookup, so the set is given up and the patterns decide.
    for (int i=0; i < ps.length; i++) {
      if (!(ps[i] instanceof InvocationPattern)) return false;
      InvocationPattern p = (InvocationPattern) ps[i];
      int kind = p.getKind() == InvocationPattern.TYPE ? IConstants.METHOD : IConstants.CALLSITE;
      // A wildcard method with a plain receiver is stored by receiver name, so lookup compares
      // type names (level DU).
      if (p.methodInfo().equals(IConstants.WILDMETHOD) && 
	  !p.isComplexName(p.getReceiverName())) { 
        if (level != -1 && level != IConstants.DU) return false;
	optimizedset_.add(p.getReceiverName());
        level = IConstants.DU;
      } else if (
		 !p.methodInfo().equals(IConstants.WILDMETHOD) &&
		 !p.isComplexName(p.getReceiverName() + "." + p.getMsgName())
		 && !p.isComplexPara(p.getVarTypes()) &&
                 !p.isComplexName(p.getReturnType()) ) {
	// A fully plain pattern is stored by its whole string.
        if (level != -1 && (level != kind || hybrid_)) return false;
	optimizedset_.add(p.toString());
        level = kind;
      } else {
        // Otherwise only the receiver name is stored. hybrid_ makes the set act as a prefilter,
        // and the patterns still decide.
        if (p.isComplexName(p.getReceiverName())) return false;
        if (level != -1 && (level != kind || !hybrid_)) return false;
	optimizedset_.add(p.getReceiverName());
        level = kind;
        hybrid_ = true;
      }
    }
    optimized_ = true;
    return true;
  }

  public void addPattern(PrismPattern p) { 

    patterns_.add(p);
  }

  public int hashCode() { 
    // Relation OR (3) and a set hash of 12345 hash the string "312345".
    return (relation_ + "" + patterns_.hashCode()).hashCode(); 
  }

}
