/*
 * Signs a user in with an email or mobile number and password, or through a Facebook account, then
 * prepares local data and opens NavMainActivity. Each server request runs in its own
 * AsyncTaskLoader built by onCreateLoader, and every loader's result goes through onLoadFinished
 * into handleLoginResponse, which branches on the numeric "response" field of the returned JSON. A
 * code 6 reply clears the local tables, seeds merchants and starts the bill-fetch loader, and that
 * loader's code 30 reply saves the bills and the user kept from step 6 before opening the main
 * screen. The steps share state through fields: cached loader results, userInfo, authToken,
 * facebookUserArgs and one progressDialog that the loaders show and the handler dismisses.
 */
package com.velmedex.billfree.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.velmedex.billfree.app.data.BillDatabaseHelper;
import com.velmedex.billfree.app.data.MerchantSeeder;
import com.velmedex.billfree.app.data.UserManager;
import com.velmedex.billfree.app.firebase.MyFirebaseInstanceIDService;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.sync.BillSyncManager;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each loader yields the raw response body as a String, or null when the request failed or the
 * HTTP status was not 200.
 */
public class LoginFragment extends Fragment implements LoaderManager.LoaderCallbacks<String>{

    EditText usernameField;
    EditText passwordField;
    Button loginButton;
    String password,username;
	private ProgressDialog progressDialog;
	/**
	 * Cached loader results: onStartLoading delivers a non-null cached value again instead of
	 * sending a new request, so callers set these to null before initLoader or restartLoader to
	 * force a fresh request.
	 */
	String loginResponse = null, billsResponse = null;
	Bundle loginArgs = null;
	CallbackManager callbackManager;
	String thirdPartyLoginResponse = null;
	/**
	 * Filled by fetchFacebookProfile with the Facebook name and email, and read again by response
	 * code 81 to prefill SignUpActivity.
	 */
	Bundle facebookUserArgs = null;
	/**
	 * Set only by response code 8 and passed on by the verification dialog (type 3) to
	 * MobileOTPInsertActivity.
	 */
	String authToken;
	/**
	 * User object from a code 6 reply, kept so that a later code 30 or 31 reply can store the user
	 * and the email preference; those branches need a code 6 to have arrived first in this
	 * fragment instance.
	 */
	JSONObject userInfo = null;
	/**
	 * Loader ids 100, 101 and 103 each match a branch in onCreateLoader; any other id makes
	 * onCreateLoader return null.
	 */
	private int LOGIN_LOADER = 100, FETCH_BILLS_LOADER = 101, UNUSED_LOADER = 102, THIRD_PARTY_LOGIN_LOADER = 103;
	static {
		// Runs once when the class loads and lets AppCompat inflate vector drawables from
		// resources on older platform versions.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}


	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState){
		final View view = inflater.inflate(R.layout.fragment_login, container, false);
		usernameField = (EditText)view.findViewById(R.id.loginUserName);
		passwordField = (EditText)view.findViewById(R.id.loginPassword);
		progressDialog = new ProgressDialog(getContext());
		// The Facebook SDK only reports the login result to the callback below if onActivityResult
		// forwards results to this manager.
		callbackManager = CallbackManager.Factory.create();
		LoginButton loginButton = (LoginButton) view.findViewById(R.id.login_button);
		// The "email" read permission is what lets the later Graph request return the email field
		// used in facebookUserArgs.
		loginButton.setReadPermissions("email");
		// If using in a fragment
		loginButton.setFragment(this);
		// Callback registration
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// On success the login flow continues in fetchFacebookProfile, which asks Graph
				// for the profile before anything goes to the server.
				fetchFacebookProfile(loginResult);
			}

			@Override
			public void onCancel() {
				Toast.makeText(getContext(),"Request Cancelled", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(FacebookException exception) {
				Toast.makeText(getContext(),"Facebook caused an error", Toast.LENGTH_SHORT).show();
			}
		});
		return view;
	}

	/**
	 * errorType picks which buttons the dialog gets: 0 is a plain alert, 1 offers registration, 2
	 * clears the password for a retry, 3 opens mobile verification, 4 shows Cancel and Contact
	 * Support, and any other value shows a fixed message and ignores errorMessage.
	 */
	private void showErrorDialog(int errorType, String errorMessage){
		switch (errorType){
			case 0: // General error || alert
				new AlertDialog.Builder(getContext())
						.setTitle("Error")
						.setMessage(errorMessage)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(R.drawable.billfreelogo)
						.show();
				break;
			case 1:  // User does not exist. Ask them to register.
				new AlertDialog.Builder(getContext())
						.setTitle("Error")
						.setMessage(errorMessage)
						.setPositiveButton("Register", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// These flags start sign-up as a new task and clear the existing
								// one, so Back does not return to this login screen.
								Intent signUpIntent = new Intent(getContext(),SignUpActivity.class);
								signUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								signUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								signUpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(signUpIntent);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(R.drawable.billfreelogo)
						.show();
				break;
			case 2: // Wrong password, let the user enter it again
				new AlertDialog.Builder(getContext())
						.setTitle("Error")
						.setMessage(errorMessage)
						.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//Prompt for password again
								passwordField.setText("");
								passwordField.requestFocus();
							}
						})
						.setIcon(R.drawable.billfreelogo)
						.show();
				break;
			case 3: //User not verified. Prompt for mobile Verification
				new AlertDialog.Builder(getContext())
						.setTitle("Error")
						.setMessage(errorMessage)
						.setPositiveButton("Verify Email", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Passes the authToken field (set by code 8) along with the
								// username and password fields, which hold the values from the
								// last login button press.
								Intent intent = new Intent(getContext(), MobileOTPInsertActivity.class);
								intent.putExtra("auth_token", authToken).putExtra("emailAddress", username).putExtra("password", password);
								startActivity(intent);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(R.drawable.billfreelogo)
						.show();
				break;
			case 4:
				new AlertDialog.Builder(getContext())
						.setTitle("Error")
						.setMessage(errorMessage)
						.setPositiveButton("Contact Support", new DialogInterface.OnClickListener() {
							// Both buttons of this dialog only close it.
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setIcon(R.drawable.billfreelogo)
						.show();
				break;
			default:
				// The errorMessage argument is not used here; the text is fixed.
				new AlertDialog.Builder(getContext())
						.setTitle("Error")
						.setMessage("Cannot process the request. Please try again later.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.setIcon(R.drawable.billfreelogo)
						.show();
				break;
		}
	}

	public void handleLoginResponse(Loader<String> loader, String response){
		if (response != null){
			try {
				JSONObject jsonResponse = new JSONObject(response);
				// The value is discarded, but a missing or non-boolean "error" key throws and
				// lands in the JSONException branch with the generic error dialog.
				jsonResponse.getBoolean("error");
				// Codes come from all three loaders through the same switch, so a code is handled
				// the same way whichever endpoint returned it.
				int responseCode = jsonResponse.getInt("response");
				switch (responseCode) {
					case 0:
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						// Code 0 ends the session through AppUtils.restartApp with no dialog.
						AppUtils.restartApp(getContext());
						break;
					case 5: //User not registered
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						String error_message = jsonResponse.getString("message");
						showErrorDialog(1, error_message);
						break;
					case 6: //User validated.
						// This local variable is separate from the authToken field; here the token
						// goes only into PreferenceStore, where fetchBills later reads it.
						String authToken = jsonResponse.getString("auth_token");
						PreferenceStore.getInstance(getContext()).setAuthToken(authToken);
						userInfo = jsonResponse.getJSONObject("userInfo");
						// Clears rows from six tables before any new data is stored, so bills and
						// users from a previous account do not remain after this login.
						SQLiteDatabase database = new BillDatabaseHelper(getContext()).getWritableDatabase();
						database.delete("billTable", null, null);
						database.delete("userTable", null, null);
						database.delete("requestTable", null, null);
						database.delete("ftsTable", null, null);
						database.delete("merchantTable", null, null);
						database.delete("offersForMeTable", null, null);
						database.close();
						MerchantSeeder merchantSeeder = new MerchantSeeder(getContext());
						merchantSeeder.insertDefaultMerchants();
						LoaderManager loaderManager = getLoaderManager();
						Loader billLoader = loaderManager.getLoader(FETCH_BILLS_LOADER);
						// The progress dialog is left open on purpose: the bills loader changes
						// its message to "Logging you in" and the code 30 or default branch
						// dismisses it later.
						billsResponse = null;
						if (billLoader == null) {
							loaderManager.initLoader(FETCH_BILLS_LOADER, null, this);
						} else {
							loaderManager.restartLoader(FETCH_BILLS_LOADER, null, this);
						}
						break;
					case 7: //Wrong Password
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						String wrongPassword = jsonResponse.getString("message");
						showErrorDialog(2, wrongPassword);
						break;
					case 8: //Validation initiated for user.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						String unverifiedMessage = jsonResponse.getString("message"); //Account verification prompt
						this.authToken = jsonResponse.getString("auth_token"); //auth_token
						showErrorDialog(3, unverifiedMessage);
						break;
					case 9: //Internal error
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						String internal_error_message = jsonResponse.getString("message");
						showErrorDialog(4, internal_error_message);
						break;
					case 10:
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						String email_miss_message = jsonResponse.getString("message");
						showErrorDialog(0, email_miss_message);
						break;
					case 11:
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						String missing_password_message = jsonResponse.getString("message");
						showErrorDialog(0, missing_password_message);
						break;
					case 30: //Bills fetched. Save them, store the user and show the homepage.
						// The same response string is parsed again; billInfo must be an array or
						// the whole branch ends in the JSONException handler before anything is
						// saved.
						JSONObject billsFetchObject = new JSONObject(response);
						// The value is discarded, but a missing "id" throws before any bill is
						// saved, so a failed lookup leaves the database unchanged by this branch.
						userInfo.getString("id");
						JSONArray billInfo = billsFetchObject.getJSONArray("billInfo");
						BillSyncManager billSyncManager = new BillSyncManager(getContext());
						billSyncManager.saveBillsFromJson(billInfo);
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						// The user's "id" field is stored as the email preference.
						PreferenceStore.getInstance(getContext()).setEmail(userInfo.getString("id"));
						UserManager billsUserManager = new UserManager(getContext());
						billsUserManager.insertUser(userInfo);
						Intent mainIntent = new Intent(getContext(), NavMainActivity.class);
						// Clearing the task removes the login screen from the back stack once
						// NavMainActivity starts.
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(mainIntent);
						break;
					case 31: // Store the user and start NavMainActivity
						// Same path as code 30 without saving bills; it also needs userInfo from
						// an earlier code 6.
						userInfo.getString("id");
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						PreferenceStore.getInstance(getContext()).setEmail(userInfo.getString("id"));
						UserManager userManager = new UserManager(getContext());
						userManager.insertUser(userInfo);
						Intent nmIntent = new Intent(getContext(), NavMainActivity.class);
						nmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						nmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						nmIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(nmIntent);
						break;
					case 79: // Facebook login rejected. Try other login options.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						showErrorDialog(0, "Facebook rejected your request, login with other method.");
						break;
					case 80: // Facebook login rejected. Try other login options.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						showErrorDialog(0, "Facebook rejected your request, login with other method.");
						break;
					case 81: //Account does not exist. Start registration with the Facebook profile.
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						// The new account gets a generated password plus tp_app "facebook", added
						// to the name and email that fetchFacebookProfile put into
						// facebookUserArgs.
						String facebookPassword = AppUtils.generateRandomPassword();
						facebookUserArgs.putString("password", facebookPassword);
						facebookUserArgs.putString("tp_app", "facebook");
						Intent intent = new Intent(getContext(), SignUpActivity.class);
						intent.putExtras(facebookUserArgs);
						startActivity(intent);
						break;
					// Every code not listed above, including 1 to 4, ends here with a generic
					// message.
					default:
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						showErrorDialog(0, "Cannot reach servers right now. Please Try again.");
						break;
				}
			}catch(JSONException e){
				// Reached when the body is not valid JSON or a required key is missing or has the
				// wrong type.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				e.printStackTrace();
				showErrorDialog(0,getString(R.string.ResponseCannotProcessTryAgain));
			}
		} else {
			// A null response means the loader's request failed, threw, or got a status other than
			// HTTP 200.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			showErrorDialog(0, getString(R.string.ResponseCannotProcessTryAgain));
		}
	}

    @Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// When the fragment is created with an "emailAddress" argument, it fills the fields and
		// starts the login loader at once, with no button press; these values are not trimmed or
		// lowercased as they are on the button path.
		Bundle args = getArguments();
		if (args != null) {
			if (args.getString("emailAddress") != null) {
				usernameField.setText(args.getString("emailAddress"));
				passwordField.setText(args.getString("password"));

				username = usernameField.getText().toString();
				password = passwordField.getText().toString();
				loginArgs = new Bundle();
				loginArgs.putString("LoginForm[username]",username);
				loginArgs.putString("LoginForm[password]",password);
				LoaderManager lm = getLoaderManager();
				Loader loader = lm.getLoader(LOGIN_LOADER);
				// Clearing the cache forces onStartLoading to send a new request instead of
				// delivering an earlier reply.
				loginResponse = null;
				if (loader == null) {
					lm.initLoader(LOGIN_LOADER,loginArgs,this);
				} else {
					lm.restartLoader(LOGIN_LOADER,loginArgs,this);
				}

			}
		}

		//Set button to move to SignUpActivity
		SpannableString ss = new SpannableString("Don't have an account? Register");
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent signUpIntent = new Intent(getContext(),SignUpActivity.class);
				signUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				signUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				signUpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(signUpIntent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};
		// Offsets 23 to 31 cover exactly the word "Register" at the end of the 31-character text,
		// so only that word is bold and clickable.
		ss.setSpan(clickableSpan, 23,31,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new StyleSpan(Typeface.BOLD), 23,31,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView textView = (TextView) view.findViewById(R.id.newUserRegisterButtonLogin);
		textView.setText(ss);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// A transparent highlight color stops the link text from flashing a background when
		// tapped.
		textView.setHighlightColor(Color.TRANSPARENT);


		SpannableString forgotPass = new SpannableString("Forgot Password? ");
		ClickableSpan clickableForgotPass = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent forgotPassIntent = new Intent(getContext(),ForgotPasswordActivity.class);
				forgotPassIntent.putExtra("Purpose", 100);
				startActivity(forgotPassIntent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};
		// Offsets 0 to 16 cover "Forgot Password?" and leave out the trailing space.
		forgotPass.setSpan(clickableForgotPass, 0,16,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		forgotPass.setSpan(new StyleSpan(Typeface.BOLD), 0,16,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView textViewForgotPassword = (TextView) view.findViewById(R.id.loginForgotPassword_tv);
		textViewForgotPassword.setText(forgotPass);
		textViewForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
		textViewForgotPassword.setHighlightColor(Color.TRANSPARENT);

		loginButton = (Button) view.findViewById(R.id.buttonLogin);
		loginButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(getActivity());
				// Counts as connected only when an active network exists and reports isConnected;
				// otherwise only a toast is shown and no request starts.
				ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				Boolean connected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();

				if(connected) {
					// The username is trimmed and lowercased before checks and sending, while the
					// password is sent exactly as typed.
					username = usernameField.getText().toString().trim().toLowerCase();
					password = passwordField.getText().toString();
					if(username == null || username.isEmpty() || password == null || password.isEmpty()) {
						//Credentials empty
						new AlertDialog.Builder(getContext())
								.setTitle("Invalid Input")
								.setMessage("One or more inputs are missing. Please check.")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
								})
								.setIcon(R.drawable.billfreelogo)
								.show();

					} else if (AppUtils.isValidEmail(username) || AppUtils.isValidMobileNumber(username,null)) {
						// Reached only when the username is a valid email or mobile number; the
						// password must then pass AppUtils.isValidPassword, and a failure shows
						// the type 2 dialog, which clears the password field.
						if (AppUtils.isValidPassword(password)) {
							// Make login request to server
							Bundle args = new Bundle();
							args.putString("LoginForm[username]",username);
							args.putString("LoginForm[password]",password);
							LoaderManager lm = getLoaderManager();
							Loader loader = lm.getLoader(LOGIN_LOADER);
							loginResponse = null;
							if (loader == null) {
								lm.initLoader(LOGIN_LOADER,args,LoginFragment.this);
							} else {
								lm.restartLoader(LOGIN_LOADER,args,LoginFragment.this);
							}
						}else {
							//Show error message that password is invalid.
							showErrorDialog(2,"wrong credentials");
						}
					}else {
						// The error is shown on the field itself and no dialog or request follows.
						usernameField.requestFocus();
						usernameField.setError("Invalid Username");
					}

				} else {
					Toast.makeText(getContext(), "No internet connectivity", Toast.LENGTH_SHORT).show();
				}
			}
		});
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarding is required for the Facebook LoginButton callback registered in onCreateView
		// to receive its result.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requests the signed-in Facebook profile and, when it arrives, starts the third-party login
	 * loader with the Facebook access token; the network call runs asynchronously and the callback
	 * below continues the flow.
	 */
	protected void fetchFacebookProfile(final LoginResult loginResult){
		GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

			@Override
			public void onCompleted(JSONObject object,
									GraphResponse response) {

				Bundle profileArgs = new Bundle();
				profileArgs.putString("tp_app","facebook");
				// The token string is copied here because the Facebook session is logged out a few
				// lines below.
				profileArgs.putString("tp_auth_token",loginResult.getAccessToken().getToken());
				facebookUserArgs = new Bundle();
				// If "name" is missing, neither key is stored; if only "email" is missing,
				// firstName is kept; the login request still goes ahead in both cases.
				try {
					facebookUserArgs.putString("firstName", object.getString("name"));
					facebookUserArgs.putString("emailAddress",object.getString("email"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Logging out of the Facebook SDK here means the next Facebook button press starts
				// a new sign-in.
				LoginManager.getInstance().logOut();
				// Clearing the cache makes the third-party loader send a new request.
				thirdPartyLoginResponse = null;
				LoaderManager lm = getLoaderManager();
				Loader loader = lm.getLoader(THIRD_PARTY_LOGIN_LOADER);
				if (loader == null) {
					lm.initLoader(THIRD_PARTY_LOGIN_LOADER,profileArgs,LoginFragment.this);
				} else {
					lm.restartLoader(THIRD_PARTY_LOGIN_LOADER,profileArgs,LoginFragment.this);
				}

			}

		});
		Bundle parameters = new Bundle();
		// Asks Graph for the id, name, email and a 120 by 120 picture; only name and email are
		// read in the callback.
		parameters.putString("fields", "id,name,email,picture.width(120).height(120)");
		request.setParameters(parameters);
		request.executeAsync();
	}

	@Override
	public Loader<String> onCreateLoader(int id, final Bundle args) {
		// Each branch returns a loader whose onStartLoading shows the shared progress dialog and
		// starts work unless a cached result exists, and whose result reaches onLoadFinished.
		if (id == LOGIN_LOADER) {
			return new AsyncTaskLoader<String>(getContext()) {

				// Runs on a background thread and returns the body of a 200 reply, or null for any
				// other status or any exception.
				private String performLogin() {
					// Registering device for push notifications
					MyFirebaseInstanceIDService firebaseInstanceIDService = new MyFirebaseInstanceIDService(getContext());
					// The token refresh runs before the tag token is read from PreferenceStore
					// into dev_token.
					firebaseInstanceIDService.onTokenRefresh();

					String username = args.getString("LoginForm[username]");
					String password = args.getString("LoginForm[password]");
					// The device's ANDROID_ID is sent as dev_info so the server gets a device
					// identifier with the login.
					String device_identifier = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
					BufferedReader reader = null;
					HttpURLConnection urlConnection = null;
					String httpResponse = null;
					try {
						JSONObject httpRequest = new JSONObject();
						httpRequest.put("LoginForm[username]", username);
						httpRequest.put("LoginForm[password]", password);
						httpRequest.put("dev_info", device_identifier);
						httpRequest.put("dev_token", PreferenceStore.getInstance(getContext()).getTagToken());
						httpRequest.put("os", "android");

						URL url = new URL("https://api.example/api/login");
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setRequestMethod("POST");
						// Only the connect timeout is set, at 60000 ms (60 seconds); reading the
						// reply has no timeout set here.
						urlConnection.setConnectTimeout(60000);
						OutputStream os = urlConnection.getOutputStream();

						OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
						writer.write(AppUtils.getPostDataString(httpRequest));
						writer.flush();

						StringBuilder buffer = new StringBuilder();
						int responseCode = urlConnection.getResponseCode();
						// Each line gets a newline appended, so the returned string ends with
						// "\n"; JSONObject parsing ignores that whitespace.
						if (responseCode == HttpURLConnection.HTTP_OK) {
							reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							String line;
							while ((line = reader.readLine()) != null) {
								// Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
								// But it does make debugging a *lot* easier if you print out the completed
								// buffer for debugging.
								buffer.append(line + "\n");
							}

							reader.close();
							httpResponse = buffer.toString();

							return httpResponse;
						}
					} catch (Exception e) {
						e.printStackTrace();

					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
					// Reached after a non-200 status or after an exception, whose stack trace is
					// printed before returning.
					return null;
				}

				// A null result is cached as the text "in progress", so a later onStartLoading
				// delivers that text to handleLoginResponse instead of starting a new request.
				public void deliverLoginResult(String serverResult) {
					if (serverResult != null) {
						loginResponse = serverResult;
					} else {
						loginResponse = "in progress";
					}
					super.deliverResult(serverResult);
				}

				// Routing through deliverLoginResult keeps the cache in step with every delivered
				// result.
				@Override
				public void deliverResult(String data) {
					deliverLoginResult(data);

				}

				@Override
				public String loadInBackground() {

					return performLogin();
				}

				@Override
				protected void onReset() {
					// Cancels any request still running when the loader is reset.
					super.onReset();
					cancelLoad();
				}

				// With a cached result it delivers that value at once; otherwise it starts the
				// request and shows a non-cancelable "please wait" dialog.
				@Override
				protected void onStartLoading() {
					super.onStartLoading();
					if (loginResponse != null) {
						deliverLoginResult(loginResponse);
					} else {
						forceLoad();
						progressDialog.setMessage(getString(R.string.dialog_please_wait));
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

				}
			};
		} else if(id == FETCH_BILLS_LOADER) {
			return new AsyncTaskLoader<String>(getContext()) {

				// Posts a fetch request with the stored auth token, the fixed values "0" and 0 for
				// the two bill id keys, and order "after"; returns the body of a 200 reply or
				// null.
				private String fetchBills() {
					String serverBillId = "0";
					BufferedReader reader = null;
					HttpURLConnection urlConnection = null;
					String httpResponse = null;
					int billId = 0;
					try {
						JSONObject httpRequest = new JSONObject();
						httpRequest.put("mode", "fetch");
						// This token is the one saved by response code 6 just before this loader
						// starts.
						httpRequest.put("auth_token", PreferenceStore.getInstance(getContext()).getAuthToken());
						httpRequest.put("BfBills[id]", serverBillId);
						httpRequest.put("bill_id", billId);
						httpRequest.put("order", "after");

						URL url = new URL("https://api.example/api/bill");
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setRequestMethod("POST");
						urlConnection.setConnectTimeout(60000);
						OutputStream os = urlConnection.getOutputStream();

						OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
						writer.write(AppUtils.getPostDataString(httpRequest));
						writer.flush();

						StringBuilder buffer = new StringBuilder();
						int responseCode = urlConnection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							String line;
							while ((line = reader.readLine()) != null) {
								// Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
								// But it does make debugging a *lot* easier if you print out the completed
								// buffer for debugging.
								buffer.append(line + "\n");
							}

							reader.close();
							httpResponse = buffer.toString();

							return httpResponse;
						}
					} catch (Exception e) {

					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
					// Any exception above is swallowed without logging, so failures show up only
					// as a null result and the generic error dialog.
					return null;
				}

				// Unlike the login loader, a null result is cached as null, so the next start
				// sends a new request.
				public void deliverBills(String serverResult) {
					billsResponse = serverResult;
					super.deliverResult(serverResult);
				}

				@Override
				public void deliverResult(String data) {
					deliverBills(data);

				}

				@Override
				public String loadInBackground() {

					return fetchBills();
				}

				@Override
				protected void onReset() {
					super.onReset();
					cancelLoad();
				}

				// The dialog is shown before forceLoad, and its message replaces the one left by
				// the login loader.
				@Override
				protected void onStartLoading() {
					super.onStartLoading();
					if (billsResponse != null) {
						deliverBills(billsResponse);
					} else {
						progressDialog.setMessage("Logging you in");
						progressDialog.setCancelable(false);
						progressDialog.show();
						forceLoad();
					}
				}
			};
		} else if (id == THIRD_PARTY_LOGIN_LOADER) {
			return new AsyncTaskLoader<String>(getContext()) {

				// Sends the Facebook app name and access token from the loader arguments with the
				// device id and tag token; returns the body of a 200 reply or null.
				private String performThirdPartyLogin(){

					// Registering device for push notifications
					MyFirebaseInstanceIDService firebaseInstanceIDService = new MyFirebaseInstanceIDService(getContext());
					firebaseInstanceIDService.onTokenRefresh();

					String androidId = Settings.Secure.getString(getContext().getContentResolver(),
							Settings.Secure.ANDROID_ID);
					BufferedReader reader = null;
					HttpURLConnection urlConnection = null;
					String httpResponse = null;
					try{
						JSONObject httpRequest = new JSONObject();
						httpRequest.put("tp_app", args.getString("tp_app"));
						httpRequest.put("tp_auth_token", args.getString("tp_auth_token"));
						httpRequest.put("os","android");
						httpRequest.put("dev_info", androidId);
						httpRequest.put("dev_token", PreferenceStore.getInstance(getContext()).getTagToken());

						URL url = new URL("https://api.example/api/tp-login");
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setRequestMethod("POST");
						urlConnection.setConnectTimeout(60000);
						OutputStream os = urlConnection.getOutputStream();

						OutputStreamWriter writer = new OutputStreamWriter(os,"UTF-8");
						writer.write(AppUtils.getPostDataString(httpRequest));
						writer.flush();

						StringBuilder buffer = new StringBuilder();
						int responseCode = urlConnection.getResponseCode();
						if(responseCode == HttpURLConnection.HTTP_OK){
							reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
							String line;
							while((line = reader.readLine()) != null){
								// Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
								// But it does make debugging a *lot* easier if you print out the completed
								// buffer for debugging.
								buffer.append(line + "\n");
							}

							reader.close();
							httpResponse = buffer.toString();

							return httpResponse;
						}
					} catch (Exception e){

					} finally {
						if(urlConnection != null){
							urlConnection.disconnect();
						}
					}
					return null;
				}

				// Only non-null results are cached; a null result leaves the cache empty, so the
				// next start sends a new request.
				public void deliverThirdPartyLogin(String serverResult) {

					if (serverResult != null) {
						thirdPartyLoginResponse = serverResult;
					}
					super.deliverResult(serverResult);
				}

				@Override
				public void deliverResult(String data) {
					deliverThirdPartyLogin(data);

				}

				@Override
				public String loadInBackground() {

					return performThirdPartyLogin();
				}

				@Override
				protected void onReset() {
					super.onReset();
					cancelLoad();
				}

				// Shows a non-cancelable "Please wait" dialog and starts the request unless a
				// cached result can be delivered.
				@Override
				protected void onStartLoading() {
					super.onStartLoading();
					if (thirdPartyLoginResponse != null) {
						deliverThirdPartyLogin(thirdPartyLoginResponse);
					} else {
						progressDialog.setMessage("Please wait");
						progressDialog.setCancelable(false);
						progressDialog.show();
						forceLoad();
					}

				}
			};
		}
		// Reached only for ids without a branch above.
		return null;
	}

	/**
	 * Each loader's result, including null, is handled by the same code-based switch.
	 */
	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		handleLoginResponse(loader, data);
	}

	/**
	 * Only the login cache is cleared here; the bill and third-party caches keep their values.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		loginResponse = null;
	}
}
