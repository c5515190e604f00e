/*
 * View-binding holder for the scroll_check layout that resolves a check box, a scroll view and
 * three text views under a root ConstraintLayout. inflate() inflates without attaching, adds the
 * root to the parent only when asked, then hands off to bind(). bind() looks up the children in a
 * fixed order and either builds the holder or throws, naming the first missing id. No state exists
 * beyond the final view fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.brarovex.qshare.R;

public final class ScrollCheckBinding {
  public final CheckBox checkBox;

  public final TextView titleText;

  public final ScrollView scrollView;

  public final TextView agreeText;

  public final TextView scrollText;

  /**
   * The same view that bind() received, cast to ConstraintLayout; getRoot() exposes it.
   */
  private final ConstraintLayout rootView;
  private ScrollCheckBinding(final ConstraintLayout rootView,
      final CheckBox checkBox, final ScrollView scrollView,
      final TextView agreeText, final TextView  scrollText,
      final TextView titleText) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.scrollText = scrollText;
    this.titleText = titleText;
    this.scrollView = scrollView;
    this.agreeText = agreeText;
  }

  /**
   * Returns the inflated root, not the parent passed to inflate().
   */
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ScrollCheckBinding inflate(final LayoutInflater inflater,
      final ViewGroup parent, final boolean attachToParent) {
    // Inflating with attachToRoot false means the inflated view itself is returned rather than the
    // parent. When attachToParent is true, parent must be non-null or addView throws.
    final View root = inflater.inflate(R.layout.scroll_check, parent, false);
    // The view is added before bind() checks its children, so a missing child still leaves the new
    // view inside the parent when the exception is thrown.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ScrollCheckBinding bind(final View rootView) {
    // Looks up each child in turn; the first one missing is reported by its resource name.
    int id;
    missingId: {
      id = R.id.check_box;
      final CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      final ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.text_agree;
      final TextView agreeText = ViewBindings.findChildViewById(rootView, id);
      if (agreeText == null) {
        break missingId;
      }

      id = R.id.text_body;
      final TextView scrollText = ViewBindings.findChildViewById(rootView, id);
      if (scrollText == null) {
        break missingId;
      }

      id = R.id.share_title;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast expects the root to be a ConstraintLayout; any other type fails here with
      // ClassCastException, even after all five children were found.
      return new ScrollCheckBinding((ConstraintLayout) rootView, checkBox, scrollView,
          agreeText, scrollText, titleText);
    }
    // id still holds the last lookup tried. If check_box is found but scroll_view is not, the
    // message names scroll_view. If check_box and text_body are both missing, only check_box is
    // reported, because the search stops at the first failure.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
