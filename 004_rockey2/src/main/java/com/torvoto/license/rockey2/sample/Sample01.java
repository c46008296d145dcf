/*
 * A command-line demo that parses a uid from the first argument and opens a dongle with it. It
 * prints the four user-data strings, closes the dongle, then checks the same uid with isLicensed.
 * go runs init, doIt and term in that order, and only when the parsed uid is zero or more.
 */
package com.torvoto.license.rockey2.sample;

import com.torvoto.license.rockey2.DongleManager;

public class Sample01 {
	private int uid;
	private DongleManager dglMgr;

    private int procArgs(String[] args)
    {
    	if (args.length <= 0) {
    		System.err.println(String.format("Usage : %s uid", getClass().getName()));
    		// With no arguments the program exits with status 0 and no dongle call is made.
    		System.exit(0);
    	} else {
    		String uidStr = args[0];
    		try {
	    		uid = Integer.parseInt(uidStr);
    		} catch (NumberFormatException ex) {
    			System.err.println(String.format("Failed to parse %s.", uidStr));
    			// A value of -1 makes go skip the dongle steps, and so does any negative number
    			// the user types.
    			uid = -1;
    		}
    	}
    	return uid;
    }

    private void init()
    {
    	String className = getClass().getSimpleName();
    	System.out.println(String.format("%s begins.", className));
    	
    	dglMgr = new DongleManager();
    }
    
    private void term()
    {
    	dglMgr = null;
    	
    	String className = getClass().getSimpleName();
    	System.out.println(String.format("%s ends.", className));
    }
    
    private void doIt()
    {
    	int rc = dglMgr.open(uid);
    	if (0 <= rc) {
    		System.out.println(String.format("Found a dongle (uid=%d).", uid));
    		String s;
    		
    		s = dglMgr.getSerialNumber();
    		System.out.println(String.format("SerialNumber=%s.", s));
    		
    		s = dglMgr.getLicenseDate();
    		System.out.println(String.format("LicenseDate=%s.", s));
    		
    		s = dglMgr.getLicensee();
    		System.out.println(String.format("Licensee=%s.", s));
    		
    		s = dglMgr.getOrganization();
    		System.out.println(String.format("Organization=%s.", s));
    	} else {
    		System.out.println(String.format("Failed to find a dongle (uid=%d).", uid));
    	}
    	
    	// The dongle is closed here because isLicensed does its own open and close on the same
    	// fields.
    	dglMgr.close();
    	
    	// Returns true when any found dongle accepts this uid.
    	boolean b = dglMgr.isLicensed(uid);
    	System.out.println(String.format("isLicensed(%d) returns %s.", uid, b));
    }
    
    private void go(String[] args)
    {
    	int rc = procArgs(args);
    	if (0 <= rc) {
    		init();
    		doIt();
    		term();
    	}
    }
    
    public static void main(String[] args) {
    	Sample01 me = new Sample01();
    	try {
    		me.go(args);
    	} catch (Exception ex) {
    		System.err.println(ex.getMessage());
    		ex.printStackTrace(System.out);
    	} finally {
    		me = null;
    	}
    }
}
