/*
 * Inflates the main screen layout and looks up each of its 36 named child views once, keeping them
 * in final public fields so callers reach every widget without repeated searches. Control runs
 * from either inflate overload into bind, which resolves the views by resource id in a fixed order
 * and only then calls the private constructor. If any lookup comes back empty, no binding object
 * is created and a NullPointerException naming that id is thrown. The top view is cast to
 * LinearLayout, so the layout's root element must be one. An instance holds nothing but these view
 * references.
 */
package com.garmelio.truck.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garmelio.truck.R;

/**
 * View binding for the activity_main layout.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top view of the inflated layout, returned by getRoot; it is not looked up by id but is the
   * view handed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is non-null once construction succeeds, because bind refuses to build an
   * instance while any lookup is still null.
   */
  @NonNull
  public final MaterialButton about;

  @NonNull
  public final MaterialButton battery;

  @NonNull
  public final MaterialButton connect;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView gps;

  @NonNull
  public final MaterialButton imok;

  @NonNull
  public final TextView laundry;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView offBanner;

  @NonNull
  public final MaterialButton offChange;

  @NonNull
  public final MaterialButton offDocs;

  @NonNull
  public final MaterialButton offEnd;

  @NonNull
  public final LinearLayout offNames;

  /**
   * The editable input whose text is read, while offPinWrap below is the Material container around
   * it that carries container-level decoration such as hint or error text.
   */
  @NonNull
  public final TextInputEditText offPin;

  @NonNull
  public final TextInputLayout offPinWrap;

  @NonNull
  public final TextView offQueued;

  @NonNull
  public final TextView offRun;

  @NonNull
  public final MaterialButton offSignIn;

  @NonNull
  public final MaterialButton offSignOut;

  @NonNull
  public final MaterialButton offStopDone;

  @NonNull
  public final TextView offWho;

  @NonNull
  public final LinearLayout offline;

  @NonNull
  public final LinearLayout okwrap;

  @NonNull
  public final LinearLayout panel;

  @NonNull
  public final MaterialButton reload;

  @NonNull
  public final MaterialButton retry;

  @NonNull
  public final MaterialButton scan;

  @NonNull
  public final ScrollView setup;

  @NonNull
  public final TextView state;

  @NonNull
  public final LinearLayout status;

  @NonNull
  public final TextInputEditText token;

  @NonNull
  public final TextInputEditText url;

  @NonNull
  public final TextView vehicle;

  @NonNull
  public final TextView version;

  /**
   * The WebView is bound directly, so callers configure and load it through this field rather than
   * by searching the tree.
   */
  @NonNull
  public final WebView web;

  @NonNull
  public final FrameLayout webwrap;

  /**
   * Only bind calls this, after every argument has been checked, so nothing is validated here;
   * argument order must match the call in bind exactly.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton about,
      @NonNull MaterialButton battery, @NonNull MaterialButton connect, @NonNull TextView detail,
      @NonNull TextView gps, @NonNull MaterialButton imok, @NonNull TextView laundry,
      @NonNull ImageView logo, @NonNull TextView offBanner, @NonNull MaterialButton offChange,
      @NonNull MaterialButton offDocs, @NonNull MaterialButton offEnd,
      @NonNull LinearLayout offNames, @NonNull TextInputEditText offPin,
      @NonNull TextInputLayout offPinWrap, @NonNull TextView offQueued, @NonNull TextView offRun,
      @NonNull MaterialButton offSignIn, @NonNull MaterialButton offSignOut,
      @NonNull MaterialButton offStopDone, @NonNull TextView offWho, @NonNull LinearLayout offline,
      @NonNull LinearLayout okwrap, @NonNull LinearLayout panel, @NonNull MaterialButton reload,
      @NonNull MaterialButton retry, @NonNull MaterialButton scan, @NonNull ScrollView setup,
      @NonNull TextView state, @NonNull LinearLayout status, @NonNull TextInputEditText token,
      @NonNull TextInputEditText url, @NonNull TextView vehicle, @NonNull TextView version,
      @NonNull WebView web, @NonNull FrameLayout webwrap) {
    this.rootView = rootView;
    this.about = about;
    this.battery = battery;
    this.connect = connect;
    this.detail = detail;
    this.gps = gps;
    this.imok = imok;
    this.laundry = laundry;
    this.logo = logo;
    this.offBanner = offBanner;
    this.offChange = offChange;
    this.offDocs = offDocs;
    this.offEnd = offEnd;
    this.offNames = offNames;
    this.offPin = offPin;
    this.offPinWrap = offPinWrap;
    this.offQueued = offQueued;
    this.offRun = offRun;
    this.offSignIn = offSignIn;
    this.offSignOut = offSignOut;
    this.offStopDone = offStopDone;
    this.offWho = offWho;
    this.offline = offline;
    this.okwrap = okwrap;
    this.panel = panel;
    this.reload = reload;
    this.retry = retry;
    this.scan = scan;
    this.setup = setup;
    this.state = state;
    this.status = status;
    this.token = token;
    this.url = url;
    this.vehicle = vehicle;
    this.version = version;
    this.web = web;
    this.webwrap = webwrap;
  }

  /**
   * The return type is narrowed to LinearLayout, so callers get the concrete root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form that inflates without a parent; with a null parent the inflater cannot build
   * layout parameters for the root, so the root's own layout_ attributes are not applied until it
   * is added somewhere.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since it is dereferenced to add the new
   * view.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here because with true the inflater would return the parent instead
    // of the new root, and bind would then search the wrong view; attaching is done by hand on the
    // next lines.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so the views are resolved from the same tree the parent now
    // holds.
    return bind(root);
  }

  /**
   * Usable on its own when the layout was inflated elsewhere, as long as rootView is that layout's
   * root and not some other view.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // A break from this labelled block skips the constructor and falls through to the throw below,
    // with id still holding the last id tried. For example, if offPin is absent, the 13 lookups
    // from about to offNames succeed, id is set to R.id.offPin, that lookup returns null, and the
    // message names offPin; views later in the order are never checked.
    missingId: {
      id = R.id.about;
      // The lookup is generic and takes its type from the declared local, so a view found under
      // this id but of a different class fails with a ClassCastException here instead of reaching
      // the missing-view path.
      MaterialButton about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.battery;
      MaterialButton battery = ViewBindings.findChildViewById(rootView, id);
      if (battery == null) {
        break missingId;
      }

      id = R.id.connect;
      MaterialButton connect = ViewBindings.findChildViewById(rootView, id);
      if (connect == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.gps;
      TextView gps = ViewBindings.findChildViewById(rootView, id);
      if (gps == null) {
        break missingId;
      }

      id = R.id.imok;
      MaterialButton imok = ViewBindings.findChildViewById(rootView, id);
      if (imok == null) {
        break missingId;
      }

      id = R.id.laundry;
      TextView laundry = ViewBindings.findChildViewById(rootView, id);
      if (laundry == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.offBanner;
      TextView offBanner = ViewBindings.findChildViewById(rootView, id);
      if (offBanner == null) {
        break missingId;
      }

      id = R.id.offChange;
      MaterialButton offChange = ViewBindings.findChildViewById(rootView, id);
      if (offChange == null) {
        break missingId;
      }

      id = R.id.offDocs;
      MaterialButton offDocs = ViewBindings.findChildViewById(rootView, id);
      if (offDocs == null) {
        break missingId;
      }

      id = R.id.offEnd;
      MaterialButton offEnd = ViewBindings.findChildViewById(rootView, id);
      if (offEnd == null) {
        break missingId;
      }

      id = R.id.offNames;
      LinearLayout offNames = ViewBindings.findChildViewById(rootView, id);
      if (offNames == null) {
        break missingId;
      }

      id = R.id.offPin;
      TextInputEditText offPin = ViewBindings.findChildViewById(rootView, id);
      if (offPin == null) {
        break missingId;
      }

      id = R.id.offPinWrap;
      TextInputLayout offPinWrap = ViewBindings.findChildViewById(rootView, id);
      if (offPinWrap == null) {
        break missingId;
      }

      id = R.id.offQueued;
      TextView offQueued = ViewBindings.findChildViewById(rootView, id);
      if (offQueued == null) {
        break missingId;
      }

      id = R.id.offRun;
      TextView offRun = ViewBindings.findChildViewById(rootView, id);
      if (offRun == null) {
        break missingId;
      }

      id = R.id.offSignIn;
      MaterialButton offSignIn = ViewBindings.findChildViewById(rootView, id);
      if (offSignIn == null) {
        break missingId;
      }

      id = R.id.offSignOut;
      MaterialButton offSignOut = ViewBindings.findChildViewById(rootView, id);
      if (offSignOut == null) {
        break missingId;
      }

      id = R.id.offStopDone;
      MaterialButton offStopDone = ViewBindings.findChildViewById(rootView, id);
      if (offStopDone == null) {
        break missingId;
      }

      id = R.id.offWho;
      TextView offWho = ViewBindings.findChildViewById(rootView, id);
      if (offWho == null) {
        break missingId;
      }

      id = R.id.offline;
      // Several ids such as offline, okwrap, panel, setup and status are bound as containers, so
      // callers can switch whole groups of widgets at once through their visibility rather than
      // child by child.
      LinearLayout offline = ViewBindings.findChildViewById(rootView, id);
      if (offline == null) {
        break missingId;
      }

      id = R.id.okwrap;
      LinearLayout okwrap = ViewBindings.findChildViewById(rootView, id);
      if (okwrap == null) {
        break missingId;
      }

      id = R.id.panel;
      LinearLayout panel = ViewBindings.findChildViewById(rootView, id);
      if (panel == null) {
        break missingId;
      }

      id = R.id.reload;
      MaterialButton reload = ViewBindings.findChildViewById(rootView, id);
      if (reload == null) {
        break missingId;
      }

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.scan;
      MaterialButton scan = ViewBindings.findChildViewById(rootView, id);
      if (scan == null) {
        break missingId;
      }

      id = R.id.setup;
      ScrollView setup = ViewBindings.findChildViewById(rootView, id);
      if (setup == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.status;
      LinearLayout status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.token;
      TextInputEditText token = ViewBindings.findChildViewById(rootView, id);
      if (token == null) {
        break missingId;
      }

      id = R.id.url;
      TextInputEditText url = ViewBindings.findChildViewById(rootView, id);
      if (url == null) {
        break missingId;
      }

      id = R.id.vehicle;
      TextView vehicle = ViewBindings.findChildViewById(rootView, id);
      if (vehicle == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      id = R.id.webwrap;
      FrameLayout webwrap = ViewBindings.findChildViewById(rootView, id);
      if (webwrap == null) {
        break missingId;
      }

      // Reached only when all 36 lookups produced non-null views; the cast fails if the layout's
      // top element is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, about, battery, connect, detail, gps,
          imok, laundry, logo, offBanner, offChange, offDocs, offEnd, offNames, offPin, offPinWrap,
          offQueued, offRun, offSignIn, offSignOut, offStopDone, offWho, offline, okwrap, panel,
          reload, retry, scan, setup, state, status, token, url, vehicle, version, web, webwrap);
    }
    // The resource name is in the package:type/entry form, for example
    // com.garmelio.truck:id/offPin, which makes the missing view identifiable from the exception
    // alone.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception is used, so callers need no try block and a layout that lacks any
    // expected id fails as soon as it is bound rather than later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
