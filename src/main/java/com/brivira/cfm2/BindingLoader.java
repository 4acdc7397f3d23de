package com.brivira.cfm2;

/**
 * This class loads a JNI shared library into JVM.
 */
@Deprecated
public class BindingLoader {
	/**
	 * The volatile flag makes a load done on one thread visible to others, but it does not stop
	 * two threads both loading before either sets it.
	 */
	private static volatile boolean native_loaded = false;

        /**
         * Loads JNI shared library (caviumjca) into JVM<br>
         * The JNI library _must_ be in the java.library.path for this to succeed.<br>
	 */
        @Deprecated
	public static void loadNative() {
		if (!native_loaded) {
			System.loadLibrary("caviumjca");
			native_loaded = true;
		}
	}

}
