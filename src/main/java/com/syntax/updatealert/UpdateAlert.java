/*
 * Checks whether the store lists a newer version of the running app and, if so, shows a dialog
 * offering to open its store page. The constructor reads the installed versionName, builds the
 * page URL and starts a background task. That task downloads the page with Jsoup, reads the listed
 * version and change notes into shared fields, and compares the two versions part by part. On the
 * UI thread, onPostExecute then shows the dialog only when that comparison found the store version
 * newer.
 */
package com.syntax.updatealert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.StringTokenizer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class UpdateAlert extends Activity {
	String latestVersion;
	// Store page URL; the app's package name is appended in the constructor
	String URL = System.getProperty("updatealert.store", "https://play.google.com") + "/store/apps/details?id=";
	String currentVersion;
	String updateText = "";
	private final Activity activity;
	private Context context;
	static final String TAG = "UpdateAlert";
	
	public UpdateAlert(Activity act)
	{
		Log.e("test", "UpdateChecker method called from Activity");
		activity = act;
		
		context = activity.getApplicationContext();
		// The package name is appended here, after context is set, so "com.example.app" gives the
		// store URL plus "com.example.app".
		URL += context.getPackageName();
		
		try {
			// If this lookup fails, currentVersion stays null; the later length() call then
			// throws, which the inner catch turns into false.
			currentVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		//Execute the datafetch method
		new DataFetch().execute();
	
	}

	private class DataFetch extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			
			try {
				Document document = Jsoup.connect(URL).get();
				
				try {
					// The page is fetched a second time here; if no softwareVersion div exists,
					// first() yields null, ownText() throws, and the result is false.
					latestVersion = Jsoup
							.connect(URL)
							.get()
							.select("div[itemprop=softwareVersion]")
							.first()
							.ownText();

					//Updates Text
					for (Element element : document.select("div.recent-change")) {
						updateText += element.text() + "\n";
					}	
						// Pad two-part versions such as "1.2" to "1.2.0"
						if(currentVersion.length()==3)
							currentVersion = currentVersion + ".0";
						if(latestVersion.length()==3)
							latestVersion = latestVersion + ".0";
						
						StringTokenizer latestTokenizer = new StringTokenizer(latestVersion, ".");
						StringTokenizer currentTokenizer = new StringTokenizer(currentVersion, ".");
						
						// The loop is driven by the installed version's parts: "1.2.0" against
						// "1.3.0" ties at 1, then 2 < 3 returns true. A store version with fewer
						// parts makes nextToken() throw, and a non-numeric part makes parseInt
						// throw; both lead to false.
						while(currentTokenizer.hasMoreTokens()){
							String currentPart = currentTokenizer.nextToken();
							String latestPart = latestTokenizer.nextToken();
							
							if(Integer.parseInt(currentPart) < Integer.parseInt(latestPart))
								return true;
							else if(Integer.parseInt(currentPart) > Integer.parseInt(latestPart))
								return false;	/* no need to check more incase this becomes true*/
						}
						// Store parts past the installed ones: "1.10.1" is newer than "1.10"
						while(latestTokenizer.hasMoreTokens())
							if(Integer.parseInt(latestTokenizer.nextToken()) > 0)
								return true;
						
						
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after an IOException or when every part compares equal.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			Log.e(TAG,"\n" +
					"latestVersion: "+latestVersion+"\n" +
					"Update text: "+updateText);
			if (result) {
					show_dialog_you_are_not_updated();
			} 
			else {
				Log.e(TAG, "Application upto date");
			}
		}

		}
	
	/**
	 * Built on the Activity rather than the application context so the dialog has a window. It
	 * cannot be cancelled, so the user must pick a button, and it shows the collected change
	 * notes.
	 */
	private void show_dialog_you_are_not_updated()
	{		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// set title
		alertDialogBuilder.setTitle("Upgrade Notice");

		// set dialog message
		alertDialogBuilder
				.setMessage(updateText)
				.setCancelable(false)
				.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// if this button is clicked, open the app's store page
								activity.startActivity(new Intent(
										Intent.ACTION_VIEW, Uri
												.parse("market://details?id="
														+ context.getPackageName())));
								dialog.cancel();
								
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}


}
