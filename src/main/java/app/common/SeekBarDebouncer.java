package app.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

/**
 * SeekBar listener that reports a progress change only once the bar has rested for DELAY_MS, so
 * a drag sends one value instead of one per step. Letting go of the bar reports at once.
 */
public abstract class SeekBarDebouncer implements SeekBar.OnSeekBarChangeListener {
    private static final long DELAY_MS = 300L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    protected abstract void onDelayedProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser);

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = () -> {
            pending = null;
            onDelayedProgressChanged(seekBar, progress, fromUser);
        };
        handler.postDelayed(pending, DELAY_MS);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending.run();
        }
    }
}
