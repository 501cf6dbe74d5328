package prism.callex;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

import prism.Prism;
import prism.framework.IConstants;
import prism.framework.PrismFingerprint;
import prism.framework.Util;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.Block;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;
import prism.pattern.PrismPattern;

/**
 * Holds one instance, created while the class initialises. aspectOf fails if that creation failed.
 */
public class Confinement {

	private static Throwable initFailureCause;
	public static Confinement ajc$perSingletonInstance;

	static {
		try {
			postClinit();
		} catch (Throwable e) {
			// The failure is stored rather than thrown, so the class still loads. aspectOf later
			// throws NoAspectBoundException with this failure as the cause.
			initFailureCause = e;
		}
	}

	/**
	 * Process only data that is instance of SourceElement.
	 * 
	 * if we have a pf but nothing in the set we return false otherwise..
	 * we proceed like nothing has happened.
	 * 
	 * For a confinement Object we map the data element onto a DU of the index
	 * world and evaluate the confinement fingerprint against it. A positive
	 * result then is the result of evaluating our fingerprint against the
	 * original passed into us.
	 */
		 public boolean ajc$around$prism_callex_Confinement$1$4fab1fbc(PrismFingerprint pf, Object data,
				 PrismPattern patt, AroundClosure closure) {
			 try {
				 // if there's no scope then do it
				 if ((pf.confinement_ != null) && (data instanceof SourceElement)) {
					 DU du = null;
					
					 /*
					  *  This has to deal with the fact that the parser can only come up withst Variable at the members of
					  *  a DU whereas, for field's the index stores a sent message where on has to do the coversion, this copes
					  *  with that 'problem'.
					  *  
					  *  There is an expensive lookup involved.
					  */
					 if ( data instanceof SentMessage ){
						 // A field reference is resolved by its type (the return type). Any other
						 // message is resolved by its receiver name. Both go through the current
						 // world, which throws if none is loaded.
						 boolean isField = ( ( SentMessage )data ).isFieldRef_;
						 if ( isField ){
							 // Get the type of the field from the return type
							 du = Prism.getInstance().getCurrentWorld().lookUp(
									 ( (SentMessage)data).getReturnType() ); 
						 } else {
							 // Look up the receiver of the message
							 du = Prism.getInstance().getCurrentWorld().lookUp(
									 ( (SentMessage)data).getReceiverName() );
						 }
					 } else if( ( data instanceof Variable ) ||  
							 ( data instanceof Block ) ||
							 ( data instanceof Method )) {
						 // Variables, blocks and methods map to their enclosing DU-level scope.
						 du = (DU)Util.getScopeAtLevel((SourceElement)data, IConstants.DU);
					 } else if( data instanceof DU ) {
						 du = (DU)data;
					 }
					 
					 if(du != null) {
						 if( du instanceof ForeignDU) {
							 return false;
						 } else {
							 FootprintSet set = new FootprintSet();
							 pf.confinement_.evaluate(du, set); // this will not gather things for foreign dus'
							 if(set.size() > 0) {
								 // we now have a component that 'has scope'
								 return ajc$around$prism_callex_Confinement$1$4fab1fbcproceed(pf, data, patt, closure);
							 } else {
								 // the element is out of the 'invited' file 
								 return false;
							 }
						 }
					 } else {
						 // Under confinement, data that maps to no DU never matches.
						 return false;
					 }
				 } else {
					 return ajc$around$prism_callex_Confinement$1$4fab1fbcproceed(pf, data, patt, closure);
				 }
			 } catch (Throwable t) {
				 // Anything thrown by the closure passes out unchanged, without being declared.
				 throw rethrow(t);
			 }
		 }

		 /** runs the matching that the advice wraps */
		 public static boolean ajc$around$prism_callex_Confinement$1$4fab1fbcproceed(PrismFingerprint pf,
				 Object data, PrismPattern ps, AroundClosure closure) throws Throwable {
			 // Arguments are passed in the order pf, data, pattern. The closure's result is
			 // unboxed to a boolean.
			 return Conversions.booleanValue(closure.run(new Object[]{pf, data, ps}));
		 }

		 public void ajc$after$prism_callex_Confinement$2$186e674e(PrismFootprint pf) {
			 // create a 'scope data element for this proposal
			 if (!(pf.getFootprint() instanceof DU)) {
				 pf.setAuxilary(Util.getScopeAtLevel(pf.getFootprint(), IConstants.COMPONENT));
			 }
		 }

		 public static Confinement aspectOf() {
			 if (ajc$perSingletonInstance == null) {
				 throw new NoAspectBoundException("prism_callex_Confinement", initFailureCause);
			 }
			 return ajc$perSingletonInstance;
		 }

		 public static boolean hasAspect() {
			 if (ajc$perSingletonInstance != null) {
				 return true;
			 }
			 return false;
		 }

		 private static void postClinit() {
			 ajc$perSingletonInstance = new Confinement();
		 }

		 /** rethrows any throwable without declaring it */
		 @SuppressWarnings("unchecked")
		 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			 // The cast to T is erased, so the original throwable is thrown as is. The return type
			 // only lets callers write "throw rethrow(t)".
			 throw (T) thrown;
		 }

}
