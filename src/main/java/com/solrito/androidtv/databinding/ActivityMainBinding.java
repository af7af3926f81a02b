/*
 * Gives typed access to the main screen's views: a player view, a registration panel with a
 * company code field and register button, a status panel, a settings button, a device text and a
 * loading indicator. The inflate methods build the activity_main view tree and pass its root to
 * bind. bind looks up each of the thirteen required children by id in a fixed order and constructs
 * the binding only when all are found. If any is absent, it throws an exception naming the first
 * missing id. getRoot returns the root view, and the public final fields reach each widget.
 */
package com.solrito.androidtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrito.androidtv.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top of the inflated tree, kept private and exposed only through getRoot; it is the same view
   * that was passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText companyCodeInput;

  @NonNull
  public final TextInputLayout companyCodeInputLayout;

  @NonNull
  public final TextView deviceText;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final MaterialButton openSettingsButton;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final MaterialButton registerButton;

  @NonNull
  public final TextView registrationMessage;

  @NonNull
  public final LinearLayout registrationPanel;

  @NonNull
  public final TextView registrationTitle;

  @NonNull
  public final LinearLayout statusPanel;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView statusTitle;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText companyCodeInput, @NonNull TextInputLayout companyCodeInputLayout,
      @NonNull TextView deviceText, @NonNull ProgressBar loadingIndicator,
      @NonNull MaterialButton openSettingsButton, @NonNull PlayerView playerView,
      @NonNull MaterialButton registerButton, @NonNull TextView registrationMessage,
      @NonNull LinearLayout registrationPanel, @NonNull TextView registrationTitle,
      @NonNull LinearLayout statusPanel, @NonNull TextView statusText,
      @NonNull TextView statusTitle) {
    this.rootView = rootView;
    this.companyCodeInput = companyCodeInput;
    this.companyCodeInputLayout = companyCodeInputLayout;
    this.deviceText = deviceText;
    this.loadingIndicator = loadingIndicator;
    this.openSettingsButton = openSettingsButton;
    this.playerView = playerView;
    this.registerButton = registerButton;
    this.registrationMessage = registrationMessage;
    this.registrationPanel = registrationPanel;
    this.registrationTitle = registrationTitle;
    this.statusPanel = statusPanel;
    this.statusText = statusText;
    this.statusTitle = statusTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root. With attach set to true,
    // the inflater would return the parent instead, and bind would then search and cast the wrong
    // view. Passing parent still lets the inflater create matching layout parameters.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, because it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.companyCodeInput;
      // Each lookup searches below rootView for the id and yields null if no such view exists. The
      // id is assigned first, so the throw after the block can report which lookup failed.
      TextInputEditText companyCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (companyCodeInput == null) {
        break missingId;
      }

      id = R.id.companyCodeInputLayout;
      TextInputLayout companyCodeInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (companyCodeInputLayout == null) {
        break missingId;
      }

      id = R.id.deviceText;
      TextView deviceText = ViewBindings.findChildViewById(rootView, id);
      if (deviceText == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.openSettingsButton;
      MaterialButton openSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openSettingsButton == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.registerButton;
      MaterialButton registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.registrationMessage;
      TextView registrationMessage = ViewBindings.findChildViewById(rootView, id);
      if (registrationMessage == null) {
        break missingId;
      }

      id = R.id.registrationPanel;
      LinearLayout registrationPanel = ViewBindings.findChildViewById(rootView, id);
      if (registrationPanel == null) {
        break missingId;
      }

      id = R.id.registrationTitle;
      TextView registrationTitle = ViewBindings.findChildViewById(rootView, id);
      if (registrationTitle == null) {
        break missingId;
      }

      id = R.id.statusPanel;
      LinearLayout statusPanel = ViewBindings.findChildViewById(rootView, id);
      if (statusPanel == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.statusTitle;
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed. The cast requires rootView to be a
      // ConstraintLayout; any other root passed to bind fails here with a ClassCastException.
      return new ActivityMainBinding((ConstraintLayout) rootView, companyCodeInput,
          companyCodeInputLayout, deviceText, loadingIndicator, openSettingsButton, playerView,
          registerButton, registrationMessage, registrationPanel, registrationTitle, statusPanel,
          statusText, statusTitle);
    }
    // Turns the numeric id into its full resource name of the form package:type/entry, for example
    // com.solrito.androidtv:id/statusText, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required view fails at bind time with its name, instead of leaving a
    // null field to fail later at first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
