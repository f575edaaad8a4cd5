package com.briderex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.briderex.utils.ScanInput;

import java.util.concurrent.atomic.AtomicBoolean;

public class ScanInputService extends IntentService implements Handler.Callback {
    private static final String TAG = "ScanInputService";
    private static final String ACTION_SCAN_INPUT = "com.briderex.action.SCAN_INPUT";
    private static final String ACTION_SCAN_INPUT2 = "com.briderex.action.SCAN_INPUT2";
    private static final String ACTION_SCAN_INPUT_CLOSE = "com.briderex.action.SCAN_INPUT_CLOSE";
    private static final String ACTION_INPUT = "com.briderex.action.INPUT";
    private static final String ACTION_INPUT_ONEBYONE = "com.briderex.action.INPUTONEBYONE";
    
    public static final  String HARDWARE_SCAN     = "com.briderex.action.THIRD_INPUT_TEXT";//任意third interception 的mAction
    public static final  String TEXT    = "scaninput_data";
    
    public static final int AUTO_GET_TEXT = 0;
    public static final int NOT_GET_TEXT = 2;
    public static final int BROADCAST_GET_TEXT = 1;
    
    int Mode = AUTO_GET_TEXT;
    String Action = "";
    String Extra = "";
    String lastScanString = "";//依赖于最后一次扫码的内容
    
    private static final String SCANINPUT_INPUT_ACTION="com.briderex.action.INPUT_TEXT";
    private static final String SCANINPUT_INPUT_DATA="scaninput_data";
    
    private static final String INPUT_TEXT = "com.briderex.extra.text";
    private static AtomicBoolean sScanning = new AtomicBoolean(false);
    private Vibrator mVibrator = null;
    private static ScanInputService instance = null;
    
    public static final int SCAN_INPUT = 1;//开始扫描命令
    public static final int CLOSE_SCANNER = 2;//关闭扫描命令
    public static final int SCAN_INPUT2 = 3;//开始扫描命令
    public static final int SEND_BROADCAST = 4;//发送广播
    
    public ScanInputService() {
        super("ScanInputService");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);
        instance = this;
    }
    
    public ScanInputService(Context context) {
        super("ScanInputService");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);
        instance = this;
        
    	Intent i = new Intent(context, ScanInputService.class);  
        i.setAction(ACTION_SCAN_INPUT2);
        context.startService(i);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    public ScanInputService getInstance(){
    	return instance;
    }
    
    public void Scan(Context context, int Mode, String Action, String Extra) {
    	Intent i = new Intent(context, ScanInputService.class);  
        i.setAction(ACTION_SCAN_INPUT);
        i.putExtra("Mode", Mode);
        i.putExtra("Action", Action);
        i.putExtra("Extra", Extra);
        Log.i("Start",":"+Mode+":");
        context.startService(i);
    }
    
    public void Scan(Context context, int Mode) {
    	Intent i = new Intent(context, ScanInputService.class);  
        i.setAction(ACTION_SCAN_INPUT);
        i.putExtra("Mode", Mode);
        Log.i("Start",":"+Mode+":");
        context.startService(i);
    }
    
    public void StopService() {
    	// 结束扫描
    	if (D) Log.d(TAG, "mHandler removeMessages");
        mHandler.removeMessages(CLOSE_SCANNER);
        
        if (D) Log.d(TAG, "mHandler sendMessage");
        mHandler.sendMessage(mHandler.obtainMessage(CLOSE_SCANNER));
        
        if (D) Log.d(TAG, "mHandler end sendMessage");
        
    }
    
    public boolean IsOpen(){
    	return sScanning.get();
    }
    
    public void StartService(Context context) {
    	Intent i = new Intent(context, ScanInputService.class);  
    	Log.i("Enter","StartService");
        i.setAction(ACTION_SCAN_INPUT2);
        context.startService(i);
    }
    
    public void StartScan(int Mode, String Action, String Extra) {
    	Log.i("Enter","StartScan");
    	this.Mode = Mode;
    	if (Mode != AUTO_GET_TEXT){
    		this.Action = Action;
    		this.Extra = Extra;
    	}
        
        if (D) Log.d(TAG, "mHandler removeMessages");
        mHandler.removeMessages(SCAN_INPUT2);
        
        if (D) Log.d(TAG, "mHandler sendMessage");
        mHandler.sendMessage(mHandler.obtainMessage(SCAN_INPUT2));
        
        if (D) Log.d(TAG, "mHandler end sendMessage");
    }
    
    public void StartScan(int Mode) {
    	Log.i("Enter","StartScan");
    	this.Mode = Mode;
        if (D) Log.d(TAG, "mHandler removeMessages");
        mHandler.removeMessages(SCAN_INPUT2);
        
        if (D) Log.d(TAG, "mHandler sendMessage");
        mHandler.sendMessage(mHandler.obtainMessage(SCAN_INPUT2));
        
        if (D) Log.d(TAG, "mHandler end sendMessage");
    }
    
    public void SendData() {
    	if (D) Log.d(TAG, "mHandler removeMessages");
        mHandler.removeMessages(SEND_BROADCAST);
        
        if (D) Log.d(TAG, "mHandler sendMessage");
        mHandler.sendMessage(mHandler.obtainMessage(SEND_BROADCAST));
        
        if (D) Log.d(TAG, "mHandler end sendMessage");
    }
    
    /**
     * Dispatches the incoming service intent by its action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	Log.i("Enter","onHandleIntent");
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_INPUT.equals(action)) {
                final String text_input = intent.getStringExtra(INPUT_TEXT);
                handleActionInputText(text_input);
            } else 
            if (ACTION_INPUT_ONEBYONE.equals(action)){
            	Log.i("handle","handle one by one");
            	final String text = intent.getStringExtra(INPUT_TEXT);
            	handleActionInputOneByOne(text);
            } else
            if (ACTION_SCAN_INPUT.equals(action)) {
            	Mode = intent.getIntExtra("Mode", AUTO_GET_TEXT);
            	if (Mode != AUTO_GET_TEXT){
            		Log.i("Mode","onHandleIntent:"+Mode+":");
            		Action = intent.getStringExtra("Action");
            		Extra = intent.getStringExtra("Extra");
            	}
            	
                if (D) Log.d(TAG, "mHandler removeMessages");
                mHandler.removeMessages(SCAN_INPUT);
                
                if (D) Log.d(TAG, "mHandler sendMessage");
                mHandler.sendMessage(mHandler.obtainMessage(SCAN_INPUT));
                
                if (D) Log.d(TAG, "mHandler end sendMessage");
            } else
            if (ACTION_SCAN_INPUT2.equals(action)) {
                Log.i("Enter","ACTION_SCAN_INPUT2");
            } else
            if (ACTION_SCAN_INPUT_CLOSE.equals(action)){
            	// 结束扫描
            	if (D) Log.d(TAG, "mHandler removeMessages");
                mHandler.removeMessages(CLOSE_SCANNER);
                
                if (D) Log.d(TAG, "mHandler sendMessage");
                mHandler.sendMessage(mHandler.obtainMessage(CLOSE_SCANNER));
                
                if (D) Log.d(TAG, "mHandler end sendMessage");
            }
        }
    }

    /**
     * Handle action Input in the provided background thread with the provided
     * parameters.
     */
    private void handleActionInputText(String text) {
    	if (D) Log.d(TAG,"handleActionInputText text:"+text);
    	Intent i = new Intent(SCANINPUT_INPUT_ACTION);
    	i.putExtra(SCANINPUT_INPUT_DATA, text);
    	sendBroadcast(i);
    }
    
    private void sendBrdcst(String text, String Action, String ExtraName) {
    	if (D) Log.d(TAG,"sendBrdcst text:"+text);
    	Intent i = new Intent(Action);
    	i.putExtra(ExtraName, text);
    	if (D) Log.d(TAG, "sendBrdcst");
    	sendBroadcast(i);
    }
    /**
     * Handle action InputOneByOne in the provided background thread with the
     * provided parameters.
     */
    private void handleActionInputOneByOne(String text) {
        new ScanInput().input(text);
    }
    
    private void HandleSendBroadCast() {
    	if (Mode == AUTO_GET_TEXT)
    		handleActionInputText(lastScanString);
    	else if (Mode == BROADCAST_GET_TEXT)
    		sendBrdcst(lastScanString, Action, Extra);
    }

    /**
     * Handle action ScanInput in the provided background thread with the
     * provided parameters.
     */
    private void handleActionScanInput() {
    	if (D) Log.d(TAG, "Begin ScanInput.scanCode, scanning:" + sScanning.get());
    	Log.i("Mode","handleActionScanInput:"+Mode+":");
    	if (!sScanning.get()) {
    		sScanning.set(true);
    		
	        String content_text = ScanInput.scanCode();
	        if (content_text != null && !"".equals(content_text)) {
	        	Log.i("Mode","scanCode:"+Mode+":");
	        	if (mVibrator != null) {
	        		if (D) Log.d(TAG, "Vibrator for compelte scanning");
	        		mVibrator.vibrate(200);
	        	}
	        	//向第三方软件输入值
	        	if (Mode == AUTO_GET_TEXT)
	        		handleActionInputText(content_text);
	        	else if (Mode == BROADCAST_GET_TEXT)
	        		sendBrdcst(content_text, Action, Extra);
	        }
	        sScanning.set(false);
    	}
    }
    
    private void handleActionScanInput2() {
    	if (D) Log.d(TAG, "Begin ScanInput2.scanCode, scanning:" + sScanning.get());
    	Log.i("Mode","handleActionScanInput2:"+Mode+":");
    	// 扫码结果不直接发送广播，而记录下来。只有应用需要的调用才会发送广播。
    	if (!sScanning.get()) {
    		sScanning.set(true);
    		
	        String content_text = ScanInput.scanCode();
	        if (content_text != null && !"".equals(content_text)) {
	        	Log.i("Mode","scanCode:"+Mode+":");
	        	lastScanString = content_text;
	        	if (mVibrator != null) {
	        		if (D) Log.d(TAG, "Vibrator for compelte scanning");
	        		mVibrator.vibrate(200);
	        	}
	        }
	        sScanning.set(false);
    	}
    }
    
    /**
     * Handle action ScanInputClose in the provided background thread with the
     * provided parameters.
     */
    private void handleActionScanInputClose() {
    	int ret = ScanInput.closeScanner();
        if (D) Log.d(TAG, "handleActionScanInputClose return:" + ret);
        sScanning.set(false);
    }

    /**************************************************
     * 处理线程消息
     **************************************************/
    private static final boolean D = true;
    private HandlerThread mHandlerThread = new HandlerThread("scanInputThread");
    private Handler mHandler;

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SCAN_INPUT:
                handleActionScanInput();
                break;
                
            case CLOSE_SCANNER:
                handleActionScanInputClose();
                break;
                
            case SCAN_INPUT2:
                handleActionScanInput2();
                break;
                
            case SEND_BROADCAST:
                HandleSendBroadCast();
                break;
                
            default:
                break;
        }
        return true;
    }
}
