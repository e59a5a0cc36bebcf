/*
 * Reads a whole text stream into one string and holds one shared Random.
 */
package com.lanmelix.endomondo;

import java.io.BufferedReader;
import java.util.Random;

public class StreamUtils
{	
    public static final Random random;
    
    static
    {
    	random = new Random();
    }
    
	public static String readAll(BufferedReader reader) {
	    try 
	    {
	    	String line;
	    	StringBuilder sb = new StringBuilder();
	    	while ((line = reader.readLine()) != null) {
	    		// Lines are joined with no separator, since readLine strips the line breaks; a
	    		// read error returns null.
	    		sb.append(line);
	    	}
	    	return sb.toString();
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	    
	    return null;
	}    
}
