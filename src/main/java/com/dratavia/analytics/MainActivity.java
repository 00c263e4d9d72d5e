/*
 * Sample Android activity that wires in the analytics agent. onResume and onPause report page
 * visits through MobclickAgent, and a tap on the text view records a "hello_click" event.
 */
package com.dratavia.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends Activity {

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        TextView textview=findViewById(R.id.textview);
        textview.setOnClickListener(new View.OnClickListener() {
			
        	
			@Override
			public void onClick(View view) {
		    	Log.i("EventUtilss", "onresume.....start");
				MobclickAgent.onEvent(MainActivity.this, "hello_click");
				Log.i("EventUtilss", "onresume.....end");
			}
		});
        
    }

	@Override
	protected void onResume() {
		// Pairs with onPause below: the agent stores the start time on resume and writes one page
		// record on the following pause.
		super.onResume();
    	Log.i("EventUtilss", "onresume.....start");
		MobclickAgent.onResume(this);
		Log.i("EventUtilss", "onresume.....end");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
 
}
