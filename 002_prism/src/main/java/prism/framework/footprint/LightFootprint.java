package prism.framework.footprint;

import java.io.Serializable;

import prism.framework.IFileCache;
import prism.framework.index.DU;
import prism.framework.index.INameSpace;

/**
 * Serializable snapshot of a footprint as plain strings and numbers.
 */
public class LightFootprint implements Serializable {
	private String filename_;
	private String scope_;
	private String value_;
	private int row_;
	private int colbegin_;
	private int colend_;


	/**
	 * Holds the file information for a specific footprint.
	 * @param filename filename
	 * @param scope class name
	 * @param value footprint value
	 * @param row line number
	 * @param colbegin start column number
	 * @param colend end column number
	 */
	public LightFootprint(String filename, String scope, String value, int row, int colbegin, int colend) {
		filename_ = filename;
		scope_ = scope;
		row_ = row;
		colbegin_ = colbegin;
		colend_ = colend;
		value_ = value;
	}

    /**
     * value is the footprint text, plus ":" and the auxiliary text when one is set. Namespace
     * footprints stop here, leaving scope and filename null and row 0.
     */
    public LightFootprint(AbsLocation l){
        value_ = l.getFootprint().toString();
        if (l.getAuxilary()!=null)
            value_=value_+":"+l.getAuxilary().toString();
        
        if (l.getFootprint() instanceof INameSpace){
            return;
        }
        
        // The DU-level scope must be a DU or the cast fails; a type footprint is its own.
        DU du = l.getFileDU();
        scope_ = du.fullName();
        filename_ = du.getFileName();
        // mCache is read only after loadFile.
        du.loadFile();
        IFileCache cache = du.mCache;
        // The column fields are not set here and stay 0.
        row_ = cache.getLineNumber(l.getStartPosition(),l.getEndPosition()-l.getStartPosition());
    }
	
	/**
	 * Returns a string representation of the footprint.
	 * @return information about the footprint.
	 */
	public String toString() {
		// equals and hashString use this text, so footprints with the same scope, row and columns
		// match even if file or value differ.
		return "In "+scope_+":row "+row_+": col "+colbegin_+"->"+colend_;
	}
	
	/**
	 * Compares whether two footprints point to the same file location.
	 * @param fp footprint to be compared with 
	 * @return true if both lightfootprints are identical else false
	 */
	public boolean equals(LightFootprint fp) {
		return this.toString().equals(fp.toString());
	}
	
	/**
	 * Returns a string that represents the footprint
	 * @return String representation of the object
	 */
	public String hashString() {
		return toString();
	}
	
	public String getValue(){
		return value_;
	}
	
	/**
	 * Return the name of the source file
	 * @return name of the source file
	 */
	public String getFilename() {
		return filename_;
	}

	/**
	 * Return the name of the scope.
	 * @return name of the scope.
	 */
	public String getScope() {
		return scope_;
	}

	public int getLineNumber(){
		return row_;
	}
}
