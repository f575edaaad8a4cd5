package com.briderex.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ScanInput {
	private static final String TAG = "ScanInput";
	private static final String BUNDLE_RESPONSE_DATA_KEY = "EXE_RESULT";
	
	public Execute mExecutor = new Execute();
	
	public void input(String text) {
        String cmd = "input text ";
        // single-quote the text so the shell takes it literally
        cmd += "'";
        cmd += String.valueOf(text).replace("'", "'\\''");
        cmd += "'";
    	Log.d(TAG, "execute cmd:" + cmd);
    	mExecutor.execute(cmd);
    }
	
	public static String scanCode() {
		return Native.native_scaninput_scan();
	}
	
	public static int closeScanner() {
		return Native.native_scaninput_close_scanner();
	}
	
	/**
     * 
     * <code>ExeClient</code> 利用adbd执行指定socket命令
     */
    public static class ExeClient {
        private static final String TAG = "ExeClient";
        private String mError;
        private int mFd;

        public String read() {
            String r = Native.native_scaninput_read(mFd);
            Log.v(TAG, "read r = " + r);
            
            if (r.equals(":EOF:")){
            	return null;
            	
            }else{
            	return r;
            }
        }

        public void close() {
        	Native.native_scaninput_read(-mFd);
        }

        public boolean connect(String service) {
        	mFd = Native.native_scaninput_connect(service);
        	Log.v(TAG, "connect mFd = " + mFd);
            if(mFd >= 0) {
                return true;
            }

            return false;
        }

        private int readStatus() {
            String line = read();
            Log.v(TAG, "readStatus line = " + line);

            String err = "";
            while(line != null) {
                int i;
                i = line.indexOf("OKAY");
                if(i >= 0) {
                	Log.v(TAG, "readStatus OKAY");
                    return 0;
                }

                i = line.indexOf("FAIL");
                if(i >= 0) {
                	Log.v(TAG, "readStatus FAIL");
                    return -1;
                }
                err += line;
                line = read();
                Log.v(TAG, "readStatus line = " + line);
            }

            if (err.length() > 255) err =  err.substring(0, 255);
            mError = err;
            Log.v(TAG, "readStatus mError = " + mError);
            return -1;
        }

        private int command(String service) {
        	Log.v(TAG, "command service = " + service);
            if(!connect(service)) {
                return -1;
            }

            int ret = readStatus();
            while(read() != null);
            close();
            return ret;
        }

        public int executeShellCommand(String cmd) {
        	Log.v(TAG, "executeShellCommand cmd = " + cmd);
            return command("shell:" + cmd);
        }

        public String getError() {
        	Log.v(TAG, "getError mError = " + mError);
            return mError == null?"<null>":mError;
        }
    
    }
    
    /**
     * 
     * <code>Execute</code> 执行命令类
     */
    class Execute {
        private static final String TAG = "Execute";
        
        private Handler mHandler = null;

        public Execute() {
        	
        }
        
        public Execute(Handler h) {
            mHandler = h;
        }

        /**
         * 
         * <code>ExecuteThread</code> 执行命令线程类
         */
        class ExecuteThread extends Thread {
            private static final String TAG = "Execute.ExecuteThread";
            
            private String mCmd;
            private int mId;
            
            @Override
            public void run() {
            	Log.v(TAG, "run mCmd = " + mCmd);
                ExeClient client = new ExeClient();

                int result = client.executeShellCommand(mCmd);
                Log.v(TAG, "run result = " + result);
                
                String resultStr = client.getError();
                Log.v(TAG, "run resultStr = " + resultStr);
                
                if (mHandler != null) {
                    Bundle bundleData = new Bundle();
                    Message msg = mHandler.obtainMessage(mId);
                    bundleData.putInt(BUNDLE_RESPONSE_DATA_KEY, result);
                    msg.setData(bundleData);
                    mHandler.sendMessage(msg);
                }
            }
        }

        private void _execute(int type, String cmd, int id, boolean showWaitDialog) {
        	Log.v(TAG, "_execute cmd = " + cmd + " id = " + id);
            ExecuteThread thr = new ExecuteThread();
            thr.mCmd = cmd;
            thr.mId = id;
            
            thr.start();
        }

        public void execute(String cmd, int id, boolean showWaitDialog) {
        	Log.v(TAG, "execute cmd = " + cmd + " id = " + id);
            _execute(0, cmd, id, showWaitDialog);
        }
        
        public void execute(String cmd) {
        	Log.v(TAG, "execute cmd = " + cmd);
            _execute(0, cmd, 0, false);
        }
    }
}
