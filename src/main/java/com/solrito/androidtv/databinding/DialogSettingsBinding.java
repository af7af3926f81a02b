/*
 * Binds the settings dialog layout, which holds a check-update button and two text inputs, one for
 * a company code and one for a refresh value. The inflate methods create the dialog_settings tree
 * and hand its root to bind. bind resolves the three views by id in order and throws, naming the
 * first absent one, if any is missing.
 */
package com.solrito.androidtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.solrito.androidtv.R;

public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton checkUpdateButton;

  @NonNull
  public final TextInputEditText settingsCompanyCodeInput;

  @NonNull
  public final TextInputEditText settingsRefreshInput;

  private DialogSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton checkUpdateButton,
      @NonNull TextInputEditText settingsCompanyCodeInput,
      @NonNull TextInputEditText settingsRefreshInput) {
    this.rootView = rootView;
    this.checkUpdateButton = checkUpdateButton;
    this.settingsCompanyCodeInput = settingsCompanyCodeInput;
    this.settingsRefreshInput = settingsRefreshInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflated root, not the parent, comes back and reaches bind. If
    // attachToParent is true, parent must be non-null before addView.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.checkUpdateButton;
      MaterialButton checkUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateButton == null) {
        break missingId;
      }

      id = R.id.settingsCompanyCodeInput;
      TextInputEditText settingsCompanyCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (settingsCompanyCodeInput == null) {
        break missingId;
      }

      id = R.id.settingsRefreshInput;
      TextInputEditText settingsRefreshInput = ViewBindings.findChildViewById(rootView, id);
      if (settingsRefreshInput == null) {
        break missingId;
      }

      // Only reached when all three views are found. rootView must be a LinearLayout, or this cast
      // throws a ClassCastException.
      return new DialogSettingsBinding((LinearLayout) rootView, checkUpdateButton,
          settingsCompanyCodeInput, settingsRefreshInput);
    }
    // Converts the failing id into its package:type/entry name for the exception message, so a
    // missing view is identified at bind time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
