package com.fenvivio.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

public class UserTypeSelectionActivity extends Activity implements View.OnClickListener{

	private RelativeLayout yesLink;
	private RelativeLayout noLink;
	private FirebaseAnalytics firebaseAnalytics;
	private Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_selection);

		Window window = this.getWindow();
		// Translucent status must be cleared and system-bar drawing enabled, or setStatusBarColor
		// has no visible effect.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.st_blue));

		// The initial empty Toast gives the first cancel() call an object to act on.
		toast = new Toast(this);

		//Assign the buttons to selectable objects.
		yesLink = findViewById(R.id.login_selection_yes);
		yesLink.setOnClickListener(this);//Set the button listener.
		noLink = findViewById(R.id.login_selection_no);
		noLink.setOnClickListener(this);//Set the button listener.
		
		//Create a clickable span for navigating to the privacy policy content and the terms of service content.
		TextView oAcknowledgementsTextView = findViewById(R.id.acknowledgements_text_view);
		SpannableString oSpannableString = new SpannableString("By tapping on Yes or No, you agree to our Terms of Service and have read and acknowledge our Privacy Statement.");
		ClickableSpan oTermsClickableSpan = new ClickableSpan(){			
			@Override
			public void onClick(View view){
				getTermsOfService();
			}
			
			@Override
			public void updateDrawState(TextPaint ds){
				super.updateDrawState(ds);
				ds.setColor(Color.parseColor("#727598"));
			}
		};
		ClickableSpan oPrivacyClickableSpan = new ClickableSpan(){			
			@Override
			public void onClick(View view){
				getPrivacyPolicy();
			}
			
			@Override
			public void updateDrawState(TextPaint ds){
				super.updateDrawState(ds);
				ds.setColor(Color.parseColor("#727598"));
			}
		};
		
		// Offsets must match the sentence above exactly. "Terms of Service" spans 42–58 (16
		// characters), and "Privacy Statement" spans 93–110, ending before the period. Editing the
		// text requires recounting both ranges.
		oSpannableString.setSpan(oTermsClickableSpan, 42, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		oSpannableString.setSpan(oPrivacyClickableSpan, 93, 110, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		oAcknowledgementsTextView.setText(oSpannableString);
		// Without LinkMovementMethod, the clickable spans do not receive taps.
		oAcknowledgementsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

  @Override
  protected void onResume() {
    super.onResume();

    Bundle firebaseParams = new Bundle();

    // Logged on every resume, so returning from a later screen counts as another view.
    firebaseParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
    firebaseParams.putString(FirebaseAnalytics.Param.ITEM_NAME, this.getClass().getSimpleName());

    if (firebaseAnalytics!=null) {
      firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, firebaseParams);
    }
  }


	@Override
	public void onClick(View v){

		if(v == yesLink){
			getLoginScreen();
		}
		else if(v == noLink){
			getAgentRegisterPage();
		}
	}

	/**
	 * Called from clicking the yes link. User indicated they are an agent already. Loads the login screen activity.
	 */
	public void getLoginScreen(){

		Intent intent = new Intent(this, LoginScreenActivity.class); //Create an intent to fire a Login screen class.
		startActivity(intent); //Go to login screen.
	}

	/**
	 * Called from clicking the no link. Take the user to the agent registration page.
	 */
	public void getAgentRegisterPage(){
		//If there is no internet connection, show a message and stay on this screen.
		if(!NetworkUtils.IsConnected(this)){
			// The previous toast is cancelled first so repeated taps replace the message instead
			// of queueing several.
			toast.cancel();
			toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet.", Toast.LENGTH_LONG);
			toast.show();
		}
		else{
			Intent intent = new Intent(this, WebViewActivity.class); //Create an intent to fire a WebView class.
			// WebViewActivity reads this flag to open the registration page instead of its default
			// content.
			intent.putExtra("goToAgentRegister", true);//We want to tell the WebView class to load the agent registration page.
			startActivity(intent); //Call the activity.
		}
	}
	
	/**
	 * Called from clicking the Terms of Service link. Take the user to the terms of service.
	 */
	public void getTermsOfService(){
		//If there is no internet connection, show a message and stay on this screen.
		if(!NetworkUtils.IsConnected(this)){
			toast.cancel();
			toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet.", Toast.LENGTH_LONG);
			toast.show();
		}
		else{
			// Both links require a connection check first. The URL comes from a string resource
			// and is opened by whatever app handles ACTION_VIEW.
			String sTermsOfServiceUrl = getString(R.string.ST_ANDROID_TERMS_OF_SERVICE_PATH);

			//Redirect the user to the given path.
			Intent intent = new Intent(Intent.ACTION_VIEW); //Create an intent for viewing a URL.
			intent.setData(Uri.parse(sTermsOfServiceUrl)); //Set the URL to load.
			startActivity(intent); //Go to the terms of service page.
		}
	}

	/**
	 * Called from clicking the Privacy Policy link. Take the user to the privacy policy.
	 */
	public void getPrivacyPolicy(){
		//If there is no internet connection, show a message and stay on this screen.
		if(!NetworkUtils.IsConnected(this)){
			toast.cancel();
			toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet.", Toast.LENGTH_LONG);
			toast.show();
		}
		else{
			String sPrivacyPolicyUrl = getString(R.string.ST_ANDROID_PRIVACY_POLICY_PATH);

			//Redirect the user to the given path.
			Intent intent = new Intent(Intent.ACTION_VIEW); //Create an intent for viewing a URL.
			intent.setData(Uri.parse(sPrivacyPolicyUrl)); //Set the URL to load.
			startActivity(intent); //Go to the privacy policy page.
		}
	}
}
