/*
 * Data-binding holder for the document scan screen, keeping eleven views as public final fields:
 * buttons, images, a scanner view, a title and three ConstraintLayouts. No inflate helper is
 * declared, so instances come only from a subclass constructor. Fields are assigned once and never
 * change.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.brarovex.qshare.imageprocessing.view.DocScannerView;

public abstract class DocScanBinding extends ViewDataBinding {
  public final Button cancelButton;

  public final Button confirmButton;

  public final ConstraintLayout bottomLayout;

  public final Button rotateButton;

  public final ImageView backIcon;

  public final ImageView resultImage;

  public final DocScannerView scannerView;

  public final Button retakeButton;

  public final ConstraintLayout rootLayout;

  public final TextView titleText;

  public final ConstraintLayout toolbarLayout;

  /**
   * Parameter order differs from field order, and four Buttons and three ConstraintLayouts share
   * types, so a subclass must match each argument to its field purely by position.
   */
  protected DocScanBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button cancelButton, ImageView backIcon, Button confirmButton, DocScannerView scannerView,
      ImageView resultImage, ConstraintLayout toolbarLayout, Button rotateButton, Button retakeButton,
      TextView titleText, ConstraintLayout bottomLayout, ConstraintLayout rootLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelButton = cancelButton;
    this.backIcon = backIcon;
    this.confirmButton = confirmButton;
    this.scannerView = scannerView;
    this.resultImage = resultImage;
    this.toolbarLayout = toolbarLayout;
    this.rotateButton = rotateButton;
    this.retakeButton = retakeButton;
    this.titleText = titleText;
    this.bottomLayout = bottomLayout;
    this.rootLayout = rootLayout;
  }
}
