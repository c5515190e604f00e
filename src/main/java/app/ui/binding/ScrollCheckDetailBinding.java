/*
 * View-binding holder for the scroll_check_detail layout, built from a root ConstraintLayout and
 * six child views. inflate() always inflates unattached, optionally adds the view to the parent,
 * and then calls bind(). bind() resolves each child in order and reports the first absent one as a
 * NullPointerException. The fields are final and set once by the private constructor, so an
 * instance either has every view or is never created.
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

/**
 * Same lookups as ScrollCheckBinding, plus disagreeText, which is looked up between scrollText and
 * titleText.
 */
public final class ScrollCheckDetailBinding {
  public final CheckBox checkBox;

  public final TextView titleText;

  public final ScrollView scrollView;

  public final TextView agreeText;

  public final TextView scrollText;

  public final TextView disagreeText;

  private final ConstraintLayout rootView;
  /**
   * Private, so instances come only from bind(), which guarantees that no argument is null.
   */
  private ScrollCheckDetailBinding(final ConstraintLayout rootView,
      final CheckBox checkBox, final ScrollView scrollView,
      final TextView agreeText, final TextView  scrollText,
      final TextView disagreeText, final TextView titleText) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.scrollText = scrollText;
    this.disagreeText = disagreeText;
    this.titleText = titleText;
    this.scrollView = scrollView;
    this.agreeText = agreeText;
  }

  /**
   * Returns the inflated root itself, never the parent given to inflate().
   */
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ScrollCheckDetailBinding inflate(final LayoutInflater inflater,
      final ViewGroup parent, final boolean attachToParent) {
    // Passing false and adding the view afterward returns the inflated view rather than the
    // parent. With attachToParent true and a null parent, addView throws before bind() runs.
    final View root = inflater.inflate(R.layout.scroll_check_detail, parent, false);
    // The view joins the parent before bind() checks its children, so it stays in the parent even
    // if bind() then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ScrollCheckDetailBinding bind(final View rootView) {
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

      // Because this lookup comes after text_body, a layout missing both text_body and
      // text_disagree reports only text_body.
      id = R.id.text_disagree;
      final TextView disagreeText = ViewBindings.findChildViewById(rootView, id);
      if (disagreeText == null) {
        break missingId;
      }

      id = R.id.share_title;
      final TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException after all six
      // children were found.
      return new ScrollCheckDetailBinding((ConstraintLayout) rootView, checkBox, scrollView,
          agreeText, scrollText, disagreeText, titleText);
    }
    // id names the lookup that failed. For instance, if only share_title is missing, the first
    // five lookups pass and the message names share_title.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
