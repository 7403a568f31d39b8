/*
 * Shows a help page from a bundled HTML asset inside a WebView with the app's shared background
 * color, and closes from the back key or the close button.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class Ajuda extends Activity {

	WebView webView;
	LinearLayout rootLayout;

	@Override
	public void onBackPressed(){
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ajuda);

		webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(false);
		rootLayout = (LinearLayout)findViewById(R.id.ln);
		// The color string from AppUtils must be in a form Color.parseColor accepts, such as
		// #RRGGBB, or this call throws and the screen fails to open.
		rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

		Button sair = (Button)findViewById(R.id.btn_fechar);
		sair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.vibrateDevice(Ajuda.this);			 	
			 	finish();
			}
		});

		try{
			// only the Portuguese page is loaded
			// Any exception here closes the screen rather than leaving an empty page.
			webView.loadUrl("file:///android_asset/ajuda_pt.html");
		} catch(Exception e){
			finish();
		}

	}

}
