/*
 * Describes a source position by class name, calling method, line, column and an optional token
 * length, and formats it for display. Both formatters follow the same rules: method "*" drops the
 * method part, column -1 drops the column, and token length -1 drops the end line. equals()
 * compares all five fields, while hashString() digests only the line and the class.
 */
package prism.framework.footprint;

import java.security.MessageDigest;

import prism.Prism;

public class Location {
	
	String belongingClass;
	String callingMethod;
	int lineNum;
	int columnNum;
	int tokenLength=-1;
	
	public Location(String s, String t, int i, int j){
		belongingClass = s;
		callingMethod = t;
		lineNum = i;
		columnNum = j;
	}
	
	public Location(String s, String t, int i, int j, int len) {
		belongingClass = s;
		callingMethod = t;
		lineNum = i;
		columnNum = j;
		tokenLength = len;
	}
	
	/**
	 * Leaves both names null and tokenLength at -1; the formatters need callingMethod set first.
	 */
	public Location(){
		
	}

	/**
	 * Looks the class up in the current world's name space at call time.
	 */
	public String getPath(){
		return Prism.getInstance().getCurrentWorld().lookUp(belongingClass).getFileName();
	}

	public String getBelongingClass() {
		return belongingClass;
	}

	public int getColumnNum() {
		return columnNum;
	}

	public int getLineNum() {
		return lineNum;
	}

	public void setBelongingClass(String string) {
		belongingClass = string;
	}

	public void setColumnNum(int i) {
		columnNum = i;
	}

	public void setLineNum(int i) {
		lineNum = i;
	}
	

	public String getCallingMethod() {
		return callingMethod;
	}

	public void setCallingMethod(String string) {
		callingMethod = string;
	}

	public String toString(){
		StringBuffer s = new StringBuffer("At "+belongingClass);
		if(!callingMethod.equals("*"))
			s.append("."+callingMethod+"()");
			s.append(", line:"+lineNum);
			if(columnNum != -1)
				s.append(", column:"+columnNum);

			if (tokenLength != -1)
				s.append(", endline:"+(lineNum+tokenLength));
			return s.toString();
	}
	public String toPartString(){
		StringBuffer s = new StringBuffer();
		if(!callingMethod.equals("*"))
			s.append(callingMethod+"(),");
		s.append(" line:"+lineNum);
		if(columnNum != -1)
			s.append(", column:"+columnNum);

		if (tokenLength != -1)
			s.append(", endline:"+(lineNum+tokenLength));
		return s.toString();
	}
	
	public String hashString() {
		MessageDigest alg = null;
		try {
			alg = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {System.err.println("Can't load SHA");}
		
		String message = Integer.toString(lineNum) + Integer.toString(columnNum) + belongingClass + callingMethod;
		String message1 = Integer.toString(lineNum) + belongingClass;
		// Only the line number and the class feed SHA-1, so locations on the same line of one
		// class share a hash. The digest bytes become a String through the platform's default
		// charset.
		alg.update(message1.getBytes());
		message = new String(alg.digest());
		return message;
	}

	public boolean equals(Location fp) {
		if (!(fp instanceof Location))
			return false;
		
		if ((lineNum) != fp.lineNum)
			return false;
		if ( (columnNum) != fp.columnNum )
			return false;
		if ( (tokenLength) != fp.tokenLength )
			return false;
		
		if ( (belongingClass + callingMethod).compareTo(fp.belongingClass + fp.callingMethod) !=0 )
			return false;
		
		return true;
	}

	public int getTokenLength() {
		return tokenLength;
	}

	public void setTokenLength(int i) {
		tokenLength = i;
	}
	
	/**
	 * Only a positive token length gives an end line, so 0 and -1 both give -1.
	 */
	public int getEndLine(){
		if (tokenLength>0)
			return lineNum+tokenLength;
		else
			return -1;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		Location l = new Location();
		l.belongingClass = this.belongingClass;
		l.callingMethod = this.callingMethod;
		l.columnNum = this.columnNum;
		l.lineNum = this.lineNum;
		l.tokenLength = this.tokenLength;
		return l;
	}
	
}
