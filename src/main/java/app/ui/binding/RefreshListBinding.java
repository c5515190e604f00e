/*
 * Data-binding holder for the fragment_photo_lib layout. It keeps eleven views as public final
 * fields: texts, a button, a toggle, a RecyclerView inside a SwipeRefreshLayout, and two
 * ConstraintLayouts. The constructor assigns each field once from its positional argument. The
 * single-argument inflate supplies the default component and delegates to the deprecated overload,
 * which inflates with no parent and returns the concrete binding for that layout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brarovex.qshare.R;

public abstract class RefreshListBinding extends ViewDataBinding {
  public final ImageView backIcon;

  public final Button actionButton;

  public final TextView selectText;

  public final TextView hintText;

  public final ConstraintLayout headerLayout;

  public final RecyclerView itemList;

  public final ConstraintLayout contentLayout;

  public final SwipeRefreshLayout refreshLayout;

  public final TextView statusText;

  public final TextView titleText;

  /**
   * toggleButton receives the select_all_toggle view in the subclass mapping, matched by slot
   * rather than by this field's name.
   */
  public final ToggleButton toggleButton;

  /**
   * Parameters arrive in a different order than the fields are declared, and several share a
   * type, so position alone decides which field each one fills.
   */
  protected RefreshListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView backIcon, ConstraintLayout headerLayout, TextView hintText, Button actionButton,
      RecyclerView itemList, TextView selectText, ToggleButton toggleButton, TextView statusText,
      SwipeRefreshLayout refreshLayout, TextView titleText, ConstraintLayout contentLayout) {
    // Assignment order here is free, because each field takes only its own parameter, and all must
    // be set before the constructor ends since they are final.
    super(_bindingComponent, _root, _localFieldCount);
    this.backIcon = backIcon;
    this.hintText = hintText;
    this.headerLayout = headerLayout;
    this.titleText = titleText;
    this.actionButton = actionButton;
    this.itemList = itemList;
    this.selectText = selectText;
    this.toggleButton = toggleButton;
    this.statusText = statusText;
    this.refreshLayout = refreshLayout;
    this.contentLayout = contentLayout;
  }

  /**
   * Supplies the default binding component, so most callers need only an inflater.
   */
  public static RefreshListBinding inflate(final LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static RefreshListBinding inflate(final LayoutInflater inflater,
      final Object bindingComponent) {
    // The inflated root has no parent until the caller adds getRoot() to a container.
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_photo_lib, null, false, bindingComponent);
  }

}
