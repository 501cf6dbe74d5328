/*
 * Scans the source files of declaration units line by line and records an AbsLocation footprint
 * for every line the fingerprint's pattern matches. A JDU is scanned together with each unit
 * returned by its getInner, while ForeignDU units are never opened. Each line is handed to matches
 * as a plain String, so the confinement check, which applies only to SourceElement objects, is
 * bypassed and the pattern alone decides.
 */
package prism.callex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import prism.Prism;
import prism.error.PrismException;
import prism.framework.AtomicFingerprint;
import prism.framework.IConstants;
import prism.framework.Scope;
import prism.framework.Util;
import prism.framework.footprint.AbsLocation;
import prism.framework.footprint.FootprintSet;
import prism.framework.index.Block;
import prism.framework.index.DU;
import prism.framework.index.ForeignDU;
import prism.framework.index.JDU;
import prism.framework.index.Method;
import prism.framework.index.SentMessage;
import prism.framework.index.SourceElement;
import prism.framework.index.Variable;
import prism.pattern.PrismPattern;

public class RegExpFingerprint  extends AtomicFingerprint
{
    public RegExpFingerprint(PrismPattern p) {
	super(p);
    }

    public String toString() {
	return getPattern().toString();
    }

    public void evaluate(DU du, FootprintSet set) {
	if(du instanceof JDU){
	    JDU[] inner = ((JDU)du).getInner();
	    evaluateFile(du, set);
	    for(int i = 0; i < inner.length;i++)
		{
		    JDU jdu = inner[i];
		    evaluateFile(jdu, set);
		}
	}else
	    evaluateFile(du, set);
    }

    /**
     * Only DU elements are accepted and each is passed to evaluate(DU, FootprintSet), which scans
     * a JDU's inner units too; any other element type raises PrismException naming the element.
     */
    public void evaluate(SourceElement element, FootprintSet set) 
    {
	if(element instanceof DU)
	    {
		DU du = (DU)element;
		evaluate(du, set);
	    }else
		throw new PrismException("Cannot handle element type "+element.fullName());

    }

    /**
     * The boolean form always answers false and scans nothing.
     */
    public boolean evaluate(SourceElement element) {
	return false;
    }


    /**
     * With a confinement set, a SourceElement matches only if its owning unit is found, is not
     * foreign, and yields at least one confinement footprint; then the pattern decides.
     */
    private boolean matches(Object o) {
	PrismPattern pattern = getPattern();
	if(confinement_ != null && o instanceof SourceElement) {
	    DU du = null;
	    if(o instanceof SentMessage) {
		// Field references resolve their owning unit by return type, other messages by receiver
		// name, both through the current world's lookUp.
		if(((SentMessage)o).isFieldRef_)
		    du = Prism.getInstance().getCurrentWorld().lookUp(((SentMessage)o).getReturnType());
		else
		    du = Prism.getInstance().getCurrentWorld().lookUp(((SentMessage)o).getReceiverName());			
	    }else if(o instanceof Variable || o instanceof Block || o instanceof Method) 
		du = (DU)Util.getScopeAtLevel((SourceElement)o, IConstants.DU);
	    else if(o instanceof DU)
		du = (DU)o;
		   
	    if(du != null) {
		if(du instanceof ForeignDU)
		    return false;
		else {
		    FootprintSet set = new FootprintSet();
		    confinement_.evaluate(du, set);
		    // The confinement is evaluated into a throwaway set, and its size alone is used.
		    if(set.size() > 0)
			return pattern.matches(o);
		    else
			return false;
		}
	    } else
		return false;
	} else
	    return pattern.matches(o);
    }

    private void evaluateFile(DU du, FootprintSet set) {
	if(du instanceof ForeignDU) // foreign units are skipped
	    return;
	try(FileInputStream reader = new FileInputStream(new File(du.getFileName()));
	    BufferedReader br = new BufferedReader(new InputStreamReader(reader))){
	    int pos = 0;
	    String line = null;
	    while((line = br.readLine())!=null) {
		// pos advances by the line length plus one terminator character, so for lines "ab" then
		// "cde" the locations span 0 to 3 and 3 to 7.
		pos += line.length() + 1;
		if(matches(line)) {
		    AbsLocation l = new AbsLocation(du, line, pos-line.length()-1, pos);
		    set.collect(l);
		}
	    }
	}catch(IOException e){
	    // as when a footprint's text is read, a source that cannot be read stops the search
	    throw new PrismException("Cannot read " + du.getFileName() + ": " + e);
	}catch(Exception e){System.out.println(e);}	
    }

    public int getScope()
    {
      return Scope.ajc$interMethod$prism_framework_Scope$prism_callex_RegExpFingerprint$getScope(this);
    }
}
