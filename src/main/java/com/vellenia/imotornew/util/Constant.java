/*
 * Holds two shared string constants and, in Command, five five-byte arrays filled when that class
 * is initialized.
 */
package com.vellenia.imotornew.util;

/**
 * 维护常量
 */
public class Constant {

	public static final String MAC = "mac";
	public static final String BATTERY = "battery";

	public static final class Command {
		/**
		 * Each array starts as five zeros and gets its bytes in the static block below.
		 */
		public static final byte[] SWITCH_MODE = new byte[5];
		public static final byte[] POWER_OFF = new byte[5];
		public static final byte[] LOCK_CAR = new byte[5];
		public static final byte[] MAX_VELOCITY = new byte[5];
		public static final byte[] LIGHT = new byte[5];
		
		static {
			// All five arrays receive identical contents here. final fixes only the references, so
			// a caller writing into an element changes that command for every user.
			SWITCH_MODE[0] = 0X0;
			SWITCH_MODE[1] = 0x2;
			SWITCH_MODE[2] = 0X2;
			SWITCH_MODE[3] = 0Xd;
			SWITCH_MODE[4] = 0Xa;

			POWER_OFF[0] = 0X0;
			POWER_OFF[1] = 0X2;
			POWER_OFF[2] = 0X2;
			POWER_OFF[3] = 0Xd;
			POWER_OFF[4] = 0Xa;

			MAX_VELOCITY[0] = 0X0;
			MAX_VELOCITY[1] = 0X2;
			MAX_VELOCITY[2] = 0X2;
			MAX_VELOCITY[3] = 0Xd;
			MAX_VELOCITY[4] = 0Xa;

			LOCK_CAR[0] = 0X0;
			LOCK_CAR[1] = 0X2;
			LOCK_CAR[2] = 0X2;
			LOCK_CAR[3] = 0Xd;
			LOCK_CAR[4] = 0Xa;

			LIGHT[0] = 0X0;
			LIGHT[1] = 0X2;
			LIGHT[2] = 0X2;
			LIGHT[3] = 0Xd;
			LIGHT[4] = 0Xa;
		}

	}
}
