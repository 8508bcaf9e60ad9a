/*
 * Drives the sign-up screen: it reads name, email and password, checks them locally with
 * SignupValidator, and posts a sign-up request through the shared ApiService. A Facebook login
 * takes a second route, exchanging the Facebook access token through the same request handler.
 * Both routes meet in handleSignup, which shows a loading view while the call runs. On success it
 * stores the returned credentials and opens the main screen; otherwise it shows an error dialog or
 * a toast. The terms sentence under the form gets two tappable spans that open the web terms and
 * privacy pages in a Custom Tab.
 */
package com.galvirex.wodconnect;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.JsonObject;
import com.galvirex.wodconnect.util.CustomTabsHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySignUp extends AppCompatActivity {
    @SuppressWarnings("unused")
    private static final String TAG = ActivitySignUp.class.getCanonicalName();

    @BindView(R.id.first_name) TextView firstName;
    @BindView(R.id.last_name) TextView lastName;
    @BindView(R.id.email) TextView email;
    @BindView(R.id.password) TextView password;
    @BindView(R.id.signup_with_email) Button signupButton;
    @BindView(R.id.loading_view) View loadingView;
    @BindView(R.id.terms_text) TextView termsText;
    @BindView(R.id.content_view) View contentView;

    /**
     * Receives Facebook login results forwarded from onActivityResult; setupFacebookLoginButton
     * assigns a fresh instance before registering its callback, so that later instance is the one
     * results reach.
     */
    CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Built in code rather than bound from the layout; the visible signup_with_facebook view only
     * forwards its click here.
     */
    LoginButton facebookLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        getWindow().setBackgroundDrawableResource(R.drawable.login_background);
        // Binding has to happen before renderTermsText and before any click handler runs, because
        // they all read the bound fields.
        ButterKnife.bind(this);

        renderTermsText();
        setupFacebookLoginButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to the callback manager is what routes the Facebook login outcome into
        // onSuccess, onCancel or onError below.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.signup_with_email)
    void onSignupWithEmailClicked() {
        SignupValidator form = new SignupValidator(this)
                .email(email.getText().toString())
                .password(password.getText().toString())
                .firstName(firstName.getText().toString())
                .lastName(lastName.getText().toString());

        // Null means every local rule passed; only then is a network request started, otherwise
        // the first failing rule's message is shown.
        @Nullable String errorMessage = form.validate();

        if (errorMessage == null) {
            Call<JsonObject> call = ApplicationMain.getApiService(this).signup(new SignUpPayload(form));
            handleSignup(call);
        } else {
            buildErrorDialog(errorMessage).show();
        }
    }

    private void toggleLoading(boolean activate) {
        loadingView.setVisibility(activate ? View.VISIBLE : View.GONE);
    }

    @OnClick(R.id.signup_with_facebook)
    void onFacebookLoginClicked() {
        facebookLoginButton.performClick();
    }

    /**
     * Shared by email sign-up and Facebook token exchange. A response counts as success only when
     * it is 2xx and has a body without an "errors" key. A 2xx body carrying "errors" and every
     * non-2xx response both go to the failure dialog built from the server's field errors. A
     * transport failure shows the generic toast.
     */
    private void handleSignup(Call<JsonObject> signupCall) {
        toggleLoading(true);
        signupCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The loading view is hidden first, so it disappears whichever branch follows.
                toggleLoading(false);

                JsonObject body = response.body();
                if (response.isSuccessful()) {
                    if (body != null && !body.has("errors")) {
                        // Credentials are saved before the main screen opens, because the API
                        // interceptor adds the auth token only once Store reports a login.
                        Store.saveCredentials(getApplicationContext(), body);
                        signupSuccess();
                    } else {
                        showSignupFailureDialog(SignupValidator.getErrors(getApplicationContext(), body));
                    }
                } else {
                    showSignupFailureDialog(SignupValidator.getErrors(getApplicationContext(), body));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                toggleLoading(false);
                signupFailure();
            }
        });
    }

    /**
     * getErrors returns null only for a null body, so a missing body falls back to the generic
     * toast instead of a dialog.
     */
    private void showSignupFailureDialog(@Nullable String errors) {
        if (errors != null) {
            buildErrorDialog(errors).show();
        } else {
            showToast(R.string.signup_failed);
        }
    }

    private void signupFailure() {
        showToast(R.string.signup_failed);
    }

    private void signupSuccess() {
        startActivity(new Intent(this, ActivityMain.class));
        this.finish();
    }

    /**
     * Posts to the UI thread so this can be called from network or SDK callbacks that may run
     * elsewhere.
     */
    void showToast(@StringRes final int msgText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivitySignUp.this.getApplicationContext(), msgText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the builder rather than a shown dialog, so callers must call show; the OK button
     * just cancels the dialog.
     */
    private AlertDialog.Builder buildErrorDialog(String errorMessage) {
        return new AlertDialog.Builder(this).setTitle(getString(R.string.signup_error)).setMessage(errorMessage)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
    }

    private void setupFacebookLoginButton() {
        facebookLoginButton = new LoginButton(this);
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.setPermissions("email", "public_profile");
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only the access token string goes to the backend; its reply has the same shape
                // as an email sign-up, so handleSignup processes it the same way.
                String token = loginResult.getAccessToken().getToken();
                handleSignup(ApplicationMain.getApiService(getApplicationContext()).facebookTokenExchange(token));
            }

            @Override
            public void onCancel() {}

            @Override
            public void onError(FacebookException error) {
                showToast(R.string.facebook_signup_failed);
            }
        });
    }

    private void renderTermsText() {
        // Both link labels are lowercased before being formatted into terms_text, so the indexOf
        // calls below find them exactly as inserted. For example, a label "Terms of Service"
        // becomes "terms of service", and the span runs from its first index to that index plus
        // 16.
        String termsOfService = getString(R.string.terms_of_service).toLowerCase();
        String privacyPolicy  = getString(R.string.privacy_policy).toLowerCase();

        String mainTextForm = getString(R.string.terms_text, termsOfService, privacyPolicy);
        SpannableStringBuilder spannable = new SpannableStringBuilder(mainTextForm);

        spannable.setSpan(new CustomClickableSpan() {
            @Override
            public void onClick(View v) {
                // Opens the terms page under WEB_URL in a Custom Tab prepared by CustomTabsHelper;
                // the privacy span below does the same with /privacy.
                Uri url = Uri.parse(BuildConfig.WEB_URL + "/terms?iOSapp=true");
                CustomTabsIntent customTabsIntent = CustomTabsHelper.buildCustomTabIntent(ActivitySignUp.this, url);
                customTabsIntent.launchUrl(ActivitySignUp.this, url);
            }
        }, mainTextForm.indexOf(termsOfService), mainTextForm.indexOf(termsOfService) + termsOfService.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new CustomClickableSpan() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse(BuildConfig.WEB_URL + "/privacy?iOSapp=true");
                CustomTabsIntent customTabsIntent = CustomTabsHelper.buildCustomTabIntent(ActivitySignUp.this, url);
                customTabsIntent.launchUrl(ActivitySignUp.this, url);
            }
        }, mainTextForm.indexOf(privacyPolicy), mainTextForm.indexOf(privacyPolicy) + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(spannable);
    }

    /**
     * Keeps ClickableSpan's default link styling, including the underline, then replaces the link
     * colour with the gray colour resource.
     */
    private abstract class CustomClickableSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);

            ds.setColor(getResources().getColor(R.color.gray));
        }
    }
}
