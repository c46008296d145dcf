/*
 * Stand-in for the vendor's JNI class of the Rockey2 USB licence dongle, a device that these
 * machines lack. It behaves as a machine with no dongle attached: RY2_Find finds none, RY2_Open
 * and RY2_Read answer with an error code and RY2_Close does nothing. It never reports a dongle,
 * so every licence check stays in trial mode.
 */
package com.rockey2;

public class JRockey2 {
	/** Error code answered by every call that needs a dongle. */
	public static final int ERR_NO_DONGLE = -1;

	/** Returns the number of dongles attached: none. */
	public int RY2_Find() {
		return 0;
	}

	/** Opens the dongle at the given index; there is none, so an error code is returned. */
	public int RY2_Open(int index, int uid, int[] hid) {
		return ERR_NO_DONGLE;
	}

	/** Reads a block of user data; there is no dongle, so an error code is returned. */
	public int RY2_Read(int handle, int block, byte[] data) {
		return ERR_NO_DONGLE;
	}

	/** Closes a handle; there is nothing to close. */
	public int RY2_Close(int handle) {
		return 0;
	}
}
