/*
 * View-binding holder for the scroll_info layout, built from a root ConstraintLayout, a scroll
 * view and three text views. inflate() inflates without attaching, adds the view to the parent
 * only on request, and then calls bind(). bind() finds the four children in a fixed order and
 * builds the holder, or throws naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.brarovex.qshare.R;

public final class ScrollInfoBinding {
  public final TextView bodyText;

  public final TextView titleText;

  public final ScrollView scrollView;

  public final TextView agreeText;

  private final ConstraintLayout rootView;

  /**
   * Only bind() calls this, after all four lookups have succeeded, so no field is ever null.
   */
  private ScrollInfoBinding(final ConstraintLayout rootView,
      final ScrollView scrollView, final TextView agreeText,
      final TextView bodyText, final TextView titleText) {
    this.rootView = rootView;
    this.bodyText = bodyText;
    this.titleText = titleText;
    this.scrollView = scrollView;
    this.agreeText = agreeText;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ScrollInfoBinding inflate(final LayoutInflater inflater,
      final ViewGroup parent, final boolean attachToParent) {
    // Inflating unattached returns the inflated view, not the parent. A true attachToParent with a
    // null parent makes addView throw.
    final View root = inflater.inflate(R.layout.scroll_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Unlike the other scroll bindings, there is no check box here, so the search starts at
   * scroll_view.
   */
  public static ScrollInfoBinding bind(final View rootView) {
    // Looks up each child in turn; the first one missing is reported by its resource name.
    int id;
    missingId: {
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
      final TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.share_title;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout; a root of any other type fails with
      // ClassCastException here.
      return new ScrollInfoBinding((ConstraintLayout) rootView, scrollView, agreeText, bodyText,
          titleText);
    }
    // id holds the lookup that failed; with both text_agree and share_title missing, the message
    // names text_agree, the earlier one.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
