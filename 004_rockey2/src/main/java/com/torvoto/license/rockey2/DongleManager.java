/*
 * Wraps the JRockey2 dongle API. open finds a dongle that accepts a given uid and keeps its handle
 * and hardware id in fields. The readers pull text from numbered user-data blocks of that open
 * dongle, and close releases it. Reads work only after a successful open, while isLicensed does
 * its own open and close.
 */
package com.torvoto.license.rockey2;

import com.rockey2.JRockey2;

import java.util.Arrays;

public class DongleManager {
	public static int USER_DATA_LEN = 512;
	private JRockey2	rockey;
	/**
	 * -1 means no dongle is open, and readUserData and close check for it.
	 */
	private int handle;
	private int[] hid;
	
	public DongleManager() {
		rockey = new JRockey2();
		handle = -1;
		hid  = new int[1];
	}
	
	protected void finalize() {
		rockey = null;
		handle = -1;
		hid = null;
	}
	
	public int open(int uid)
	{
		//
		// Trys multiple cable
		//
		handle = -1;
		hid[0] = 0;

		int numOfRockey = rockey.RY2_Find();
		if (0 <= numOfRockey) {
			// Dongle indices start at 1, so a count of 0 skips the loop and leaves handle at -1.
			for (int i = 1; i <= numOfRockey; i++) {
				handle = rockey.RY2_Open(i, uid, hid);
				if (0 <= handle) {
					break;
				}
			}
		} else {
			System.err.println(String.format("RY2_Find() returns %d.", numOfRockey));
		}
		return handle;
	}
	
	public void close()
	{
		if (0 <= handle) {
			rockey.RY2_Close(handle);
			handle = -1;
		}
	}
	
	protected String readUserData(int idx)
	{
		String rv = null;
		if (0 <= handle) {
			byte[] byteArray = new byte[USER_DATA_LEN];
			Arrays.fill(byteArray, (byte)0);
			int rc = rockey.RY2_Read(handle, idx, byteArray);
			if (0 == rc) {
				int len = 0;
				for (int i = 0; i < byteArray.length; i++) {
					// Text ends at the first zero byte; a byte of 0x80 or more is negative in Java
					// and also ends it, so "ABC" followed by zeros gives a length of 3.
					if (byteArray[i] <= 0) {
						break;
					}
					len++;
				}
				rv = new String(byteArray, 0, len);
			} else {
				String s = String.format("Failed to read block %d. ErrorCode=0x%8x", idx, rc);
				System.err.println(s);
			}
		}
		return rv;
		
	}
	
	public int getFirstHid() {
		int[] iHid = new int[1];
		// Uses a local handle and array, so the fields of an already open dongle are left
		// untouched.
		int handle = rockey.RY2_Open(0, 0, iHid);
		int hid = 0;
		if (0 <= handle) {
			hid = iHid[0];
			rockey.RY2_Close(handle);
		}
		return hid;
	}
	
	public int getHid() {
		return hid[0];
	}
	
	public String getSerialNumber() {
		String rv = readUserData(0);
		return rv;
	}
	
	public String getLicenseDate() {
		String rv = readUserData(1);
		return rv;
	}
	
	public String getLicensee() {
		String rv = readUserData(2);
		return rv;
	}
	
	public String getOrganization() {
		String rv = readUserData(3);
		return rv;
	}
	
	public boolean isLicensed(int uid) {
		boolean rv = false;
		try {
			int handle = open(uid);
			if (0 <= handle) {
				rv = true;
			}
		} finally {
			// The finally block closes even if open throws, so handle is -1 again after each call.
			close();
		}
		
		return rv;

	}
	
}
