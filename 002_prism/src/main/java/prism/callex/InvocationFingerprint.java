/*
 * Finds invocation footprints. It walks a DU, its inner JDUs and their methods, and collects the
 * location of each sent message that matches the pattern and that no mask excludes; in
 * field-reference mode it collects each class-variable usage and field-reference message instead.
 * The public evaluate entry points lead into evaluateElement, which dispatches by element kind,
 * while methods feed evaluateSentMessages. Each collected footprint is first tagged through
 * setFootprint with the matched element, and after collect it is always passed to
 * Confinement.aspectOf(). When confinement_ is set, matchesPattern accepts only elements whose
 * owning DU the confinement itself matches.
 */
package prism.callex;

import java.util.Vector;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.AtomicFingerprint;
import prism.framework.IConstants;
import prism.framework.PrismFingerprint;
import prism.framework.PrismMask;
import prism.framework.Scope;
import prism.framework.Util;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.Block;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.JDU;
import prism.framework.index.JMethod;
import prism.framework.index.Method;
import prism.framework.index.OODU;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;
import prism.pattern.InvocationPattern;
import prism.pattern.PrismPattern;

// relative to confinement

public class InvocationFingerprint extends AtomicFingerprint
{
    GroupMask groupmask_;
	/**
	 * Checked in evaluateElement before any dispatch, so an element it masks out is skipped
	 * whatever its kind.
	 */
	public PrismMask typemask_;

   /**
    * When true, a method yields its field references as well as its sent messages, and a DU is
    * searched through evaluateFieldUsages instead of through its methods.
    */
   public boolean fieldref = false;

    public InvocationFingerprint(PrismPattern pattern)
    {
        super(pattern);
        // Kind CALL is set only when the pattern is an InvocationPattern; any other pattern is used
        // unchanged.
        if (pattern instanceof InvocationPattern)
            ((InvocationPattern)pattern).setKind(InvocationPattern.CALL);
    }

    public InvocationFingerprint(String pattern)
    {
        super(new InvocationPattern(pattern));
        PrismPattern p=getPattern();
        if (p instanceof InvocationPattern)
            ((InvocationPattern)p).setKind(InvocationPattern.CALL);
    }



  /**
   * Every element goes to evaluateElement; a JDU goes on to evaluate(DU, FootprintSet), which
   * searches the JDUs returned by its getInner too.
   */
  public void evaluate(SourceElement element,FootprintSet set)
    {
          evaluateElement(element,set);
    }
  
    //////////////////////////////////////////////////////////////////////////////    
    private void evaluateSentMessages(SentMessage[] mr, FootprintSet results)
    {
        // A null array yields nothing, because the null check is part of the loop condition.
        for (int j=0; mr!=null && j<mr.length; j++)
        {
		    PrismMask mask=getMask();

			boolean maskedout=false;
			// A message whose scope the mask excludes is skipped by continue; if the mask throws
			// PrismException, maskedout is set and the message is skipped as well.
			if(mask!=null)
			 try{
				 if(mask.isMaskedOut(mr[j].getScope()))
				     continue;
			 }
			 catch(PrismException e)
			 {
			     maskedout=true;  
			 }

             if(maskedout==false)
                 if(matchesPattern(this, getPattern(),mr[j])){

                     // The message's own location becomes the footprint, tagged with the message
                     // before it is collected.
                     PrismFootprint l= mr[j].getLocation();
                     l.setFootprint(mr[j]);
                     PrismFootprint footprint=l;

                   	 try
                    {
                                results.collect(footprint);
                    }
                    finally {
                        	 // Runs in finally, so Confinement receives the footprint even when
                        	 // collect throws.
                        	 PrismFootprint f = footprint;
                        	 Confinement.aspectOf().ajc$after$prism_callex_Confinement$2$186e674e(f);
                    }
                 }
        }
    }
    /**
     * With fieldref set, the method's field references are checked first; its sent messages are
     * checked in both modes.
     */
    public void evaluate(Method method, FootprintSet results)
    {
        JMethod m=(JMethod )method;

        SentMessage[] msgs= (SentMessage[])null;

        if(fieldref==true){
           msgs=m.getFieldRefs();
           evaluateSentMessages(msgs,results);
        }
       
        msgs=m.getSentMessages();
        evaluateSentMessages(msgs,results);
      
    }
  
	/**
	 * Only an OODU yields results. First, each class variable the pattern matches has every usage
	 * footprint that the mask does not exclude tagged with that variable and collected. Then the
	 * field references of each method that has any are checked as sent messages.
	 */
	public void evaluateFieldUsages(DU du, FootprintSet set)
	{
	 if (du instanceof OODU)
	 {
		OODU bDU=(OODU)du;

       	Vector vars=bDU.getClassVars();
       	PrismMask mask=getMask();

       	for (int i=0; i<vars.size(); i++) 
        if(matchesPattern(this, getPattern(),vars.get(i)))
		{
           	Vector ls=bDU.getUsage((Variable )vars.get(i));
           	for (int j=0; ls!=null && j<ls.size(); j++) { 
			 	PrismFootprint fp=null;
			 	fp=(PrismFootprint)ls.get(j);
			
			 	boolean maskedout=false;
			 	
			 	if(mask!=null)
				 try
				 {
			 			// A usage scoped in a Block is judged by the scope enclosing that Block,
			 			// not by the Block itself.
			 			if(mask.isMaskedOut(fp.getScope() instanceof Block?
								             fp.getScope().getScope():
											 fp.getScope()))
											 continue;
				 }
    		 	catch (PrismException e) { maskedout=true; }
    		 	// as for sent messages, a usage the mask cannot judge is skipped
    		 	if(maskedout)
    		 		continue;

             	fp.setFootprint(vars.get(i));
                PrismFootprint footprint=fp;
                
             	try{
               		set.collect(footprint);
            	} finally {
           	     Confinement.aspectOf().ajc$after$prism_callex_Confinement$2$186e674e(footprint);
                }

        }//end of for (int j=0; ls!=null && j<ls.size(); j++) {
		}//end of if(matchesPattern(this, getPattern(),vars.get(i)))

		
	    Method[] macs=bDU.getFieldReference();

	    for(int i = 0; i < macs.length; i++)
	    {
	            SentMessage[] msgs=(((JMethod )macs[i]).getFieldRefs());
	            evaluateSentMessages(msgs,set);
	    }// end of for(int i = 0; i < macs.length; i++)
	}// end of if(du instanceof OODU)
	}
   //////////////////////////////////////////////////////////////////////////////
    public void evaluate(DU du, FootprintSet set)
    {
  	 // A JDU and each JDU returned by its getInner are searched through evaluateDU; any other DU
  	 // is searched alone.
  	 if(du instanceof JDU){
                      JDU bJDU=(JDU)du;
                      JDU[] inner=bJDU.getInner();

                      this.evaluateDU(du,set);

                      for (int i=0; i<inner.length; i++) {
                           JDU jdu=inner[i];
                           this.evaluateDU(jdu,set);
                      }
           }
      	else
              this.evaluateDU(du,set);
    }
  
    public String toString()
    {
         // The prefix makes the two modes print differently for the same pattern.
         if(fieldref==true)
            return "field reference : " + getPattern().toString();
         else
		   return getPattern().toString();
    }
  
    // with a confinement, only elements whose DU lies inside the confinement can match
    private static boolean matchesPattern(PrismFingerprint fingerprint, 
            PrismPattern pattern, Object o)
    {
        // With no confinement, or for an object that is not a SourceElement, the pattern alone
        // decides.
        if(fingerprint.confinement_!=null &&
                o instanceof SourceElement) 
        {
            DU du=null;

            // For a message, the DU is looked up in the current world by its return type when it
            // is a field reference, and by its receiver name otherwise; variables, blocks and
            // methods use their DU-level scope.
            if(o instanceof SentMessage)
            {
              if(((SentMessage)o).isFieldRef_==true)
                               du=
               Prism.getInstance().
               getCurrentWorld().lookUp(((SentMessage)o).getReturnType());
              else  
                              du= Prism.getInstance().
       getCurrentWorld().lookUp(((SentMessage)o).getReceiverName());
            }
            else
                if (o instanceof Variable||o instanceof Block
                    || o instanceof Method)
                    du= (DU)Util.getScopeAtLevel((SourceElement)o, IConstants.DU);
                else if (o instanceof DU)
                    du= (DU)o; 
           
            if(du!=null)
             {
                // A ForeignDU never matches while a confinement is set.
                if(du instanceof ForeignDU) 
                	return false;
                   
                // The confinement is run on the owning DU into a scratch set. Any footprint at all
                // counts as inside, and only then is the pattern tried; a DU that cannot be
                // resolved gives false.
                FootprintSet set=new FootprintSet();
                fingerprint.confinement_.evaluate(du, set);
                return 
                set.size()>0?pattern.matches(o):false;
            }
            else return false;
        }
        else
            return pattern.matches(o);
    }
 
    /**
     * Methods and DUs reuse the evaluate overloads, while a sent message or variable is checked
     * against the mask and pattern and its own location is collected. Void elements yield nothing,
     * and any other kind throws PrismException.
     */
    private void evaluateElement(SourceElement element,FootprintSet results){

         PrismMask mask=getMask();

		 // Runs on every call, even when the element is then masked out.
		 results.setType(FootprintSet.CALLSITE);
		 PrismMask typemask=this.typemask_;
         if(typemask!=null)
		 {
         	if(typemask.isMaskedOut(element))
				return;
         }
   
         if(element instanceof Method)
         {
                 evaluate((Method)element,results);
         }
         else if(element instanceof DU)
         {
                 evaluate((DU)element,results);
         }
         else if(element instanceof SentMessage)
         {
             boolean maskedout=false;
             if(mask!=null)
                 try{
                     if(mask.isMaskedOut(element))
                         return;
                    }
                 catch(PrismException e)
                 { maskedout=true; }
  
              
			if(!maskedout && matchesPattern(this, getPattern() ,element))
              
         {
         	
                 // setFootprint is applied before the location is read back and cast, so the
                 // collected footprint carries the message.
                 element.getLocation().setFootprint(element);
                 PrismFootprint location= element.getLocation();

                 try
                 {
                       results.collect(location);
                 }
                 finally {
                    	 PrismFootprint f = location;
                    	 Confinement.aspectOf().ajc$after$prism_callex_Confinement$2$186e674e(f);
                 }

                
                 }//end of if(matchesPattern(this, getPattern() ,(SourceElement)element))
             }
             else  if(element instanceof Variable)
             {
                 boolean maskedout=false;

                 try{
                     if(mask!=null
                         && mask.isMaskedOut(element))
                          return;
                                 }
                 catch(PrismException e)
                 {
                    maskedout=true;
                 }
            
                 if(!maskedout && matchesPattern(this, getPattern() ,element))
              
         {
                 // The variable is tagged onto its own location in the same way as a message, and
                 // the finally below passes it to Confinement even if collect throws.
                 element.getLocation().setFootprint(element);
                 PrismFootprint location=element.getLocation();

                try
                {
                       results.collect(location);
                     
                    }
                finally {
                       PrismFootprint f = location;
                       Confinement.aspectOf().ajc$after$prism_callex_Confinement$2$186e674e(f);
                }
         
                 }//end of if(matchesPattern(this, getPattern() ,(SourceElement)element))
             }
             else if(element instanceof prism.framework.index.Void){
         
             }
             else throw new PrismException("Unknown index type " +  element.getClass().toString());
		}  
    
    private void evaluateDU(DU du, FootprintSet results)
    {
       
		// In field-reference mode, evaluateFieldUsages alone handles the DU, and its methods are
		// not visited here.
		if(fieldref==true)
       {
           evaluateFieldUsages(du,results);
           return;
       }

         Method[] mset=du.getMethods();
         PrismMask mask=getMask();
  
         for (int i=0; i<mset.length; i++) {
             // A mask exception is swallowed, so the method is still evaluated; only a masked-out
             // result skips it.
             try{
                     if(mask!=null 
                         && mask.isMaskedOut((SourceElement)mset[i]))
                              continue;
                 }
             catch(PrismException e)
             {
             }

             evaluate(mset[i],results);
          }// end of for loop
    
    }

    public int getScope()
    {
        // The scope value is supplied by Scope for this class rather than computed here.
        return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_InvocationFingerprint$getScope(this);
    }
     
}
