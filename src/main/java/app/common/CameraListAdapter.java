package app.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;

import java.util.ArrayList;
import java.util.Objects;

import app.cast.CastMode;
import app.media.CameraMirrorFragment;

/**
 * The rows of the camera picker. The camera in use (front, back or an external one, after
 * castMode) is shown selected; a tap hands the row's name and device id to the callback.
 */
public class CameraListAdapter extends RecyclerView.Adapter<CameraListAdapter.CameraViewHolder> {
    private final Activity activity;
    private final ArrayList<UsbCameraInfo> cameras;
    private final CastMode castMode;
    private final CameraMirrorFragment.CameraSelectCallback callback;

    public CameraListAdapter(Activity activity, ArrayList<UsbCameraInfo> cameras, CastMode castMode,
                             CameraMirrorFragment.CameraSelectCallback callback) {
        this.activity = activity;
        this.cameras = cameras;
        this.castMode = castMode;
        this.callback = callback;
    }

    static class CameraViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;

        CameraViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.camera_name);
        }
    }

    @NonNull
    @Override
    public CameraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_camera, parent, false);
        return new CameraViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CameraViewHolder holder, int position) {
        UsbCameraInfo camera = cameras.get(position);
        holder.nameView.setText(camera.getName());
        holder.nameView.setSelected(isInUse(camera));
        holder.itemView.setOnClickListener(v -> callback.onCameraSelected(camera.getName(), camera.getDeviceId()));
    }

    private boolean isInUse(UsbCameraInfo camera) {
        boolean front = Objects.equals(camera.getName(), activity.getString(R.string.front_camera));
        boolean back = Objects.equals(camera.getName(), activity.getString(R.string.back_camera));
        switch (castMode) {
            case WEB_RTC_CAMERA_FRONT:
            case TCP_CAMERA_FRONT:
                return front;
            case WEB_RTC_CAMERA_EXTERNAL:
                return !front && !back;
            default:
                return back;
        }
    }

    @Override
    public int getItemCount() {
        return cameras.size();
    }
}
