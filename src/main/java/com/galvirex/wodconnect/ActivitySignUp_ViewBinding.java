/*
 * Connects ActivitySignUp's annotated fields and click handlers to views in the layout. The
 * constructor looks up each view by id, assigns it into the activity and attaches debouncing click
 * listeners that call onSignupWithEmailClicked and onFacebookLoginClicked. unbind reverses this by
 * nulling the fields and removing both listeners, and it may run only once per binding.
 */
package com.galvirex.wodconnect;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ActivitySignUp_ViewBinding implements Unbinder {
  /**
   * Becomes null in unbind, which is how a second unbind call is detected.
   */
  private ActivitySignUp target;

  /**
   * Holds the email sign-up button so unbind can detach its click listener.
   */
  private View view7f080284;

  /**
   * Holds the Facebook sign-up view for the same reason; the activity has no field for it.
   */
  private View view7f080285;

  @UiThread
  public ActivitySignUp_ViewBinding(ActivitySignUp target) {
    // With only the activity given, views are searched in the whole window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ActivitySignUp_ViewBinding(final ActivitySignUp target, View source) {
    this.target = target;

    View view;
    // A missing id or a view of the wrong type makes the lookup throw, and the quoted text names
    // the field in that error.
    target.firstName = Utils.findRequiredViewAsType(source, R.id.first_name, "field 'firstName'", TextView.class);
    target.lastName = Utils.findRequiredViewAsType(source, R.id.last_name, "field 'lastName'", TextView.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", TextView.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", TextView.class);
    view = Utils.findRequiredView(source, R.id.signup_with_email, "field 'signupButton' and method 'onSignupWithEmailClicked'");
    target.signupButton = Utils.castView(view, R.id.signup_with_email, "field 'signupButton'", Button.class);
    view7f080284 = view;
    // The debouncing listener ignores repeat clicks arriving before the next frame, so a double
    // tap cannot start two sign-ups.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignupWithEmailClicked();
      }
    });
    target.loadingView = Utils.findRequiredView(source, R.id.loading_view, "field 'loadingView'");
    target.termsText = Utils.findRequiredViewAsType(source, R.id.terms_text, "field 'termsText'", TextView.class);
    target.contentView = Utils.findRequiredView(source, R.id.content_view, "field 'contentView'");
    view = Utils.findRequiredView(source, R.id.signup_with_facebook, "method 'onFacebookLoginClicked'");
    view7f080285 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookLoginClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivitySignUp target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.firstName = null;
    target.lastName = null;
    target.email = null;
    target.password = null;
    target.signupButton = null;
    target.loadingView = null;
    target.termsText = null;
    target.contentView = null;

    // Removing the listeners stops the views from keeping a reference to the activity after
    // unbinding.
    view7f080284.setOnClickListener(null);
    view7f080284 = null;
    view7f080285.setOnClickListener(null);
    view7f080285 = null;
  }
}
