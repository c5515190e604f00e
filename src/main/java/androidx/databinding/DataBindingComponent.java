package androidx.databinding;

/**
 * The per-app component interface that the data-binding compiler generates. The app declares no
 * BindingAdapter methods, so it has no members.
 */
public interface DataBindingComponent {
}
