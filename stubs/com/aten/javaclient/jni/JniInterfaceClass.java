package com.aten.javaclient.jni;

import java.awt.Component;

/**
 * Stand-in for the native keyboard-hook library: no native library can be loaded, so the hook
 * reports failure and every call does nothing.
 */
public class JniInterfaceClass {

	public JniInterfaceClass() {
	}

	/** No native library is available: always false. */
	public static boolean initLibrary2(Class<?> c) {
		return false;
	}

	public static void closeLibrary() {
	}

	public void setCatchSystemKey(boolean b) {
	}

	public void setHookComponent(Component c) {
	}

	/** Bit 0x80 set = the hook could not be installed. */
	public int setKeyHook(boolean b) {
		return 0x80;
	}

	public void setKeyLed(boolean numLock, boolean capsLock, boolean scrollLock) {
	}
}
