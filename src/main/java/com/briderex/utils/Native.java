package com.briderex.utils;

public class Native {
	static {
        System.loadLibrary("scaninputjni");
    }

    public native static int native_scaninput_connect(String service);
    public native static String native_scaninput_read(int fd);
    public native static int native_scaninput_write(int fd, String service);
    public native static String native_scaninput_scan();
    public native static int native_scaninput_close_scanner();
    
}
