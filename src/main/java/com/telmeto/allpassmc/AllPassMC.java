/*
 * Starts a Cordova WebView app: it shows a splash image, checks for an available network, exposes
 * a CopyDatabase bridge to page scripts as "copyDatabase", and loads one of two bundled HTML pages
 * with the screen size and network flag in the query string. After loading, it watches the
 * WebView's child views so the native text field inserted for form input is restyled, focused and
 * given the soft keyboard. Options menu items either call functions on the page's JavaScript app
 * object or finish the activity.
 */
package com.telmeto.allpassmc;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import org.apache.cordova.DroidGap;

public class AllPassMC extends DroidGap {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// init() must follow onCreate because appView, used below for the bridge, scroll bars and
		// listener, is only usable after it.
		super.init();
		
		// The splash drawable is set before loadUrl, whose second argument of 5000 is how many
		// milliseconds the splash stays up.
		super.setIntegerProperty("splashscreen",R.drawable.bg_dreams);		
	    
		// The flag stays "0" when there is no active network or it is not available, and becomes
		// "1" only when both checks pass.
		String strHaveNet = "0";
		ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) 
        {  
            if(mNetworkInfo.isAvailable()) {
            	strHaveNet = "1";
            } 
        }
        
        // Registered before loadUrl so the first page's scripts can already call
        // copyDatabase.copyDatabase(callbackName).
        appView.addJavascriptInterface(new CopyDatabase(this), "copyDatabase"); 
        
        // \u83B7\u5F97\u5C4F\u5E55\u5206\u8FA8\u7387
        DisplayMetrics dm = new DisplayMetrics();     
        getWindowManager().getDefaultDisplay().getMetrics(dm); 

        // For example, a 720 by 1280 display gives "720_1280", sent as the uid parameter.
        String screenSize = String.valueOf(dm.widthPixels) + "_" + String.valueOf(dm.heightPixels);
        
        // Uses the same test as the flag, so index1.html always receives HaveNet=1 and index.html
        // always receives HaveNet=0.
        if(mNetworkInfo != null && mNetworkInfo.isAvailable())
        	super.loadUrl("file:///android_asset/www/index1.html?uid="+screenSize+"&HaveNet="+strHaveNet, 5000);
        else
        	super.loadUrl("file:///android_asset/www/index.html?uid="+screenSize+"&HaveNet="+strHaveNet,5000);
        
        appView.setVerticalScrollBarEnabled(false);
        appView.setHorizontalScrollBarEnabled(false);

        // Style and focus the native text field the WebView inserts for input
         appView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewRemoved(View parent, View child) {
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                // Matched by class name string, and only a child of that exact class is cast to
                // AutoCompleteTextView.
                if ("android.webkit.WebTextView".equals(child.getClass().getName())) {
                    final AutoCompleteTextView view = (AutoCompleteTextView) child;
                    // The changes are posted to the view's handler so they run after the add
                    // callback returns.
                    view.getHandler().post(new Runnable() {
                       	@Override
						public void run() {
                            view.setBackgroundColor(Color.TRANSPARENT);
                            view.setTextColor(Color.BLACK);
                            view.setLines(0);
                            view.setCursorVisible(true);
                            view.setFocusable(true);
                            view.setFocusableInTouchMode(true);
                            InputMethodManager mgr = (InputMethodManager)parent.getContext().getSystemService(INPUT_METHOD_SERVICE);
                            view.requestFocus();
                            // SHOW_FORCED opens the keyboard even though focus here was requested
                            // in code rather than by a tap.
                            mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                        }
                    });
                }
            }
         });
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {  
	    
		// The IDs 2, 3 and 4 given here are the ones the switch in onOptionsItemSelected
		// dispatches on.
		menu.add(Menu.NONE, 2, 2, R.string.set).setIcon(R.drawable.menu_set);  
		menu.add(Menu.NONE, 3, 3, R.string.exit).setIcon(R.drawable.menu_exit);  
		menu.add(Menu.NONE, 4, 4, R.string.home).setIcon(R.drawable.menu_home);  
	    
	    return super.onCreateOptionsMenu(menu);  
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();        
        switch (id) {
        case 1:  
        	sendJavascript(String.format("app.about()"));
		    break;
		
		case 2:
			sendJavascript(String.format("app.setip()"));
			break;
        
		case 3:
			finish();
			break;
			
		case 4:  
			sendJavascript(String.format("app.start()"));
		    break;
        }

        // The superclass result is returned whether or not the switch handled the item.
        return super.onOptionsItemSelected(item);
    }
}
