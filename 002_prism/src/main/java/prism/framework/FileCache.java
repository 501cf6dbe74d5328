package prism.framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import prism.error.PrismException;

/**
 * Holds a loaded file as an array of lines without their terminators; character offsets are mapped
 * back to lines by adding the terminator width for each line.
 */
public class FileCache implements IFileCache
{    
	private String[] content_;
	
	//define the type of the file. Is it unix or dos.
	private int type_;
	
	public FileCache()
	{
		
	}
	

	public void loadFile(String path) 
	{               
		try
		{
			// Detect the line terminator first, because every offset calculation depends on
			// getNewlineOffset.
			type_ = type(path);
			try (BufferedReader in = new BufferedReader(new FileReader(new File(path)))) {
			String s = null;		
			Vector v = new Vector();
			
			while((s = in.readLine()) != null)
				v.add(s);
				
			in.close();
			
			content_ = new String[v.size()];
			v.copyInto(content_);
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException("Cannot load file " + path);
		}
	}
	
	/**
	 * Returns DOS as soon as a '\r' is seen, and UNIX once a '\n' is followed by any other
	 * character or when the file has no line end.
	 */
	public int type(String path)
	{
		// The reader is closed on every path, a read error included.
		try (BufferedReader in = new BufferedReader(new FileReader(new File(path))))
		{
			char[] buf = new char[256];
			boolean check = false;
			
			while((in.read(buf)) >= 0)
			{			
				for(int i=0;i<buf.length;i++)
				{										
					if(buf[i] == '\r')
					{
						in.close();
						return DOS;
					}
					
					if(buf[i] == '\n')
						check = true;
					else if(check)
					{
						in.close();
						return UNIX;
					}
				}
			}
			
			// A file with no line end is one line, whatever its terminator would be.
			return UNIX;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw new PrismException(e.getMessage());
		}
		
	}
	
	public String getStatement(int start, int length)
	{		
		int remainder = start;
		String value= "";
		
		for(int i=0;i<content_.length;i++)
		{
			if((remainder - content_[i].length() - getNewlineOffset()) < 0)
			{
				int totallines = 0;
				String line = content_[i];
				
				try
				{
					//append the following lines, with their line ends, until the statement fits
					while((remainder + length) >= line.length())
						line = line + (type_ == DOS ? "\r\n" : "\n") + content_[i + ++totallines];
					
					// Takes length+1 characters from the column.
					value = line.substring(remainder, remainder + length + 1);					
				}
				catch(Exception e)
				{
					// If joining runs past the last line or the substring is out of range, the
					// joined text so far is returned from the statement's column.
					value = line.substring(Math.min(remainder, line.length()));			
				}
				
				break;
			}
			else
				remainder = remainder - content_[i].length() - this.getNewlineOffset();
		}
		
		return value;
	}
	
	/**
	 * Throws while type_ is still UNKNOWN, i.e. before loadFile.
	 */
	public int getNewlineOffset()
	{
		if(type_ == DOS)
			return 2;
		else if(type_ == UNIX)
			return 1;
		else
			throw new PrismException("Unrecognized file type");		
	}
	
	public String[] getPhrase(int start, int length)
	{
		return null;
	}
	
	/**
	 * Lines are nulled but the array is kept, so load a file again before querying.
	 */
	public void release()
	{
		for(int i=0;content_ != null && i<content_.length;i++)
			content_[i] = null;
	}
	
	//line number should start from 1
	public int getLineNumber(int start, int length)
	{    
		// Same walk as getStatement; returns a 1-based line, or 0 when start is past the end.
		int remainder = start;
  	
  	for(int i=0;i<content_.length;i++)
  	{
  		if((remainder - content_[i].length() - getNewlineOffset()) < 0)
  			return i+1;
  		else
  			remainder = remainder - content_[i].length() - this.getNewlineOffset();
  	}
  	
  	return 0;
	}
}
