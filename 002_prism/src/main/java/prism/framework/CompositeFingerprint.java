package prism.framework;

import org.aspectj.runtime.internal.AroundClosure;

import prism.callex.InnerDUs;
import prism.callex.RegExpFingerprint;
import prism.error.PrismException;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.DU;
import prism.framework.index.JDU;
import prism.framework.index.SourceElement;

/**
 * This is a composite fingerprint that can be composed from two fingerprints.
 * It can be used recursively.
 * 
 * When only the left fingerprint is a regular expression based one, the two
 * are swapped so that the regular expression is evaluated second.
 */
public class CompositeFingerprint extends PrismFingerprint implements IRelationship {

    /** Pair of fingerprints that this fingerprint is composed of */
    private PrismFingerprint mFingerprints[] = new PrismFingerprint[2];

    /** Relationship of the subtasks. Default is UNKOWN, which prints as "OR" */
    private int mRelationship = UNKOWN;


    /**
     * Constructor
     * 
     * @param left-
     *            left fingerprint
     * @param right-
     *            right fingerprint
     * @param relationship -
     *            relationship
     */
    public CompositeFingerprint(PrismFingerprint left, PrismFingerprint right,
            int relationship) {

        // Order matters: adjustPrecedence may swap the two entries in place during evaluation.
        mFingerprints[0] = left;
        mFingerprints[1] = right;
        mRelationship = relationship;
    }


    /**
     * This method returns the status of fingerprint in case of composition
     * 
     * @return String return
     */
    public String getStatus() {

        // Any code other than AND reads as OR here, as in toString.
        switch (mRelationship) {
        case UNKOWN:
            return "||";

        case AND:
            return "&&";

        default:
            return "||";
        }
    }


    /**
     * This method returns the subfingerprints of a fingerprint
     * 
     * @return PrismFingerprint array containing subfingerprints
     */
    public PrismFingerprint[] getFingerprints() {

        return mFingerprints;
    }


    /*
     * (non-Javadoc)
     * 
     * @see prism.framework.PrismFingerprint#kind()
     */
    public int kind() {
        // merge and mergeElement switch on this code. Only AND, OR and XOR are accepted there, and
        // anything else throws.
        return mRelationship;
    }

    
    /**
     * This method prints current fingerprint
     * 
     * @return String representation of current fingerprint
     */
    public String toString() {

        // Only AND prints as &&, and every other code prints as ||.
        String relation = "||";

        switch (mRelationship) {
        case AND:
            relation = "&&";
            break;

        default:
            relation = "||";
        }
        // Both subfingerprints must be non-null.
        return new StringBuffer(mFingerprints[0].toString())
                .append(relation).append(mFingerprints[1].toString())
                .toString();
    }
    

    /**
     * Set the mask.
     * 
     * @see prism.framework.PrismFingerprint#setMask(prism.framework.PrismMask)
     * @param mask the task's mask
     */
    public void setMask(PrismMask mask) {

        // The same mask reaches every level, so nested composites merge with the same scope.
        this.mMask = mask;

        // make sure internal (sub) fingerprints have their masks set properly        
        for (int i = 0; i < mFingerprints.length; i++)
            mFingerprints[i].setMask(mask);
    }

    public void evaluate(DU du, FootprintSet fpSet) {
        // The DU is passed both as du and as o, and evaluateDU branches on o.
        InnerDUs innerDUs = InnerDUs.aspectOf();
        
        evaluateDU(this, du, fpSet, innerDUs, du, fpSet, null);
        
    }

    
    /**
     * Evaluates the composite element.
     * Both subfingerprints are evaluated and their results merged.
     * Also this method considers  scope of the fingerprints.
     * @param element  Source Element 
     * @param fpSet FootPrint Set to hold matches
     */
    public void evaluate(SourceElement element, FootprintSet fpSet) { 
    	
    	
        // A DU is expanded to itself plus its inner DUs. Any other element is evaluated once.
        if (element instanceof DU) {
        	InnerDUs innerDUs = InnerDUs.aspectOf();
                      
            
            evaluateElement(this,
                    element,
                    fpSet,
                        innerDUs,
                    (DU) element,
                    fpSet,
                    null);
            
        } else
            evaluateElementPair(this, element, fpSet);
    }
  
     

    /**
     * The method controls evaluation order of sub-elements.
     * 
     * @param fingerprints
     * @return true if changed and false otherwise
     */
    public boolean adjustPrecedence(PrismFingerprint[] fingerprints) {

        // swap if the first one is a regular expression
        // and the second is not
        if (fingerprints[0] instanceof RegExpFingerprint
                && !(fingerprints[1] instanceof RegExpFingerprint)) {
            // Swap so the regular expression fingerprint is evaluated second. The array is changed
            // in place, so the new order stays on the fingerprint.
            PrismFingerprint t = fingerprints[1];
            fingerprints[1] = fingerprints[0];
            fingerprints[0] = t;
            return true;
            
        } else if (!(fingerprints[0] instanceof RegExpFingerprint)
                && fingerprints[1] instanceof RegExpFingerprint) {
            // The pair is already in the wanted order but this still returns true. The callers
            // here ignore the result.
            return true;
            
        } else
            return false;
    }
    

    /**
     * Under AND, an empty left result makes the right side irrelevant. A null left set never
     * skips.
     */
    public boolean skip(FootprintSet left, PrismFingerprint right, int composition) {
        // the right part can be skipped in case the left
        // part has zero result in an AND relationship
        if (left != null && left.size() == 0 && composition == AND)
            return true;
        else
            return false;
    }
    
    
    /**
     * Method negate.
     * 
     * @see prism.framework.AtomicFingerprint#negate()
     */
    public void negate() {
        // negate the internal relationship
        // by De Morgan, AND becomes OR and OR becomes AND
        if (this.mRelationship == AND)
            this.mRelationship = OR;
        else if (this.mRelationship == OR)
            this.mRelationship = AND;

        // delegate down
        mFingerprints[0].negate();
        // Negation reaches every leaf, so both children must be non-null.
        mFingerprints[1].negate();
    }

    /**
     * Evaluate the fingerprint. It evaluates both the left and right subtasks.
     * 
     * @param e -
     *            source element
     * @return boolean true if match, false otherwise
     */
    public boolean evaluate(SourceElement e) {

        // Both sides are always evaluated, with no short-circuit, even when the left result alone
        // decides.
        boolean lb = mFingerprints[0].evaluate(e);
        boolean rb = mFingerprints[1].evaluate(e);

        switch (mRelationship) {
        case AND:
            return lb && rb;

        // Same as lb || rb.
        case OR:
            return !(!lb && !rb);

        // Any other code combines by exclusive or. For example, true and true give false.
        default:
            return lb ^ rb;
        }
    }
    
    
    /**
     * Gives Scope direct access to the internal array. Setting it replaces the pair without
     * pushing the mask down.
     */
    public static PrismFingerprint[] ajc$privFieldGet$prism_framework_Scope$prism_framework_CompositeFingerprint$mFingerprints(CompositeFingerprint fingerprint) {
        return fingerprint.mFingerprints;
    }


    public static void ajc$privFieldSet$prism_framework_Scope$prism_framework_CompositeFingerprint$mFingerprints(CompositeFingerprint fingerprint,
            PrismFingerprint[] mFingerprints) {
        fingerprint.mFingerprints = mFingerprints;
    }
    
    
    /**
     * This is a helper method that is used to merge two FootprintSets. Unlike
     * "general" merge method used by tasks/fingerpints and other modules this
     * method assumes that all data is packaged in FootprintSet objects
     * 
     * @param fs1-
     *            first set
     * @param fs2-
     *            second set
     * @param relationship -
     *            relationship
     * @return FootprintSet result
     */
    private static final FootprintSet mergeSets(CompositeFingerprint
             fingerprint, FootprintSet fs1, FootprintSet fs2, int relationship) {

        // Plain merge with no scope, used only for OR.
        return Util.merge(fs1, fs2, relationship);
    }
    
    
    
    /**
     * This method merges two fpSets based on a relation between CompositeFingerprint elements.
     * Also this method considers  scope of the fingerprints
     * 
     * @param fpSet - The first set
     * @param fpSet1 - The second set
     * @return The merged fpSet
     */
    private static final FootprintSet merge(
        CompositeFingerprint fingerprint,
        FootprintSet l,
        FootprintSet r,
        int relationship,
        ScopeMerge scm,
        CompositeFingerprint afp,
        FootprintSet fpSet,
        FootprintSet fpSet1,
        AroundClosure closure
    ){
         // The scope comes from this composite's mask, or is DU without one. Only AND and XOR use
         // it.
         FootprintSet result = null;
         // get the scope, DU when there is no mask
         int s = (afp.getMask() == null)? IConstants.DU:
                 afp.getMask().getScope();
       
         // evaluate
         switch (afp.kind()) {
         case AND: {
             // AND is a scope-aware and-merge of the left and right results.
             result = ScopeMerge.ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$andMergeWithScope(fpSet, fpSet1, s);
             break;
         }
         case OR: {
            
             // As called from evaluatePair, relationship equals afp.kind(), so OR is passed on
             // unchanged.
             result = mergeSets(
                            afp,
                            fpSet,
                            fpSet1,
                            relationship);
                    
             break;
         }
         case XOR: {
             result = ScopeMerge.ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$xorMergeWithScope(fpSet, fpSet1, s);
             break;
         }
         default: {
             // Codes other than AND, OR and XOR throw here.
             throw new PrismException("Unknown relationship " + afp.kind());
         } 
         }
      
         return result;
     }
    

    
    /**
     * Evaluates both subfingerprints on the given DU and places the merged
     * result in the shared fingerprint set.
     * 
     * @param fingerprint -
     *            the composite fingerprint
     * @param du -
     *            DU to evaluate
     * @param fs -
     *            main fpSet in which we collect all the results
     */
    private static final void evaluatePair(
            CompositeFingerprint fingerprint,
            DU du,
            FootprintSet fs) {
       
        // Separate fresh sets keep each side's results apart until the merge.
        FootprintSet fs1 = new FootprintSet();
        FootprintSet fs2 = new FootprintSet();

        // The children are reordered before being read, so a regular expression child ends up on
        // the right.
        fingerprint.adjustPrecedence(fingerprint.mFingerprints);
        
        // grab subfingerprints
        PrismFingerprint left = fingerprint.mFingerprints[0];
        PrismFingerprint right = fingerprint.mFingerprints[1];

        // evaluate individually
        left.evaluate(du, fs1);
        // Left is evaluated before right, and each side sees the whole DU.
        right.evaluate(du, fs2);        
        
        // merge the results - note that we directly put the results 
        // in the shared fingerprint set
        int relationship = fingerprint.kind();
        FootprintSet fs11 = fs1;
        FootprintSet fs21 = fs2;
       
        // The merged output is added to the caller's set, so results from several DUs accumulate
        // in it.
        fs.collect(merge(
                    fingerprint,
                    fs11,
                    fs21,
                    relationship,
                    ScopeMerge.aspectOf(), 
                    fingerprint,
                    fs11,
                    fs21,
                    null)); 

    }


    /**
     * Evaluates the DU and, for a JDU, each of its inner DUs.
     */
    private static final void evaluateDU(
            CompositeFingerprint fingerprint,
            DU du,
            FootprintSet fpSet,
            InnerDUs innerDUs,
            DU o,
            FootprintSet fpSet1,
            AroundClosure closure) {
            // For a JDU, the outer DU is evaluated first and then each inner DU, all into the same
            // set.
            if (o instanceof JDU) {
    
            // getInner must not return null.
            JDU[] inners = ((JDU) o).getInner();
            
          
            evaluatePair(
                            fingerprint,
                            o,
                            fpSet1);  
            
            for (int i = 0; i < inners.length; i++) {
                JDU element = inners[i];
                
                evaluatePair(
                                    fingerprint,
                                    element,
                                    fpSet1);              
            }
          
        } else {
            // A plain DU is evaluated once.
            evaluatePair(
                            fingerprint,
                            o,
                            fpSet1);
        }
        
    }    
    
    

    /**
     * This is a helper method that merges two FootprintSets with the given
     * relationship.
     * 
     * @param fs1 - The first set
     * @param fs2 - The second set
     * @return The merged fpSet
     */
    
    private static final FootprintSet mergeSetsElement(
            CompositeFingerprint fingerprint,
            FootprintSet fs1,
            FootprintSet fs2,
            int composition) {
           // Plain merge, used by mergeElement for OR.
           return Util.merge(fs1, fs2, composition);
           
       }

    private static final FootprintSet mergeElement(
        CompositeFingerprint fingerprint,
        FootprintSet l,
        FootprintSet r,
        int relationship,
        ScopeMerge scm,
        CompositeFingerprint afp,
        FootprintSet fpSet,
        FootprintSet fpSet1,
        AroundClosure closure) {
        // get the scope, DU when there is no mask
        FootprintSet result = null;
        // Same rules as merge: scope is DU without a mask, and only AND, OR and XOR are accepted.
        int s = (afp.getMask() == null)? IConstants.DU:
                afp.getMask().getScope();
 
        switch (afp.kind()) {
        case AND: {
            result = ScopeMerge.ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$andMergeWithScope(fpSet, fpSet1, s);
            break;
        }
        case OR: {
            
            result = mergeSetsElement(
                           afp,
                           fpSet,
                           fpSet1,
                           relationship);                    
            break;
        }
        case XOR: {
            result = ScopeMerge.ajc$interMethodDispatch1$prism_framework_ScopeMerge$prism_framework_Util$xorMergeWithScope(fpSet, fpSet1, s);
            break;
        }
        default: {
            throw new PrismException("Unknown relationship " + afp.kind());
        } 
        }
     
        return result;
    }
    
    
    /**
     * Evaluates both subfingerprints on the given element, sets the type of
     * the shared set and places the merged result in it.
     * 
     * @param fingerprint -
     *            the composite fingerprint
     * @param element -
     *            element to evaluate
     * @param fpSet -
     *            main fpSet in which we collect all the results
     */
    private static final void evaluateElementPair(
            CompositeFingerprint fingerprint,
            SourceElement element,
            FootprintSet fpSet) {
        
        FootprintSet fpSet1=null, fpSet2=null;
        // The children are reordered before being read, so a regular expression child is evaluated
        // second.
        fingerprint.adjustPrecedence(fingerprint.mFingerprints);
        // grab subfingerprints
        PrismFingerprint left = fingerprint.mFingerprints[0];
        PrismFingerprint right = fingerprint.mFingerprints[1];

        // evaluate individually
        fpSet1 = new FootprintSet();
        fpSet2 = new FootprintSet();
        // Left is evaluated before right, into separate sets.
        left.evaluate(element, fpSet1);
        right.evaluate(element, fpSet2);
        
        
        // Differing result types mark the shared set as MIX, and equal types are copied.
        // Either way, any type already on fpSet is overwritten.
        if (fpSet1.getType() != fpSet2.getType())
            fpSet.setType(FootprintSet.MIX);
        else
            fpSet.setType(fpSet1.getType());

        // merge the results - note that we directly put the results
        // in the shared fingerprint set
        int relationship = fingerprint.kind();
    
        fpSet.collect (mergeElement(
                        fingerprint,
                        fpSet1,
                        fpSet2,
                        relationship,
                        ScopeMerge.aspectOf(),
                        fingerprint,
                        fpSet1,
                        fpSet2,
                        null));  
     
    }
   
                      
    /**
     * Evaluates the DU and, for a JDU, each of its inner DUs.
     */
    private static final void evaluateElement(
            CompositeFingerprint fingerprint,
            SourceElement e,
            FootprintSet fpSet,
            InnerDUs innerDUs,
            DU o,
            FootprintSet fpSet1,
            AroundClosure closure){
        
            // For a JDU, the outer DU is evaluated first and then each inner DU, all into the same
            // set.
            if (o instanceof JDU) {
                JDU inners[] = ((JDU) o).getInner();        
                evaluateElementPair(
                                    fingerprint,
                                    o,
                                    fpSet1);              
                for (int i = 0; i < inners.length; i++) {
                    JDU in = inners[i];
                      evaluateElementPair(
                                            fingerprint,
                                            in,
                                            fpSet1); 
                        
                  
        }
            } else {
                evaluateElementPair(
                                    fingerprint,
                                    o,
                                    fpSet1);                                          
        }
        
    }     
    
    
    
    /* (non-Javadoc)
     * @see prism.framework.PrismFingerprint#getScope()
     */
    public int getScope() {
        // The scope is computed outside this class.
        return Scope.ajc$interMethod$prism_framework_Scope$prism_framework_CompositeFingerprint$getScope(this);
    }
}
