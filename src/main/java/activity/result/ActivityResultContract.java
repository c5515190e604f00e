/*
 * Base for typed launch contracts. A subclass turns an input into an Intent to launch, and parses
 * the returned result code and Intent into its output type.
 */
package activity.result;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityResultContract<I, O> {

  
  public ActivityResultContract() {
  }

  
  public abstract Intent createIntent(Context context, I input);

  
  /**
   * By default there is no immediate answer, so this returns null.
   */
  public ActivityResultContract.Result<O> getSynchronousResult(Context context, I input) {
    Intrinsics.checkNotNullParameter(context, "context");
    return null;
  }

  
  public abstract O parseResult(int resultCode, Intent intent);

  
  public static final class Result<T> {
    private final T value;

    public Result(T value) {
      this.value = value;
    }

    public final T getValue() {
      return this.value;
    }
  }
}
