/*
 * Data-binding holder for the camera preview screen, keeping five views in public final fields
 * that are set once by the constructor. The static inflate overloads inflate the
 * fragment_rtsp_camera layout with no parent. ViewDataBinding.inflateInternal returns the concrete
 * binding for that layout, and the one-argument form only supplies the default binding component.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brarovex.qshare.R;
import com.pedro.library.view.OpenGlView;

public abstract class CameraPreviewBinding extends ViewDataBinding {
  public final ConstraintLayout controlsLayout;

  public final TextView captionText;

  public final ImageView backIcon;

  public final OpenGlView previewView;

  public final ConstraintLayout rootLayout;

  /**
   * Subclasses pass views already resolved from the layout. Parameter order differs from field
   * order, and two parameters are ConstraintLayouts, so arguments must be matched by position.
   */
  protected CameraPreviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView backIcon, TextView captionText, OpenGlView previewView,
      ConstraintLayout controlsLayout, ConstraintLayout rootLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.controlsLayout = controlsLayout;
    this.captionText = captionText;
    this.backIcon = backIcon;
    this.previewView = previewView;
    this.rootLayout = rootLayout;
  }

  public static CameraPreviewBinding inflate(final LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static CameraPreviewBinding inflate(final LayoutInflater inflater,
      final Object bindingComponent) {
    // A null parent with attach set to false leaves the inflated root unattached, so the caller
    // must add getRoot() to a container itself.
    return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_rtsp_camera, null, false, bindingComponent);
  }

}
