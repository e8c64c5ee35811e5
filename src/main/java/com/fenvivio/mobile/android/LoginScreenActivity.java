/*
 * Drives a login screen: it wires click and text listeners onto the layout's views and checks that
 * both fields are non-empty. It then runs a background HTTP POST of the credentials plus device
 * data. On success it stores the session cookie value and moves to the screen chosen by the
 * location-permission check. State is shared through the Username and Password fields, which
 * postLoginData sets before UserLogIn reads them, and through the "STAppData" preferences, which
 * hold the saved username, code version, cache flag, cookie value and terms flag. One toast field
 * is cancelled before each new message so only one shows at a time, and hidden tap counters on the
 * pipe text and logo open the preferences and debug screens.
 */
package com.fenvivio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.Permissions.PermissionLocationUtils;

import java.net.HttpCookie;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single OnClickListener serves every interactive view; onClick tells them apart by comparing
 * the clicked view to the stored fields by reference.
 */
public class LoginScreenActivity extends Activity implements View.OnClickListener {
    private Context context;
    /**
     * Username and Password hold the latest field text; postLoginData writes them (username
     * trimmed) and UserLogIn.doInBackground reads them on a worker thread, so they must be set
     * before execute is called.
     */
    private String Username;
    private String Password;
    private ViewGroup rootLayout;
    /**
     * Two-element arrays reused by getLocationOnScreen, which fills x at index 0 and y at index 1.
     */
    private int[] flagEmptyUsernamePosition;
    private int[] flagEmptyPasswordPosition;
    private ImageView stLogo;
    private ImageView flagEmptyUsername;
    private ImageView flagEmptyPassword;
    private Button clearUsernameBtn;
    private Button clearPasswordBtn;
    private Button showPasswordBtn;
    private Button forgotLink;
    private Button registerLink;
    private Button helpLink;
    private Button areYouSellerLink;
    private Button logIn;
    private TextView leftPipe;
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Tap counters for the pipe text and the logo; onResume and onPause both reset them, so the
     * taps must all happen in one visible session.
     */
    private int clickCount;
    private int debugInfoClickCount;
    private Toast toast;
    /**
     * Replaced by a new instance for each login because an AsyncTask can be executed only once.
     */
    private UserLogIn logInTask;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Lets attachKeyboardListeners add the layout listener once and tells onDestroy whether there
     * is a listener to remove.
     */
    private boolean keyboardListenersAttached = false;

    // Hides the validation flags whenever the layout changes (e.g. the keyboard opens or closes)
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            flagEmptyUsername.setVisibility(View.INVISIBLE);
            flagEmptyPassword.setVisibility(View.INVISIBLE);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);
        // Update the status bar color to match the page
        Window window = this.getWindow();
        // The translucent-status flag has to be cleared and system bar background drawing enabled
        // for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.st_blue));
        attachKeyboardListeners();
        context = getApplicationContext();
        // Creates an initial Toast so the toast.cancel() calls before each message and in onPause
        // never run on a null field.
        toast = new Toast(this);
        clickCount = 0;

        stLogo = findViewById(R.id.st_logo);
        stLogo.setOnClickListener(this);

        // Must run before the saved username is restored below, because it assigns usernameField.
        configureEditTexts();

        showPasswordBtn = findViewById(R.id.btn_show_password);
        showPasswordBtn.setPaintFlags(showPasswordBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        showPasswordBtn.setOnClickListener(this);

        flagEmptyUsername = findViewById(R.id.img_flag_empty_un);
        flagEmptyUsername.setVisibility(View.INVISIBLE);
        flagEmptyPassword = findViewById(R.id.img_flag_empty_pw);
        flagEmptyPassword.setVisibility(View.INVISIBLE);
        flagEmptyUsernamePosition = new int[2];
        flagEmptyPasswordPosition = new int[2];

        // Get the saved username
        SharedPreferences appData = this.getSharedPreferences("STAppData", Context.MODE_PRIVATE);
        // Clears the displaySelectionScreen flag every time this screen is created; commit writes
        // synchronously.
        SharedPreferences.Editor editor = appData.edit();
        editor.putBoolean("displaySelectionScreen", false);
        editor.commit();
        // Restores the username saved by the last login attempt, or "" on first launch; setting
        // the text fires the username watcher, so the clear button appears when a name is
        // restored.
        usernameField.setText(appData.getString("username", ""));

        clearPasswordBtn = findViewById(R.id.btn_clear_password);

        forgotLink = findViewById(R.id.btn_forgot);
        forgotLink.setOnClickListener(this);

        registerLink = findViewById(R.id.btn_register);
        registerLink.setOnClickListener(this);

        helpLink = findViewById(R.id.btn_help);
        helpLink.setOnClickListener(this);

        areYouSellerLink = findViewById(R.id.btn_seller);
        areYouSellerLink.setOnClickListener(this);

        leftPipe = findViewById(R.id.left_pipe);
        leftPipe.setOnClickListener(this);

        logIn = findViewById(R.id.btn_login);
        logIn.setOnClickListener(this);
        // Warns about connectivity once at creation; each button action checks again when it is
        // used.
        if (!NetworkUtils.IsConnected(context)) {
            toast.cancel();
            toast = Toast.makeText(context, "Unable to connect to the internet.", Toast.LENGTH_LONG);
            toast.show();
        }

        // Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Creates an unstarted task so the cancel calls in onClick always have a target before any
        // login has run.
        logInTask = new LoginScreenActivity.UserLogIn();
    }

    /**
     * Looks up the two fields and their clear buttons, hides each clear button whose field starts
     * empty, and attaches watchers that keep each clear button's visibility in step with its
     * field's text.
     */
    private void configureEditTexts() {
        usernameField = findViewById(R.id.txt_username);
        passwordField = findViewById(R.id.txt_password);
        clearUsernameBtn = findViewById(R.id.btn_clear_username);
        clearPasswordBtn = findViewById(R.id.btn_clear_password);
        clearUsernameBtn.setOnClickListener(this);
        clearPasswordBtn.setOnClickListener(this);

        // The assignment inside the condition also seeds Username from the field's initial text.
        if (textEmpty(this.Username = usernameField.getText().toString())) {
            clearUsernameBtn.setVisibility(View.INVISIBLE);
        }

        if (textEmpty(this.Password = passwordField.getText().toString())) {
            clearPasswordBtn.setVisibility(View.INVISIBLE);
        }

        // Hides the username flag before any edit and toggles the clear button in onTextChanged
        // from the new length.
        usernameField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                flagEmptyUsername.setVisibility(View.INVISIBLE);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    clearUsernameBtn.setVisibility(View.VISIBLE);
                } else {
                    clearUsernameBtn.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Toggles the password clear button in afterTextChanged; beforeTextChanged hides the
        // password flag with GONE rather than INVISIBLE.
        passwordField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    clearPasswordBtn.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordBtn.setVisibility(View.INVISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                flagEmptyPassword.setVisibility(View.GONE);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * Either starts a login or shows validation flags; both emptiness checks run independently, so
     * both flags can show at once.
     */
    private void postLoginData() {
        /* Get the entered username and password for the post, trim any whitespace out of the username */
        this.Username = usernameField.getText().toString().trim();
        this.Password = passwordField.getText().toString();
        if (this.Username != null && !this.Username.isEmpty() && this.Password != null && !this.Password.isEmpty()) {
            if (!NetworkUtils.IsConnected(this)) {
                toast.cancel();
                toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet.", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // The username is saved before the request, so it is restored next time even if the
            // login fails.
            SharedPreferences appData = getSharedPreferences("STAppData", Context.MODE_PRIVATE);
            // Save the username for later
            SharedPreferences.Editor editor = appData.edit();
            editor.putString("username", this.Username);
            editor.commit();
            // Make the server call
            logInTask = new LoginScreenActivity.UserLogIn();
            logInTask.execute();
            return;
        }
        // If username/password is empty, display a validation message
        if (this.Username == null || this.Username.isEmpty()) {
            // Places the flag just above the clear button: x moves left by four fifths of the
            // flag's width and y up by its full height. With the button at (600, 400) and a 50x40
            // flag, x = 600 - 50*4/5 = 560 and y = 400 - 40 = 360. An INVISIBLE clear button still
            // keeps its layout position, so this works when the field is empty.
            clearUsernameBtn.getLocationOnScreen(flagEmptyUsernamePosition);
            flagEmptyUsername.setX(flagEmptyUsernamePosition[0] - flagEmptyUsername.getWidth() * 4 / 5);
            flagEmptyUsername.setY(flagEmptyUsernamePosition[1] - flagEmptyUsername.getHeight());
            flagEmptyUsername.setVisibility(View.VISIBLE);
        }
        if (this.Password == null || this.Password.isEmpty()) {
            clearPasswordBtn.getLocationOnScreen(flagEmptyPasswordPosition);
            flagEmptyPassword.setX(flagEmptyPasswordPosition[0] - flagEmptyPassword.getWidth() * 4 / 5);
            flagEmptyPassword.setY(flagEmptyPasswordPosition[1] - flagEmptyPassword.getHeight());
            flagEmptyPassword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the mode from the button's current label: exactly "(show)" switches to visible text,
     * and any other label switches to hidden. The cursor position is saved before the input type
     * changes and restored afterwards, and sans-serif is set again so both modes use the same
     * font.
     */
    private void setShowPasswordBtnTitle() {
        int currentLocation = passwordField.getSelectionStart();
        if (showPasswordBtn.getText().equals("(show)")) {
            showPasswordBtn.setText("(hide)");
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            showPasswordBtn.setText("(show)");
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        passwordField.setSelection(currentLocation);
        passwordField.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * True only for null or zero-length text; whitespace counts as non-empty.
     */
    private boolean textEmpty(String text) {
        if (text == null || text.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Like the register, help and seller helpers below, this checks connectivity first, then opens
     * WebViewActivity with one boolean extra that names the page to show.
     */
    private void getForgotPage() {
        if (!NetworkUtils.IsConnected(this)) {
            toast.cancel();
            toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet.", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Intent displayForgot = new Intent(this, WebViewActivity.class);
        displayForgot.putExtra("goToForgot", true);
        startActivity(displayForgot);
    }

    private void getRegisterPage() {
        if (!NetworkUtils.IsConnected(this)) {
            toast.cancel();
            toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet.", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Intent displayRegister = new Intent(this, WebViewActivity.class);
        displayRegister.putExtra("goToRegister", true);
        startActivity(displayRegister);
    }

    private void getHelpPage() {
        if (!NetworkUtils.IsConnected(this)) {
            toast.cancel();
            toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Intent displayHelp = new Intent(this, WebViewActivity.class);
        displayHelp.putExtra("goToHelp", true);
        startActivity(displayHelp);
    }

    private void getMyHomeInfo() {
        if (!NetworkUtils.IsConnected(this)) {
            toast.cancel();
            toast = Toast.makeText(getBaseContext(), "Unable to connect to the internet", Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Intent displayMyHome = new Intent(this, WebViewActivity.class);
        displayMyHome.putExtra("goToMyHomeInfoPage", true);
        startActivity(displayMyHome);
    }

    /**
     * Every branch except the two hidden counters first cancels any running login with
     * interruption, so a second tap on login cancels the earlier request before a new one starts.
     */
    @Override
    public void onClick(View view) {
        if (view == logIn) {
            logInTask.cancel(true);
            postLoginData();
        } else if (view == showPasswordBtn) {
            logInTask.cancel(true);
            setShowPasswordBtnTitle();
        } else if (view == clearUsernameBtn) {
            logInTask.cancel(true);
            usernameField.setText("");
        } else if (view == clearPasswordBtn) {
            logInTask.cancel(true);
            passwordField.setText("");
        } else if (view == forgotLink) {
            logInTask.cancel(true);
            getForgotPage();
        } else if (view == registerLink) {
            logInTask.cancel(true);
            getRegisterPage();
        } else if (view == helpLink) {
            logInTask.cancel(true);
            getHelpPage();
        } else if (view == areYouSellerLink) {
            logInTask.cancel(true);
            getMyHomeInfo();
        } else if (view == leftPipe) {
            clickCount++;
            // The tenth pipe tap opens preferences and resets the counter, so another ten taps are
            // needed to open it again.
            if (clickCount == 10) {
                clickCount = 0;
                Intent displayPreferences = new Intent(getBaseContext(), PreferencesActivity.class);
                startActivity(displayPreferences);
            }
        } else if (view == stLogo) {
            debugInfoClickCount++;
            // After fifty logo taps a non-fatal Crashlytics report is recorded before the debug
            // screen opens.
            if (debugInfoClickCount == 50) {
                debugInfoClickCount = 0;
                FirebaseCrashlytics.getInstance().recordException(new Exception("I/" + this.getClass().getSimpleName() + ": Debug screen opened"));
                Intent displayDebugInfo = new Intent(getBaseContext(), DebugInfoActivity.class);
                startActivity(displayDebugInfo);
            }
        }
    }

    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        // The decor view is the window's root, so its observer sees every layout pass of the
        // window, including resizes when the keyboard opens.
        rootLayout = (ViewGroup) getWindow().getDecorView();
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        keyboardListenersAttached = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener drops the observer's reference to this activity's anonymous
        // listener when the activity is destroyed.
        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        clickCount = 0;
        debugInfoClickCount = 0;
        // Logs a VIEW_ITEM analytics event tagged with this class's simple name on each resume; it
        // is skipped if analytics was never initialised.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, this.getClass().getSimpleName());
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        clickCount = 0;
        debugInfoClickCount = 0;
        // Cancelling here keeps a pending message from staying on screen after the activity leaves
        // the foreground.
        toast.cancel();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * doInBackground builds the URL by joining four string resources and posts on a worker thread;
     * onPostExecute handles the result on the UI thread.
     */
    private class UserLogIn extends AsyncTask<Void, Void, ServerReturnData> {
        @Override
        protected ServerReturnData doInBackground(Void... params) {
            String url = getString(R.string.ST_PROTOCOL) + getString(R.string.ST_DOMAIN) + getString(R.string.ST_PORT) + getString(R.string.ST_MOBILE_LOGIN_ANDROID_PATH);
            String userAgent = getString(R.string.ST_USER_AGENT);
            HashMap<String, String> requestBody = new HashMap<String, String>();
            // Add any additional data to the request body here. (Cookies, username, password, etc)
            requestBody.put("username", Username);
            requestBody.put("password", Password);
            // putAll runs after the credentials are added, so any device-data entry with the key
            // "username" or "password" replaces that credential.
            requestBody.putAll(NetworkUtils.GetDeviceData(context, getBaseContext().getContentResolver(), getWindowManager()));
            return NetworkUtils.HttpRequest(url, "POST", userAgent, requestBody, null);
        }

        @Override
        protected void onPostExecute(ServerReturnData result) {
            SharedPreferences appData = getSharedPreferences("STAppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = appData.edit();
            String codeBaseVersion = "";
            // An error code of 0 or -1 counts as success; -1 later also sets goToTerms.
            if (!result.getServerResponse().equals("") && (result.getErrors() == 0 || result.getErrors() == -1)) {
                try {
                    JSONObject jsonResult = new JSONObject(result.getServerResponse());
                    codeBaseVersion = jsonResult.getString("codeVersion");
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // An empty or unparsable response leaves codeBaseVersion as "", which keeps the stored
            // version and clearCache as they are.
            if (!codeBaseVersion.equals("") && !codeBaseVersion.equals(appData.getString("codeBaseVersion", ""))) {
                // Set when a non-empty version differs from the stored one, including the first
                // login when nothing is stored yet.
                editor.putBoolean("clearCache", true);
                editor.putString("codeBaseVersion", codeBaseVersion);
                editor.commit();
            }

            // A successful login also needs at least one cookie; otherwise the error branch shows
            // the server's message.
            if ((result.getErrors() == 0 || result.getErrors() == -1) && result.getNumberOfCookies() > 0) {
                for (HttpCookie cookie : result.getCookies()) {
                    if (cookie.getValue().startsWith(getString(R.string.ST_MOBILE_COOKIE_NAME))) {
                        //Save the cookie
                        String tempCookie = cookie.getValue();
                        // Keeps the text after the first "=" and then cuts it at the first ";".
                        // For a value "X=abc; Path=/" the stored value is "abc".
                        String mobileCookie = tempCookie.substring(tempCookie.indexOf("=") + 1);
                        editor.putString("mobileCookieValue", mobileCookie.substring(0, mobileCookie.indexOf(";")));
                        editor.commit();
                    }
                }
                // goToTerms is true only when the error code is -1.
                editor.putBoolean("goToTerms", result.getErrors() == -1);
                editor.commit();
                // The permission helper picks the next screen, and finish removes the login screen
                // from the back stack.
                Intent intent = PermissionLocationUtils.locationPermissionCheck(LoginScreenActivity.this);
                startActivity(intent);
                finish();
            } else {
                // Any error other than wrong credentials is reported to Crashlytics; every error
                // message is shown to the user in a toast.
                if (!result.getErrorMessage().equals("Incorrect username or password.")) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("E/" + this.getClass().getSimpleName() + ": " + result.getErrorMessage()));
                }
                toast.cancel();
                toast = Toast.makeText(getBaseContext(), result.getErrorMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
            return;
        }
    }
}
