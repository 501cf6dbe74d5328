/*
 * Computes a named summary over the footprints of a wrapped task. execute passes straight to that
 * task, so the footprints come from it, and getResult then turns them into the chosen result. The
 * result is one of: a count; vectors of "name:detail" strings built through the current world; or
 * LocationSet lists that map types or methods to the names they depend on. getMask and getKind
 * also come from the wrapped task, so outside code treats this task the same as the one it wraps.
 */
package prism.framework;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.footprint.AbsLocation;
import prism.framework.footprint.FootprintSet;
import prism.framework.footprint.LocationSet;
import prism.framework.footprint.PrismFootprint;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;
import prism.framework.index.JDU;
import prism.framework.index.Method;
import prism.framework.index.OODU;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;

public class FuncTask extends CompositeTask
{
	private PrismTask task_;
	private String function_;		
	
	public FuncTask(String func, PrismTask t)
	{
		// There is no fingerprint here; matching is left to the wrapped task.
		super(null);
		task_ = t;
		function_ = func;		
	}
		
	public Object getResult()
	{
		FootprintSet set = getFootprints();
		
		// Three names share callMap. "callmap" gives each call's declaring scope, "callrootmap"
		// gives the root declaration, and "ecallmap" gives every possible definition. Any other
		// name reaches the exception below.
		if(function_.equals("count"))
			return count(set);
		else if(function_.equals("callmap"))
			return callMap(set, false, false);
		else if(function_.equals("callrootmap"))
			return callMap(set, true, false);
		else if(function_.equals("ecallmap"))
			return callMap(set, true, true);
		else if(function_.equals("declaredin"))
			return declaredin(set);
		else if(function_.equals("typemap"))
			return typemap(set);
			
		throw new PrismException(function_ + " is not recognized");
	}
	
	public FootprintSet execute(DU du)
	{
	  return task_.execute(du);
	}
	
	private Object count(FootprintSet set)
	{
		// A null set counts as 0, so count is the only function here that accepts one.
		return set == null ? new Integer(0) : new Integer(set.size());
	}	
	
	private Object declaredin(FootprintSet set)
	{		
		// An empty set comes back as itself rather than as a Vector, so callers must handle both
		// result types.
		if(set.size() == 0)
			return set;
		
		HashSet targets = new HashSet();
		Iterator it = set.getIterator();
		
		while(it.hasNext())
		{
			AbsLocation l = (AbsLocation)it.next();
			
			// Locations with no scope are skipped, so they add nothing to the result.
			if(l.getScope() == null)
				continue;
			
			Object fp = l.getFootprint();
			DU du = null;
			
			// A sent message is resolved through its declaration, so the DU reported is the one
			// declaring the called method.
			if(fp instanceof Method)
				du = Prism.getInstance().getCurrentWorld().declaredIn((Method)fp);
			
			if(fp instanceof SentMessage)
				du = Prism.getInstance().getCurrentWorld().declaredIn(((SentMessage)fp).getDeclaration());
			
			// The HashSet drops duplicate "footprint:declaring-DU" strings. The Vector below
			// therefore follows the set's iteration order, not the input order.
			if(du != null)
				targets.add(fp.toString() + ":" + du.fullName());
		}
		
		Vector v = new Vector();
		it = targets.iterator();
		
		while(it.hasNext())
			v.add(it.next());
		
		return v;		
	}
	
	/**
	 * For each type, builds a LocationSet of the names and types it references: enclosing types,
	 * parents, method return types, parameter types and field types. Only type-based sets (TYPE)
	 * are accepted.
	 */
	private Object typemap(FootprintSet set)
	{
		Vector result = new Vector();
		
		if(set.size() == 0)
			return set;
		
		if(set.getType() != FootprintSet.TYPE)
			throw new PrismException("function declaredin can only be used to process type-based queries");
		
		Iterator it = set.getIterator();
		
		while(it.hasNext())
		{
			OODU du = (OODU)((PrismFootprint)it.next()).getFootprint();
			HashSet varset = new HashSet();
			
			//enclosing types of an inner type
			if(du.fullName().indexOf("$") > 0)
			{				
				 // Each enclosing prefix is added as a plain string. For "a.B$C$D" the parts are
				 // "a.B", "C" and "D", so the loop adds "a.B" and then "a.B$C".
				 String[] parts = du.fullName().split("\\$");
				 String name = "";
				 
				 for(int i=0;i<parts.length-1;i++)
				 {
				 	name += parts[i];
				 	varset.add(name);				 		
				 	name += "$";
				 }
			}
			
			//parent types
			DU[] dus = du.getParents();
			
			for(int i=0;i<dus.length;i++)
				varset.add(dus[i]);
			
			//methods
			Method[] ms = du.getMethods();
			
			for(int i=0;i<ms.length;i++)
			{
				//types referenced in method signature				
				varset.add(ms[i].getReturnType());
				
				//types referenced in parameters and class fields
				Vector args = new Vector(ms[i].getParameters());
				// Field types are gathered inside the method loop. A type with no methods
				// therefore records no field types, and with several methods the HashSet absorbs
				// the repeats.
				args.addAll(du.getClassVars());
				
				Iterator varit = args.iterator();
				
				while(varit.hasNext())
					varset.add(((Variable)varit.next()).getVarType());
			}
			
			Vector v = new Vector();
			v.addAll(varset);
			// The set mixes strings, parent DUs and whatever getReturnType and getVarType return,
			// so the LocationSet holds untyped objects.
			LocationSet s = new LocationSet(du.fullName(), v);
						
			result.add(s);
		}
		
		return result;
	}
	
	private Object callMap(FootprintSet set, boolean useroot, boolean extend)
	{
		Vector map = new Vector();
		
		if(set.size() == 0)
			return set;
		
		INameSpace space = Prism.getInstance().getCurrentWorld();
		
		if(set.getType() != FootprintSet.TYPE)
			throw new PrismException("function declaredin can only be used to process type-based queries");		
				
		// A HashSet of DUs keeps a class that appears in several locations from being mapped
		// twice.
		HashSet targets = new HashSet();
		Iterator it = set.getIterator();		
				
		while(it.hasNext())
		{
			AbsLocation l = (AbsLocation)it.next();
			// Every location is cast to JDU, so a TYPE set holding other DU kinds would fail here.
			// Only type string "C" passes the check below.
			JDU du = (JDU)l.getFootprint();
				
			//only handle class
			if(du.getTypeString().equals("C"))
				targets.add(du);
		}
				
		it = targets.iterator();
				
		while(it.hasNext())
		{
			DU du = (DU)it.next();
							
			Method[] methods = du.getMethods();								
			
			for(int i=0;i<methods.length;i++)
			{
				HashSet parent = new HashSet();
				// A message is skipped only when both its receiver equals this class's name and
				// its message name equals the current method's name. In other words, a call to a
				// same-named method on the class itself is left out.
				SentMessage[] msgs = methods[i].getSentMessages();
				
				//process all outgoing calls				
				for(int j=0;msgs != null && j<msgs.length;j++)
					if(!msgs[j].getReceiverName().equals(du.fullName()) ||
						 !msgs[j].getMsgName().equals(methods[i].mName))
					{				
					String calledname = null;
					// The call's start offset is appended to each entry, so calls to the same
					// target from two places stay separate in the set.
					int pos = msgs[j].getLocation().getStartPosition();
					
					if(extend == false)
					{
						Method m = msgs[j].getDeclaration();				
						boolean foreign = false;
						
						if(m == null)
						{
							// When the index has no declaration, a foreign declaration is tried.
							// That method is then used directly when the root is wanted.
							m = Util.getForeignDeclaration(msgs[j]);			
							foreign = true;
						}
						
						if(m == null)
						{
							Util.error("Can't resolve  " + msgs[j].toString());							
							// An unresolved call is still recorded, under its own text and offset,
							// so it is not lost from the map.
							parent.add(msgs[j].toString() + ":" + pos);
						}
						else {												
						if(useroot)
						{
							Method calledtype = (foreign)?m:space.getDeclaration(m);							
							
							if(calledtype == null)
							{
								Util.error("can't find type for : " + m.toString());
								// This continue skips only the current message; the other calls of
								// the method are still processed.
								continue;
							}							
							
							calledname = calledtype.fullName();
						}
						else
							calledname = m.getScope().fullName();
																			
						parent.add(calledname + ":" + pos);
						}
					}
					else
					{
						//count for extension and mixin
						Vector decs = msgs[j].getPossibleDefinitions(0);
						
						// A null vector yields no entries. Definitions declared in the class
						// itself are dropped below, so only calls that leave the class count.
						for(int k=0;decs != null && k<decs.size();k++)
						{
							Method m = (Method)decs.get(k);
							
							if(!m.mParent.fullName().equals(du.fullName()))
								parent.add(m.fullName() + ":" + pos);
						}
					}
				}
								
				// A method gets an entry only when it has at least one outgoing call. Field
				// references alone never create one.
				if(parent.size() > 0)
				{
					Object[] o = parent.toArray();
					HashSet s = new HashSet();
					
					for(int k=0;k<o.length;k++)
						s.add(o[k]);
										
					// Field references join the call entries under the method's full name, in the
					// same "name:offset" form.
					s.addAll(getFieldRefsInMethod(du, methods[i]));
					Vector v = new Vector();
					Iterator st = s.iterator();
					
					while(st.hasNext())
						v.add(st.next());
					
					LocationSet coupling = new LocationSet(methods[i].fullName(), v);
					map.add(coupling);
				}
			}
		}
				
		return map;
	}
	
	/**
	 * Collects the class fields used inside method m as "field:offset" strings. For each field,
	 * every usage footprint is taken, along with all METHOD-level scopes enclosing it. A usage
	 * counts when any of those scopes isSameAs m.
	 */
	private Vector getFieldRefsInMethod(DU du, Method m)
	{
		JDU jdu = (JDU)du;
		Vector v = new Vector();
		
		Vector vars = jdu.getClassVars();
		Iterator it = vars.iterator();
		
		while(it.hasNext())
		{
			Variable var = (Variable)it.next();
			Vector usage = jdu.getUsage(var);
			
			if(usage == null)
				continue;
			
			Iterator uit = usage.iterator();
			
			while(uit.hasNext())
			{
				PrismFootprint fp = (PrismFootprint)uit.next();
				int pos = fp.getStartPosition();
				SourceElement[] ms = Util.getAllScopesofLevel(fp.getScope(),IConstants.METHOD); 
				
				for(int i=0;i<ms.length;i++)
					if(ms[i].isSameAs(m))
						v.add(var.fullName() + ":" + pos);				
			}
		}
								
		return v;		
	}
	
	/**
	 * Returns the full names of the class fields in a HashSet, so repeated names appear once.
	 */
	private HashSet getDeclaredFields(DU du)
	{
		JDU jdu = (JDU)du;
		HashSet v = new HashSet();
		Vector vars = jdu.getClassVars();
		
		for(int i=0;i<vars.size();i++)
		{
			Variable var = (Variable)vars.get(i);
			v.add(var.fullName());			
		}		
		
		return v;
	}
	
	/**
	 * Returns the mask of the wrapped task.
	 */
	public PrismMask getMask()
	{
		return task_.getMask();
	}
	
	public int getKind()
	{
		return task_.getKind();
	}
	
	public PrismTask getTask()
	{
		return task_;
	}
}
