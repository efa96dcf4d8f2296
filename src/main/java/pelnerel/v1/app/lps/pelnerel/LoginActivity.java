/*
 * Login screen that prefills the email field from this activity's private preferences. On submit
 * it shows a progress dialog, disables the button, and either warns that the field is empty or
 * starts RetrieveFeedTask. That task sends the email to a REST endpoint in the background. Its
 * onPostExecute parses the nested JSON reply and takes the first instance found. For that instance
 * it saves the email and opens "<instanceURI>mobile/#emailAddress=<email>" in a Custom Tab.
 * Otherwise it shows a not-found or network error dialog.
 */
package pelnerel.v1.app.lps.pelnerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Replaced on every click; whichever path ends the attempt dismisses the latest one.
	 */
	private ProgressDialog myProgressDialog;
	private Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);		
		
		// Read the saved email address and set it
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		final EditText emailAddressField = this.findViewById(R.id.EmailAddressField);
		// With nothing saved, the field is set to the empty default.
		if (pref.getString("EmailAddress", "") != null)
			emailAddressField.setText(pref.getString("EmailAddress", ""));

		// Find the button and implement the on-click behavior
		submitButton = this.findViewById(R.id.SubmitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Show the loading dialog box
				myProgressDialog = new ProgressDialog(LoginActivity.this);
				myProgressDialog.setMessage("Loading...");
				myProgressDialog.show();

				// Disable the button
				submitButton.setEnabled(false);

				// Only proceed if the email address was set
				if (emailAddressField.getText() != null
						&& emailAddressField.getText().toString() != null
						&& !emailAddressField.getText().toString().isEmpty()) {
					// Get associated instances
					new RetrieveFeedTask().execute("");
				} else {
					// Empty field: the alert's Okay both re-enables the button and dismisses the
					// progress dialog shown just above.
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							LoginActivity.this);
					builder.setMessage("Please specify an Email Address.")
							.setCancelable(false)
							.setPositiveButton("Okay",
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int id) {
											// Enable the button
											submitButton.setEnabled(true);
											// A new progress dialog is created on every click,
											// so this one is dismissed.
											myProgressDialog.dismiss();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	/**
	 * Shown both for a null response from the background task and for a reply that fails JSON
	 * parsing.
	 */
	private void showErrorDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				LoginActivity.this);
		builder.setMessage(
				"We could not get a response from the server. Please check your network connection and try again.")
				.setCancelable(false)
				.setPositiveButton("Okay",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								// Do nothing...
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Retrieves the instances associated with the email address in a background thread
	class RetrieveFeedTask extends AsyncTask<String, Void, String> {
		private Exception exception;

		/**
		 * Sends a GET with an empty list and a list holding the emailAddress pair, and returns the
		 * raw response text. Any exception returns null, which onPostExecute treats as a network
		 * error.
		 */
		protected String doInBackground(String... urls) {
			// Query the associated instances on another thread
			RestClient client = new RestClient();

			String response = "";

			try {
				final TextView emailAddressField = LoginActivity.this
						.findViewById(R.id.EmailAddressField);
				final String emailAddress = emailAddressField
						.getText().toString();

				BasicNameValuePair emailAddressKey = new BasicNameValuePair(
						"emailAddress", emailAddress);
				client.Execute(
						RestClient.RequestMethod.GET,
						"https://login.company.example/UserAssociatedInstances",
						new ArrayList<BasicNameValuePair>(),
						Arrays.asList(emailAddressKey));
				response = client.response;
			} catch (Exception e) {
				e.printStackTrace();
				this.exception = e;

				return null;
			}

			return response;
		}

		/**
		 * Expects an object whose "response" string is itself JSON with a "list" field. For
		 * example, response {"list":[{"instanceURI":U,"instanceName":N}]} takes the first array
		 * element and opens U + "mobile/#emailAddress=" + email.
		 */
		protected void onPostExecute(final String response) {
			try {
				if (response != null) {
					final JSONObject respObj = new JSONObject(response);

					final TextView emailAddressField = LoginActivity.this
							.findViewById(R.id.EmailAddressField);
					final String emailAddress = emailAddressField
							.getText().toString();

					boolean foundEmail = false;
					// getString throws JSONException if "response" is absent, which leads to the
					// catch and the error dialog.
					final String respTemp = respObj.getString("response");
					if (!(respTemp == null)
							&& respTemp.contains("list")) {
						final JSONObject responseWrapper = new JSONObject(
								respTemp);
						JSONObject listWrapper = null;
						final String listTemp = responseWrapper
								.getString("list");

						// A "[" anywhere in the string picks array parsing; an empty array leaves
						// listWrapper null, so the user is reported not found.
						if (!(listTemp == null) && listTemp.contains("[")) {
							final JSONArray arr = new JSONArray(listTemp);
							if (arr.length() > 0)
								listWrapper = arr.getJSONObject(0);
						} else if (listTemp.isEmpty() == false)
							listWrapper = new JSONObject(listTemp);

						// Both instanceURI and instanceName must be present, or getString throws
						// and the error dialog is shown instead.
						if (listWrapper != null && listWrapper.length() > 0) {
							foundEmail = true;
							final String instanceURI = listWrapper
									.getString("instanceURI");
							final String instanceName = listWrapper
									.getString("instanceName");

							// Save email address to shared prefs
							SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
							// The email is saved only after a successful lookup, and commit writes
							// it synchronously.
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("EmailAddress", emailAddress);
							editor.commit();

							// Open the instance's mobile page
							final CustomTabsIntent intent = new CustomTabsIntent.Builder()
									.build();
							final String emailAddressNotNull = emailAddress == null ? ""
									: emailAddress;
							// No separator is inserted, so an instanceURI ending in "/" is needed
							// for the path to read ".../mobile/#...".
							final String pelnerelUri = instanceURI
									+ "mobile/#emailAddress="
									+ emailAddressNotNull;
							intent.launchUrl(LoginActivity.this,
									Uri.parse(pelnerelUri));
						}
					}

					// Reached when "response" lacks "list", the list is empty, or its first entry
					// has no fields.
					if (!foundEmail) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								LoginActivity.this);
						builder.setMessage(
								"We could not find a user with the following email address: '"
										+ emailAddress
										+ "'. Please contact your system administrator.")
								.setCancelable(false)
								.setPositiveButton("Okay",
										new DialogInterface.OnClickListener() {
											public void onClick(
													final DialogInterface dialog,
													final int id) {
												// Do nothing...
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					showErrorDialog();
				}

				// Enable the button
				submitButton.setEnabled(true);
				// Normal completion path; the catch below repeats this cleanup before showing its
				// dialog.
				myProgressDialog.dismiss();
			} catch (JSONException e) {
				e.printStackTrace();

				// Enable the button
				submitButton.setEnabled(true);
				myProgressDialog.dismiss();

				showErrorDialog();
			}
		}
	}
}
