/*
 * View binding for fragment_privacy, built without data binding. inflate creates the layout, and
 * bind looks up four required views by id. bind either returns a binding holding all four views or
 * throws with the name of the first view it could not find, so no field is ever null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.brarovex.qshare.R;

/**
 * Binds the privacy page: its heading, the HTML body and the accept and decline buttons.
 */
public final class PrivacyBinding {
  public final TextView titleText;

  public final TextView bodyText;

  public final Button acceptButton;

  public final Button declineButton;

  private final ConstraintLayout rootView;

  private PrivacyBinding(final ConstraintLayout rootView, final TextView titleText,
      final TextView bodyText, final Button acceptButton, final Button declineButton) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.bodyText = bodyText;
    this.acceptButton = acceptButton;
    this.declineButton = declineButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static PrivacyBinding inflate(final LayoutInflater inflater,
      final ViewGroup parent, final boolean attachToParent) {
    // Inflated with attach false and then added by hand, so root is the layout's own view rather
    // than the parent LayoutInflater returns when it attaches.
    final View root = inflater.inflate(R.layout.fragment_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * As in ScrollInfoBinding, the first view that is missing is reported by its resource name.
   */
  public static PrivacyBinding bind(final View rootView) {
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still holds the id of the missing view.
      // findChildViewById searches the views below rootView.
      id = R.id.tv_title;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.text_body;
      final TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.btn_accept;
      final Button acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.btn_decline;
      final Button declineButton = ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      // The root view must be a ConstraintLayout; any other type makes this cast throw
      // ClassCastException.
      return new PrivacyBinding((ConstraintLayout) rootView, titleText, bodyText, acceptButton,
          declineButton);
    }
    // getResourceName gives package:id/name, so a missing btn_accept gives a message ending in
    // id/btn_accept.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
