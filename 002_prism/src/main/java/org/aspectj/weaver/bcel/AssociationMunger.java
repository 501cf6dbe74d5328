package org.aspectj.weaver.bcel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import org.aspectj.weaver.Member;
import org.aspectj.weaver.ResolvedMember;
import org.aspectj.weaver.ResolvedTypeX;
import org.aspectj.weaver.TypeX;
import org.aspectj.weaver.patterns.PerObjects;

/**
 * Type munger for per-objects aspects. Depending on its name it generates
 * the associate() or delete() method of the aspect, which maintain the
 * nested aspect structures described by the binding patterns, or an
 * (empty) init method.
 */

public class AssociationMunger extends BcelTypeMunger {

    
    /**
     * Builds public final void associate(...) with one parameter per associated type. It stores
     * the arguments in the associated fields, sets enabled, then for each binding pattern walks
     * the levels, creating missing containers and linking this aspect in at the last level.
     */
    private class AssociateMethod implements Impl {
   		
        /**
         * The current and parent level locals, carried across iterations of the level loop.
         */
        private BcelVar assocVar, prevAssocVar;
        private InstructionList il;
        private Type[] assocParams;
        private PerObjects.BindingPattern pattern;
        private LazyMethodGen associateMethod;
        
        AssociateMethod(){ 
        }
    	        
        public ResolvedMember getSignature() {
            return sender.getAssociateMethodSignature(aspectType);
        }
        
        public boolean munge(BcelClassWeaver weaver) {
        	
            LazyClassGen gen = weaver.getLazyClassGen();
            
        	// create the associate method, and throw it into the LazyClassGen
            assocParams = new Type[parameterTypes.length];
            for (int i=0; i<parameterTypes.length; i++) {
            	// Every associated parameter is typed as an object reference named after its type.
            	assocParams[i] = new ObjectType(parameterTypes[i].getName());
            }
            // public final void associate(arg1, arg2)
    		associateMethod = new LazyMethodGen(
    				Modifier.PUBLIC | Modifier.FINAL,
    				Type.VOID, 
    				AssociationMunger.ASSOCIATE,
    				assocParams,
    				new String[0],
    				gen);
    		// The method is registered first; its body is filled in afterwards through getBody.
    		weaver.addLazyMethodGen(associateMethod);
    		        		
            il = associateMethod.getBody();
            
            // store the objects
            for (int i=0; i<parameterTypes.length; i++) {
            	il.append(InstructionFactory.createThis());
            	// Slot 0 holds this in an instance method and every parameter is a one-slot object
            	// reference, so parameter i sits in slot i+1. For example, the second parameter
            	// (i=1) is loaded from slot 2.
            	il.append(InstructionFactory.createLoad(assocParams[i], i+1));                	
            	il.append(gen.getFactory().createFieldAccess(
            			aspectType.getName(),
            			sender.getAssociatedMember(i).getName(),
            			assocParams[i],
            			Constants.PUTFIELD));
            }
            
            // mark the aspect as enabled
            il.append(InstructionFactory.createThis());
            // true for the boolean enabled field.
            il.append(InstructionConstants.ICONST_1);
            il.append(gen.getFactory().createPutField(
        			aspectType.getName(),
        			sender.getEnabledField().getName(),
        			Type.BOOLEAN));
            
            
            // Each binding pattern appends its own sequence to the same method in list order.
            // pattern, assocVar and prevAssocVar are fields shared with
            // mungeAssociateBindingPattern, so one pattern is woven at a time.
            for (int i=0; i<bindingPatterns.size(); i++) {
            	pattern = (PerObjects.BindingPattern)bindingPatterns.get(i);
            	
            	mungeAssociateBindingPattern(weaver);
            }
            
            // return... finally!
            il.append(InstructionConstants.RETURN);

            // Always reports success.
            return true ;	
        }        	    
        
        private void mungeAssociateBindingPattern(BcelClassWeaver weaver) {
            LazyClassGen gen = weaver.getLazyClassGen();
            InstructionList sil;
            InstructionFactory factory = gen.getFactory();
            
        	// at each level (except the last) create the following:
        	// 	if (assocVar == null) {
        	//		assocVAr = new AssocType();
        	//		prevVar.put(assocObject, assocVar);
        	//	}
        	for (int i = 0; i < pattern.size(); i++) {
            
        		// the last level is handled separately
	            if (i == pattern.size()-1) {
	            	
	            	// cover the end case... store the aspect1 to our own aspect
	            	if (i == 0) {
	            		int argIndex = pattern.getMappingIndexAt(i);
	            		il.append(InstructionFactory.createLoad(assocParams[argIndex], argIndex+1));
	            		il.append(InstructionFactory.createThis());
	            		pattern.appendSetAspectsIntructions(il, factory, gen.getWorld());
	            	} else {
	            		// Only a HashMap or ArrayList parent is handled. A parent of any other
	            		// type gets no linking code at this level.
	            		if (pattern.getTypeAt(i-1).getName().equals("java.util.HashMap")) {
		            		assocVar.appendLoad(il, factory);
		            		// object
		            		int argIndex = pattern.getMappingIndexAt(i);
		            		il.append(InstructionFactory.createLoad(assocParams[argIndex], argIndex+1));
		            		// aspect1
		            		il.append(InstructionFactory.createThis());
		            	
		            		il.append(factory.createInvoke(
		        					pattern.getTypeAt(i-1).getName(), "put",
		        					Type.OBJECT, new Type[] {Type.OBJECT, Type.OBJECT}, 
		        					Constants.INVOKEVIRTUAL));
		            		// HashMap.put returns the previous value; it is popped to keep the
		            		// operand stack balanced.
		            		il.append(InstructionConstants.POP);
	            		} else if (pattern.getTypeAt(i-1).getName().equals("java.util.ArrayList")) {
	            			assocVar.appendLoad(il, factory);
		            		// aspect1
	            			il.append(InstructionFactory.createThis());
			            		
			            	
		            		il.append(factory.createInvoke(
		        					pattern.getTypeAt(i-1).getName(), "add",
		        					Type.BOOLEAN, new Type[] { Type.OBJECT }, 
		        					Constants.INVOKEVIRTUAL));
		            		// ArrayList.add returns a boolean, which is popped to keep the operand
		            		// stack balanced.
		            		il.append(InstructionConstants.POP);
	            		}
	            	}
	            	// The last level ends the walk for this pattern, so no container or local is
	            	// created for it.
	            	break;
	            }
	            
	            // save the previous iteration - TODO this can be optimised
	            // at the start only store the local if it's not the first one
	            // for subsequent lines - don't store again
	            // instead load the stored local and check for nullity
	            
	            // generate the instruction list for the if body            
	    		InstructionList assocIl = new InstructionList();
	    		
	    		// NOP so that we have handles for conditions, etc
	    		assocIl.append(InstructionConstants.NOP);
	    		// Layout trick: the first list of steps is inserted before ifLock and the clone
	    		// steps are inserted before get. The result is: fetch, then IFNONNULL to ifLock;
	    		// otherwise create, link and GOTO get; then ifLock, clone if locked, get. An
	    		// existing container reaches the clone step, while a newly created one skips it.
	    		InstructionHandle ifLock = assocIl.getEnd(), get;
				
	    		assocIl.append(InstructionConstants.NOP);
	    		get = assocIl.getEnd();
				
				// create the appropriate instructions for the body of the if
				// specifically, we're looking for a POSSIBLY CLONE and GET call
				sil = new InstructionList();
				
	    		// push the correct object, having created it if necessary
				sil.getStart();
				String aspectsFieldTypeName = pattern.getTypeAt(i).getName();
				ObjectType aspectsFieldType = new ObjectType(aspectsFieldTypeName);
				
				// aspect0 will be stored differently to other aspects
				// remember, it's just database
				if (i == 0) {
					// the keys in this case will be inserted directly from our parameters
					int argIndex = pattern.getMappingIndexAt(i);
					sil.append(InstructionFactory.createLoad(assocParams[argIndex], argIndex+1));
					
					// get the aspect-set from our local aspects
					pattern.appendGetAspectsInstructions(sil, factory, gen.getWorld());
					
					// Each level of each pattern gets a fresh local whose size comes from the
					// level's type.
					assocVar = new BcelVar(pattern.getTypeAt(i).resolve(gen.getWorld()),
							associateMethod.allocateLocal(pattern.getTypeAt(i).getSize()));
					assocVar.appendStore(sil, factory);
				} else {
					// load from MAP at i-1 and cast 
					prevAssocVar = assocVar;
					assocVar = new BcelVar(pattern.getTypeAt(i).resolve(gen.getWorld()),
							associateMethod.allocateLocal(pattern.getTypeAt(i).getSize()));
					
					// if statement - hashmap only
					if (pattern.getTypeAt(i-1).getName().equals("java.util.HashMap")) {
						// load stuff for MAP get call
						prevAssocVar.appendLoad(sil, factory);
						// object
						int argIndex = pattern.getMappingIndexAt(i);
						sil.append(InstructionFactory.createLoad(assocParams[argIndex], argIndex+1));
					
						sil.append(factory.createInvoke(
							pattern.getTypeAt(i-1).getName(), "get",
							Type.OBJECT, new Type[] {Type.OBJECT}, 
							Constants.INVOKEVIRTUAL));
					
						// HashMap.get returns Object, so the result is cast to this level's
						// container type before it is stored.
						sil.append(factory.createCast(Type.OBJECT, aspectsFieldType));
						assocVar.appendStore(sil, factory);
					}
				}
				if (i == 0) {
					// if assocVar == null then create a new instance of the necessary 
					assocVar.appendLoad(sil, factory);
					// A non-null container jumps to ifLock, skipping creation and going straight
					// to the possible copy.
					sil.append(InstructionFactory.createBranchInstruction(Constants.IFNONNULL, ifLock));
					// { just create a new thing and insert into the map at i-1
	    			sil.append(factory.createNew(aspectsFieldType));
	    			sil.append(InstructionConstants.DUP);
	    			
	    			// super(...)
	    			sil.append(factory.createInvoke(
		    				aspectsFieldTypeName, "<init>",
		    				Type.VOID, new Type[0], Constants.INVOKESPECIAL));
	    			// - finish storing
	    			assocVar.appendStore(sil, factory);
				} else {
					assocVar.appendLoad(sil, factory);
					// Same create-if-missing step for deeper levels; a new container is linked
					// into the parent below.
					sil.append(InstructionFactory.createBranchInstruction(Constants.IFNONNULL, ifLock));
	    			sil.append(factory.createNew(aspectsFieldType));
	    			sil.append(InstructionConstants.DUP);
					sil.append(factory.createInvoke(
		    					aspectsFieldTypeName, "<init>",
		    					Type.VOID, new Type[0], Constants.INVOKESPECIAL));
					assocVar.appendStore(sil, factory);
				}
    			
    			if (i == 0) {
        		int argIndex = pattern.getMappingIndexAt(i);
        		sil.append(InstructionFactory.createLoad(assocParams[argIndex], argIndex+1));
    			
    			assocVar.appendLoad(sil, factory);
    			pattern.appendSetAspectsIntructions(sil, factory, gen.getWorld());
    			} else {
					prevAssocVar.appendLoad(sil, factory);
					
					if (pattern.getTypeAt(i-1).getName().equals("java.util.HashMap")) {
	    				// aspect0
	    				int argIndex = pattern.getMappingIndexAt(i);
	    				sil.append(InstructionFactory.createLoad(assocParams[argIndex], argIndex+1));
	    				// aspect1
	    				assocVar.appendLoad(sil, factory);
	    		
						sil.append(factory.createInvoke(
							pattern.getTypeAt(i-1).getName(), "put",
							Type.OBJECT, new Type[] { Type.OBJECT, Type.OBJECT }, 
							Constants.INVOKEVIRTUAL));
						sil.append(InstructionConstants.POP);
					} else if (pattern.getTypeAt(i-1).getName().equals("java.util.ArrayList")) {
						// aspect1
	    				assocVar.appendLoad(sil, factory);
			    	
						sil.append(factory.createInvoke(
							pattern.getTypeAt(i-1).getName(), "add",
							Type.BOOLEAN, new Type[] { Type.OBJECT }, 
							Constants.INVOKEVIRTUAL));
						sil.append(InstructionConstants.POP);
					}
	    	}
				
				// goto ...
				sil.append(InstructionFactory.createBranchInstruction(Constants.GOTO, get));
				
				// then concatenate the items together
				assocIl.insert(ifLock, sil);

				// clone, insert into the MAP, then goto ...
				sil = new InstructionList();
				// A copy of the container is made only while the static lock count is above zero;
				// IF_ICMPLE jumps to get for a count of 0 or less. The copy replaces the stored
				// instance, so the instance read before it is left unchanged.
				sil.append(gen.getFactory().createFieldAccess(
						aspectType.getName(),
						sender.getLockCountField().getName(),
						Type.INT,
						Constants.GETSTATIC));
				sil.append(InstructionConstants.ICONST_0);
				sil.append(InstructionFactory.createBranchInstruction(Constants.IF_ICMPLE, get));
	    		
				// push the correct object, having created it if necessary
				// so assocVar holds helper
				assocVar.appendLoad(sil, factory);
				
				// clone and unwrap it
	    		sil.append(gen.getFactory().createInvoke(
	    				aspectsFieldTypeName, "clone",
	    				Type.OBJECT, new Type[0], Constants.INVOKEVIRTUAL));
	    		sil.append(gen.getFactory().createCast(Type.OBJECT, 
	    				aspectsFieldType));

	    		// The copy overwrites assocVar, so deeper levels and the final put/add of this
	    		// pattern all work on the copy. The copy is then written back into the parent
	    		// container or the aspect set below.
	    		assocVar.appendStore(sil, factory);
	    		
    			// store the variable holding the cloned object back where 
    			// we got it.
    			if (i == 0) {
        			int argIndex = pattern.getMappingIndexAt(i);
        			// aspect0
        			sil.append(InstructionFactory.createLoad(assocParams[argIndex], argIndex+1));
        			// helper
        			assocVar.appendLoad(sil, factory);
        			pattern.appendSetAspectsIntructions(sil, factory, gen.getWorld());
    			} else {
        			int argIndex = pattern.getMappingIndexAt(i);
        			// aspect0
        			prevAssocVar.appendLoad(sil, factory);
        			if (pattern.getTypeAt(i-1).getName().equals("java.util.HashMap")) {
	        			sil.append(InstructionFactory.createLoad(assocParams[argIndex], argIndex+1));
	        			// helper
	        			assocVar.appendLoad(sil, factory);
						sil.append(factory.createInvoke(
							pattern.getTypeAt(i-1).getName(), "put",
							Type.OBJECT, new Type[] { Type.OBJECT, Type.OBJECT }, 
							Constants.INVOKEVIRTUAL));
						sil.append(InstructionConstants.POP);
        			} else if (pattern.getTypeAt(i-1).getName().equals("java.util.ArrayList")) {
	        			// objectholder
	        			assocVar.appendLoad(sil, factory);
						sil.append(factory.createInvoke(
							pattern.getTypeAt(i-1).getName(), "add",
							Type.BOOLEAN, new Type[] { Type.OBJECT }, 
							Constants.INVOKEVIRTUAL));
						sil.append(InstructionConstants.POP);
        			}
    			}
 
    			// concatenate the instruction list
    			assocIl.insert(get, sil);
    			
    			// add the whole lot to the method!
            	il.append(assocIl);
        		
        	}   
        }   
    }
	
    /**
     * Builds public final void delete(). It clears enabled, removes this aspect from each binding
     * pattern's structure, then nulls every associated field.
     */
    private class DeleteMethod implements Impl {
    	
        private PerObjects.BindingPattern pattern;
        LazyMethodGen deleteMethod;
        InstructionList il;
        BcelVar assocVar, prevAssocVar;
    	        
        DeleteMethod() {
        }
        
        public ResolvedMember getSignature() {
            return sender.getDeleteMethodSignature(aspectType);
        }
        
        public boolean munge(BcelClassWeaver weaver) {
            LazyClassGen gen = weaver.getLazyClassGen();
            
            // create the delete method, and throw it into the LazyClassGen
            Type[] assocParams = new Type[parameterTypes.length];
            for (int i=0; i<parameterTypes.length; i++) {
            	assocParams[i] = new ObjectType(parameterTypes[i].getName());
            }
    		deleteMethod = new LazyMethodGen(
    				Modifier.PUBLIC | Modifier.FINAL,
    				Type.VOID, 
    				AssociationMunger.DELETE,
    				new Type[0],
    				new String[0],
    				gen);
    		weaver.addLazyMethodGen(deleteMethod);

            // set up the il
            il = deleteMethod.getBody();

            // mark the aspect as disabled
            il.append(InstructionFactory.createThis());
            // false for the enabled field, set before the pattern entries are removed.
            il.append(InstructionConstants.ICONST_0);
            il.append(gen.getFactory().createPutField(
        			aspectType.getName(),
        			sender.getEnabledField().getName(),
        			Type.BOOLEAN));

            // The patterns must run before the associated fields are cleared below. Their code
            // reads those fields as map keys, and clearing them first would look up null.
            for (int i=0; i<bindingPatterns.size(); i++){
            	pattern = (PerObjects.BindingPattern)bindingPatterns.get(i);
            	mungeDeleteBindingPattern(weaver);
            }
            
            // clear the associated fields
            for (int i=0; i<parameterTypes.length; i++) {

	            // Slot 0 is this, so this is the same load as createThis.
	            il.append(InstructionFactory.createLoad(
	            			new ObjectType(aspectType.getName()), 0));
            	il.append(InstructionFactory.createNull(
            			assocParams[i]));
            	il.append(gen.getFactory().createFieldAccess(
            			aspectType.getName(),
            			sender.getAssociatedMember(i).getName(),
            			assocParams[i],
            			Constants.PUTFIELD));
            }
            
            // return... finally!
            il.append(InstructionConstants.RETURN);

            // Always reports success.
            return true ;	
        }
        
        private void mungeDeleteBindingPattern(BcelClassWeaver weaver) {
            LazyClassGen gen = weaver.getLazyClassGen();
            InstructionList sil;
            InstructionFactory factory = gen.getFactory();
            
            // at each level (except the last) fetch the collection, clone it
            // while locked and store it back; at the last level remove our entry
        	for (int i = 0; i < pattern.size(); i++) {
            
        		// the last level is handled separately
	            if (i == pattern.size()-1) {
	            	
	            	// cover the end case... remove our own aspect
	            	if (i == 0) {
	            		// store null in the variable field
	            		int argIndex = pattern.getMappingIndexAt(i);
	            		il.append(InstructionFactory.createThis());
	            		// The key is read from the associated field that associate filled in, not
	            		// from a parameter; delete takes no arguments.
	            		il.append(factory.createGetField(aspectType.getName(), sender.getAssociatedMember(argIndex).getName(), new ObjectType(pattern.getPerObjectsTypeXAt(argIndex).getName())));
	            		
	            		// A null is stored in place of this object's aspect entry at a
	            		// single-level pattern.
	            		il.append(InstructionFactory.createNull(new ObjectType(parameterTypes[argIndex].getName())));
	            		pattern.appendSetAspectsIntructions(il, factory, gen.getWorld());	                		

	            	} else {
	            			
	            		if (pattern.getTypeAt(i-1).getName().equals("java.util.HashMap")) {
		            		assocVar.appendLoad(il, factory);
		            		// objectholder
		            		int argIndex = pattern.getMappingIndexAt(i);
		            		// object
		            		il.append(InstructionFactory.createThis());
		            		il.append(factory.createGetField(aspectType.getName(), sender.getAssociatedMember(argIndex).getName(), new ObjectType(pattern.getPerObjectsTypeXAt(argIndex).getName())));
		            		
		            		// HashMap.remove returns the removed value, which is discarded by the
		            		// POP below.
		            		il.append(factory.createInvoke(
		        					pattern.getTypeAt(i-1).getName(), "remove",
		        					Type.OBJECT, new Type[] { Type.OBJECT }, 
		        					Constants.INVOKEVIRTUAL));
		            		il.append(InstructionConstants.POP);
	            		} else if (pattern.getTypeAt(i-1).getName().equals("java.util.ArrayList")) {
		            		// collection
		            		assocVar.appendLoad(il, factory);
		            		// objectHolder
		            		il.append(InstructionFactory.createThis());
			            		
			            	
		            		// The single Object argument selects remove(Object) rather than
		            		// remove(int). Its boolean result is popped.
		            		il.append(factory.createInvoke(
		        					pattern.getTypeAt(i-1).getName(), "remove",
		        					Type.BOOLEAN, new Type[] { Type.OBJECT }, 
		        					Constants.INVOKEVIRTUAL));
		            		il.append(InstructionConstants.POP);
	            			
	            		
	            		}
	            	}
	            	break;
	            }
	            
	            // save the previous iteration - TODO this can be optimised
	            // at the start only store the local if it's not the first one
	            // for subsequent lines - don't store again
	            // instead load the stored local and check for nullity
	            
	            // generate the instruction list for the if body
	    		InstructionList assocIl = new InstructionList();
	    		// Only the get handle is needed here: delete never creates a missing container, it
	    		// only copies and stores back.
	    		InstructionHandle get;
	    		
	    		assocIl.append(InstructionConstants.NOP);
	    		get = assocIl.getEnd();
				
				// create the appropriate instructions for the body of the if
				// specifically, we're looking for a POSSIBLY CLONE and GET call
				sil = new InstructionList();
				
	    		// push the correct object
				sil.getStart();
				String aspectsFieldTypeName = pattern.getTypeAt(i).getName();
				ObjectType aspectsFieldType = new ObjectType(aspectsFieldTypeName);
					
				// aspect0 will be stored differently to other aspects
				// remember, it's just database
				if (i == 0) {
					// the keys in this case are taken from our associated fields
					int argIndex = pattern.getMappingIndexAt(i);
					// aspect0 or MAP
					sil.append(InstructionFactory.createThis());
					sil.append(factory.createGetField(aspectType.getName(), sender.getAssociatedMember(argIndex).getName(), new ObjectType(pattern.getPerObjectsTypeXAt(argIndex).getName())));
							
					// get the aspect-set from our local aspects
					pattern.appendGetAspectsInstructions(sil, factory, gen.getWorld());
					
					assocVar = new BcelVar(pattern.getTypeAt(i).resolve(gen.getWorld()),
							deleteMethod.allocateLocal(pattern.getTypeAt(i).getSize()));
					assocVar.appendStore(sil, factory);
				} else {
					// load from MAP at i-1 and cast 
					prevAssocVar = assocVar;
					assocVar = new BcelVar(pattern.getTypeAt(i).resolve(gen.getWorld()),
							deleteMethod.allocateLocal(pattern.getTypeAt(i).getSize()));
					
					// if statement - hashmap only
					if (pattern.getTypeAt(i-1).getName().equals("java.util.HashMap")) {
						// load stuff for MAP get call
						prevAssocVar.appendLoad(sil, factory);
						// object
						int argIndex = pattern.getMappingIndexAt(i);
						
						sil.append(InstructionFactory.createThis());
						sil.append(factory.createGetField(aspectType.getName(), sender.getAssociatedMember(argIndex).getName(), new ObjectType(pattern.getPerObjectsTypeXAt(argIndex).getName())));
					
						sil.append(factory.createInvoke(
							pattern.getTypeAt(i-1).getName(), "get",
							Type.OBJECT, new Type[] {Type.OBJECT}, 
							Constants.INVOKEVIRTUAL));
					
						sil.append(factory.createCast(Type.OBJECT, aspectsFieldType));
						assocVar.appendStore(sil, factory);
					}
				}
				
				// only clone while the lock count is positive
				sil.append(gen.getFactory().createFieldAccess(
						aspectType.getName(),
						sender.getLockCountField().getName(),
						Type.INT,
						Constants.GETSTATIC));
				sil.append(InstructionConstants.ICONST_0);
				// Same rule as in associate: the copy is made only while the lock count is above
				// zero.
				sil.append(InstructionFactory.createBranchInstruction(Constants.IF_ICMPLE, get));
	    		
				// so assocVar holds helper
				assocVar.appendLoad(sil, factory);
				
				// clone and unwrap it
	    		sil.append(gen.getFactory().createInvoke(
	    				aspectsFieldTypeName, "clone",
	    				Type.OBJECT, new Type[0], Constants.INVOKEVIRTUAL));
	    		sil.append(gen.getFactory().createCast(Type.OBJECT, 
	    				aspectsFieldType));
	    		
	    		assocVar.appendStore(sil, factory);
    			
    			// store the variable holding the cloned object back where 
    			// we got it.
    			if (i == 0) {
	        		int argIndex = pattern.getMappingIndexAt(i);
        			// aspect1
	        		sil.append(InstructionFactory.createThis());
					sil.append(factory.createGetField(aspectType.getName(), sender.getAssociatedMember(argIndex).getName(), new ObjectType(pattern.getPerObjectsTypeXAt(argIndex).getName())));
	        		assocVar.appendLoad(sil, factory);
	        		pattern.appendSetAspectsIntructions(sil, factory, gen.getWorld());
    			} else {
	        		int argIndex = pattern.getMappingIndexAt(i);
        			// aspect1
	        		prevAssocVar.appendLoad(sil, factory);
	        		
	        		if (pattern.getTypeAt(i-1).getName().equals("java.util.HashMap")) {
						sil.append(InstructionFactory.createThis());
						sil.append(factory.createGetField(aspectType.getName(), sender.getAssociatedMember(argIndex).getName(), new ObjectType(pattern.getPerObjectsTypeXAt(argIndex).getName())));
						
	        			// helper
	        			assocVar.appendLoad(sil, factory);

						sil.append(factory.createInvoke(
							pattern.getTypeAt(i-1).getName(), "put",
							Type.OBJECT, new Type[] { Type.OBJECT, Type.OBJECT }, 
							Constants.INVOKEVIRTUAL));
						sil.append(InstructionConstants.POP);
	        		} else if (pattern.getTypeAt(i-1).getName().equals("java.util.ArrayList")) {
	        			// objectHolder
	        			assocVar.appendLoad(sil, factory);
			            		
						sil.append(factory.createInvoke(
							pattern.getTypeAt(i-1).getName(), "add",
							Type.BOOLEAN, new Type[] { Type.OBJECT }, 
							Constants.INVOKEVIRTUAL));
						sil.append(InstructionConstants.POP);
	        		}
    			}
 
    			// concatenate the instruction list
    			assocIl.insert(get, sil);
    			
    			// add the whole lot to the method!
            	il.append(assocIl);
        		
	        }
        }
    }

    /**
     * Builds the init method named by the given member, with an empty body.
     */
    private class FieldInitMethod implements Impl {
    	
    	private ResolvedMember member;
        private ResolvedMember field;
    
        public FieldInitMethod(ResolvedMember memb, ResolvedMember field) {
        	member = memb;
        	this.field = field;
        }
        
        public ResolvedMember getSignature() {
        	return member;
        }
        
        /**
         * Only int and void are mapped among primitives; any other primitive throws a
         * RuntimeException.
         */
        private Type convertType(TypeX typeX) {
        	if (typeX.isPrimitive()) {
        		if (typeX.equals(ResolvedTypeX.INT)) {
        			return Type.INT;
        		} else if (typeX.equals(ResolvedTypeX.VOID)) {
        			return Type.VOID;
        		} else {
	        		throw new RuntimeException("not support: " + field.getType());

        		}
        	} else {
        		return new ObjectType(typeX.getName());
        	}
        }
        
        public boolean munge(BcelClassWeaver weaver) {
            LazyClassGen gen = weaver.getLazyClassGen();
            
           	TypeX[] args = member.getParameterTypes();
           	Type[] tArgs = new Type[args.length];
           	for (int i=0; i<args.length; i++) {
           		// All parameters are typed as object references named after their types.
           		tArgs[i] = new ObjectType(args[i].getName());
           	}
           	
   			LazyMethodGen initMethod = new LazyMethodGen(
    				member.getModifiers(),
    				convertType(member.getReturnType()), 
    				member.getName(),
    				tArgs,
    				new String[0],
    				gen);
    		weaver.addLazyMethodGen(initMethod);
    		
    		InstructionList il = initMethod.getBody();    		         
            
            // The body is a bare return.
            il.append(InstructionConstants.RETURN);

            return true ;	
        }
    }
    
	private interface Impl {
        ResolvedMember getSignature();
        boolean munge(BcelClassWeaver weaver);
    }
    
    // our implementation stategy.
    private Impl impl;
    private TypeX[] parameterTypes;
    
    private String name; // associate, delete, init
    private ResolvedMember signature;
    
    private List bindingPatterns = new ArrayList();
  
    private PerObjects sender;
    
    // constants for strings
    public static final String ASSOCIATE = "associate";
    public static final String DELETE = "delete";
    public static final String INIT = "init";
       
	// INIT
    public AssociationMunger(PerObjects sender, TypeX[] parameterTypes, ResolvedTypeX inAspect, ResolvedMember init, ResolvedMember field) {
        // The name INIT matches neither branch of the delegated constructor, so impl is still null
        // there and the munger is not registered. It is therefore registered here, after impl is
        // set.
        this(sender, parameterTypes, inAspect, INIT);
        this.impl = new FieldInitMethod(init, field); 
        inAspect.addInterTypeMunger(this);
    }
    
    public AssociationMunger(PerObjects sender, TypeX[] parameterTypes, ResolvedTypeX inAspect, String method) {
        super(null, inAspect);
        this.parameterTypes = parameterTypes;
        this.name = method;
        this.sender = sender;
        
        if (method.equals(ASSOCIATE)) {
        	impl = new AssociateMethod();
        } else if (method.equals(DELETE)) {
        	impl = new DeleteMethod();
        }
        
        // Any name other than associate or delete leaves impl null and the munger unregistered.
        // munge and getSignature on such an instance fail with a NullPointerException.
        if (impl != null) {
	        inAspect.addInterTypeMunger(this);
        }
    }
    
    private void createSignature() {
    	signature = impl.getSignature();
	}

	public boolean munge(BcelClassWeaver weaver) {
		
		// delegate to the implementation chosen at construction
        return impl.munge(weaver);
    }
    
	// used to match for ITD implementation
	public boolean matches(ResolvedTypeX onType) {
        // Applies only to the aspect type itself.
        return onType.equals(aspectType);
    }
    
    public ResolvedMember getSignature() {
        // The signature is computed on first use and cached.
        if (signature == null) createSignature();
        return signature;
    }
    
    /**
     * The given member is ignored; the one signature of this munger is returned.
     */
    public ResolvedMember getMatchingSyntheticMember(Member member) {
        return getSignature();
    }
    
	public void addPattern(PerObjects.BindingPattern pattern) {
		// Patterns must be added before munge runs, since the associate and delete bodies are
		// built from the list at that point.
		this.bindingPatterns.add(pattern);
	}
}
