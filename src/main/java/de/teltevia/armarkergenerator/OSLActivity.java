/*
 * Lists the open source licences used by the app and shows the chosen one in a web view on the
 * same screen. Picking a list entry hides the list, shows the layout that holds the web view and a
 * close button, and sets the title to the entry's name. The close button and the back key both
 * bring back the list and the screen title. Two licences are loaded from inline HTML, and the
 * third is fetched over the network.
 */
package de.teltevia.armarkergenerator;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class OSLActivity extends SherlockActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	public static final String OSL_TAG = "osl_dialog_fragment";
	
	private ListView listView;
	private WebView webView;
	private LinearLayout linearLayout;
	private Button posButton;
	
	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_osl);
		
		listView = (ListView) findViewById(R.id.osl_list);
        // The array order fixes the positions that onItemClick switches on, so entries 0, 1 and 2
        // must stay in this order.
        String[] elements = {getString(R.string.osl_abs), getString(R.string.osl_android), getString(R.string.osl_apache)};
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, elements));
        listView.setOnItemClickListener(this);
        
        linearLayout = (LinearLayout) findViewById(R.id.osl_linear_layout);
        webView = (WebView) findViewById(R.id.osl_web_view);
        posButton = (Button) findViewById(R.id.osl_pos_but);
        posButton.setOnClickListener(this);
    	
        
        WebSettings webSettings = webView.getSettings();
        // A wide viewport with overview mode zooms out until the page fits the screen width, the
        // minimum font size of 12 limits how small the text gets, and the built-in zoom controls
        // let the user enlarge it.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMinimumFontSize(12);
        webSettings.setBuiltInZoomControls(true);
        
        // API 14 and up has a native action bar. Older versions use the support one.
        if(Build.VERSION.SDK_INT > 13) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clears the previous licence so it does not show while the new one loads.
		webView.clearView();
		
		switch (position) {
		case 0:
			changeContentViewVisibility(R.string.osl_abs, View.GONE, View.VISIBLE);
			
			String licenceHtml = "<html><body>Copyright 2012 Jake Wharton<br><br>Licensed under the Apache License, Version 2.0 (the \"License\");<br>you may not use this file except in compliance with the License.<br>You may obtain a copy of the License at<br><br>\thttp://www.apache.org/licenses/LICENSE-2.0<br><br>Unless required by applicable law or agreed to in writing, software<br>distributed under the License is distributed on an \"AS IS\" BASIS,<br>WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.<br>See the License for the specific language governing permissions and<br>limitations under the License.</body></html>";
			
			// loadData takes the HTML string itself, so the first two entries need no network.
			webView.loadData(licenceHtml, "text/html", "utf-8");
			break;
			
		case 1:
			changeContentViewVisibility(R.string.osl_android, View.GONE, View.VISIBLE);
			
			licenceHtml = "<html><body>Copyright (C) 2006/2008 The Android Open Source Project<br><br>Licensed under the Apache License, Version 2.0 (the \"License\");<br>you may not use this file except in compliance with the License.<br>You may obtain a copy of the License at<br><br>\thttp://www.apache.org/licenses/LICENSE-2.0<br><br>Unless required by applicable law or agreed to in writing, software<br>distributed under the License is distributed on an \"AS IS\" BASIS,<br>WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.<br>See the License for the specific language governing permissions and<br>limitations under the License.</body></html>";
			
			webView.loadData(licenceHtml, "text/html", "utf-8");
			break;
		case 2:
			changeContentViewVisibility(R.string.osl_apache, View.GONE, View.VISIBLE);
			
			String urlString = "http://www.apache.org/licenses/LICENSE-2.0.txt";
			// Only this entry loads its text from the network.
			webView.loadUrl(urlString);
			break;

		default:
			break;
		}
		webView.invalidate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
	        finish();
	        return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(posButton)) {
			// Closing the licence restores the list and the activity's own title.
			changeContentViewVisibility(R.string.activity_title_osl, View.VISIBLE, View.GONE);
		}
	}
	
	/**
	 * Callers pass opposite values, so exactly one of the list and the licence layout is visible.
	 */
	private void changeContentViewVisibility(int newTitle, int listViewVisibility, int linearLayoutVisibility){
		setTitle(newTitle);
		
		listView.setVisibility(listViewVisibility);
		linearLayout.setVisibility(linearLayoutVisibility);
	}
	
	@Override
	public void onBackPressed() {
		// While a licence is open, BACK returns to the list instead of closing the activity.
		if(linearLayout.getVisibility() == View.VISIBLE){
			changeContentViewVisibility(R.string.activity_title_osl, View.VISIBLE, View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
