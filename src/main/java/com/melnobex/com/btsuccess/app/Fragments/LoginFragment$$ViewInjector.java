/*
 * Looks up each of LoginFragment's six bound views by id in the given source, casts it, and stores
 * it in the matching field. It also gives the login button, the privacy text and the forgot text a
 * click listener that passes the clicked view to the fragment's onClick. reset sets the same six
 * fields back to null, so the fragment stops holding views from a layout it no longer shows.
 */
package com.melnobex.com.btsuccess.app.Fragments;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnobex.com.btsuccess.app.R;

public class LoginFragment$$ViewInjector {
  /**
   * Every lookup uses findRequiredView. The quoted description names the field, and the method
   * where there is one, bound to that id, so a failed lookup can say which binding is missing.
   */
  public static void inject(ButterKnife.Finder finder, final LoginFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txtEmail, "field 'mTxtEmail'");
    target.mTxtEmail = (AutoCompleteTextView) view;
    view = finder.findRequiredView(source, R.id.txtPassword, "field 'mTxtPassword'");
    target.mTxtPassword = (EditText) view;
    view = finder.findRequiredView(source, R.id.btnLogin, "field 'btnLogin' and method 'onClick'");
    target.btnLogin = (Button) view;
    // The listener captures target, which is why it is final. Every click therefore reaches the
    // same fragment instance whose fields were filled above.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tvLoginMessage, "field 'mTvResult'");
    target.mTvResult = (TextView) view;
    view = finder.findRequiredView(source, R.id.tvLoginPrivacy, "field 'txtPrivacy' and method 'onClick'");
    target.txtPrivacy = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tvForgot, "field 'txtForgot' and method 'onClick'");
    target.txtForgot = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  public static void reset(LoginFragment target) {
    target.mTxtEmail = null;
    target.mTxtPassword = null;
    target.btnLogin = null;
    target.mTvResult = null;
    target.txtPrivacy = null;
    target.txtForgot = null;
  }
}
