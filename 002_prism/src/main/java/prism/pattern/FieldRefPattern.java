/*
 * Matches a field reference against a type pattern and an enclosing-type pattern. Methods and sent
 * messages are checked by their return type and passed whole to the enclosing pattern. A variable
 * is checked by its declared type and wrapped as a message named after the variable, with its
 * scope as receiver. Any other target raises a PrismException.
 */
package prism.pattern;

import prism.error.PrismException;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.Variable;

public class FieldRefPattern extends PrismPattern {
                                                                                         
  private PrismPattern type_;
  private PrismPattern enclosingtype_;

  public FieldRefPattern (PrismPattern type,PrismPattern enclosing) {

    type_ = type;
    enclosingtype_ = enclosing;

  }


  public boolean matched(Object target)  {
  
    if (target instanceof Method) {
      Method m = (Method) target;
      // A missing return type fails the match before any type comparison is made.
      if (m.getReturnType() == null ||
          !InvocationPattern.matchTypename(
             type_.toString(),m.getReturnType()) ||
          !enclosingtype_.
                matches(m)) return false;

    } else if (target instanceof SentMessage) {
      SentMessage ref = (SentMessage) target;
      if (ref.getReturnType() == null||
          !InvocationPattern.matchTypename(
	     type_.toString(),ref.getReturnType()) ||
          !enclosingtype_.
	        matches(ref)) return false;

      
    } else if (target instanceof Variable) {
     
      Variable v = (Variable) target;
     
      // wrap the variable as a message so the enclosing pattern can match it
      SentMessage msg = new SentMessage();
      msg.setMsgName(v.getVarName());
      msg.setReceiverName(v.getScope().fullName());       
      if (!InvocationPattern.matchTypename(
	     type_.toString(),v.getVarType())  ||
          !enclosingtype_.
                matches(msg)) return false;
    
    } else
      throw new PrismException("Don't know how to handle target " + 
                               target.toString() + 
			       " in field reference pattern.");  
    
    return true;
    
  }
 

  public String toString()  {
 
    return type_.toString() + " " + enclosingtype_.toString();    
  }
  
  public int hashCode() { 
 
    // Concatenating with an empty string calls toString on both patterns, so the hash follows
    // their text form, the same text toString joins with a space.
    return (type_ + "" + enclosingtype_).hashCode(); 
  }


}
