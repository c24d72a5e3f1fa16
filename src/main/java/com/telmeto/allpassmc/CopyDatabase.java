/*
 * Gives page scripts one call that copies the bundled database file from assets into the app's
 * database directory when it is not there yet, then runs a named JavaScript callback. The context
 * must be the DroidGap activity, because it supplies both the assets and the sendJavascript used
 * for the callback.
 */
package com.telmeto.allpassmc;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.DroidGap;

class CopyDatabase {
	
	private Context context;
	//\u6784\u9020\u51FD\u6570
	
	public CopyDatabase() {
		
	}
	
	public CopyDatabase(Context context) {
		this.context = context;
	}
 
	/**
	 * The annotation is what lets the WebView expose this method to JavaScript on newer Android
	 * versions.
	 */
	@JavascriptInterface
	public void copyDatabase(String callbackFunc) {
        // \u5B58\u653E\u6570\u636E\u5E93\u7684\u76EE\u5F55
        String DB_PATH = "/data/data/com.telmeto.allpassmc/app_database/";
        String DB_NAME = "AllPassMC.db";

        Log.d("DATABASE PATH = ",DB_PATH + DB_NAME + "File(DB_PATH + DB_NAME)).exists() = "+new File(DB_PATH + DB_NAME).exists());
        
        // \u5982\u679C\u6587\u4EF6\u4E0D\u5B58\u5728\uFF0C\u5C31\u8FDB\u884C\u62F7\u8D1D
        if (!new File(DB_PATH + DB_NAME).exists()) {
            // \u5224\u65AD\u6570\u636E\u5E93\u6587\u4EF6\u4FDD\u5B58\u7684\u76EE\u5F55\u662F\u5426\u5B58\u5728
            File file = new File(DB_PATH);            
            // mkdir creates only the last directory level, so the parent directory must already
            // exist.
            if (!file.exists()) {
                file.mkdir();
            }
            InputStream is = null;
            OutputStream out = null;
            try {
                is = context.getAssets().open("www/db/"+DB_NAME);
                
                out = new FileOutputStream(DB_PATH + DB_NAME);
                // \u6D41\u64CD\u4F5C\u8FC7\u7A0B
                byte[] buffer = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read reports no more data; a 2500-byte file is
                // written as 1024, 1024 and 452 bytes.
                while ((len = is.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                out.close();
                is.close();
            } catch (Exception e) {
            	Log.d("wyy Exception ", e.toString());
                e.printStackTrace();
                // The streams are closed and a partial copy is removed, so the next call copies again.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e2) {
                }
                new File(DB_PATH + DB_NAME).delete();
            }
        }
        
        Log.d("callbackFunc",callbackFunc);
        // The callback runs whether the copy succeeded or not, and only when its name passes
        // isFunctionName, so "app.onReady" is sent as "app.onReady()".
        if (isFunctionName(callbackFunc)) {
            ((DroidGap) context).sendJavascript(callbackFunc + "()");
        }
    }

    private static boolean isFunctionName(String name) {
        // Accepts dotted identifiers such as "a.b_1"; null, an empty string or "f()" return false.
        return name != null
                && name.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    }
}
