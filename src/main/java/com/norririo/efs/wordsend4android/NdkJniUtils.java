package com.norririo.efs.wordsend4android;

/**
 * Native string helpers. Every call goes to the library loaded below.
 */
public class NdkJniUtils {

    // Loads the 'NdkJniUtils' native library when the class is first used.
    static {
        // Runs once, on first use. If the library is missing, class initialisation fails.
        System.loadLibrary("NdkJniUtils");
    }

    public native String getCLanguageString();
    public static native String Encode(String DecodeString);
    public static native String Decode(String DecodeString);
    public static native String ConvertYinbiao(String DecodeString);


}
