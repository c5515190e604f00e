/*
 * Data-binding holder for the fragment_ble_search layout, keeping nine views as public final
 * fields: images, texts, a progress bar, a RecyclerView and a ConstraintLayout. Unlike the
 * parentless inflate helpers elsewhere, inflate here takes a parent and an attach flag and passes
 * both through to ViewDataBinding.inflateInternal. The three-argument form only adds the default
 * binding component.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;

public abstract class ListScreenBinding extends ViewDataBinding {
  public final ImageView actionImage;

  public final ImageView avatarImage;

  public final ImageView returnImage;

  public final TextView emptyText;

  public final TextView footerText;

  public final RecyclerView itemList;

  public final ProgressBar progressBar;

  public final ConstraintLayout rootLayout;

  public final TextView titleText;

  /**
   * Parameter order differs from field order, and three ImageViews and three TextViews share
   * types, so only argument position keeps them apart.
   */
  protected ListScreenBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView actionImage, ImageView avatarImage, TextView emptyText, ProgressBar progressBar,
      RecyclerView itemList, ImageView returnImage, TextView footerText,
      ConstraintLayout rootLayout, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionImage = actionImage;
    this.avatarImage = avatarImage;
    this.returnImage = returnImage;
    this.emptyText = emptyText;
    this.footerText = footerText;
    this.itemList = itemList;
    this.progressBar = progressBar;
    this.rootLayout = rootLayout;
    this.titleText = titleText;
  }

  /**
   * When attachToRoot is true, the inflated view is added to root; when it is false, root may
   * still be used for layout parameters and the caller attaches the view later.
   */
  public static ListScreenBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ListScreenBinding inflate(final LayoutInflater inflater,
      final ViewGroup root, final boolean attachToRoot,
      final Object bindingComponent) {
    // Both the root and the attach flag go straight to inflateInternal, so this overload shares
    // the attach behaviour of LayoutInflater.inflate.
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_ble_search, root, attachToRoot, bindingComponent);
  }

}
