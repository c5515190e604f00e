package com.brarovex.qshare.bean.cast.HostTouch;

import app.cast.CastMessages;
import app.cast.ConnectionManager;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brarovex.qshare.bean.peer.HostInfo;

import logging.Logger;

/**
 * Maps touches between the phone screen, a fixed 1920x1080 virtual display and the host screen.
 * Each step fits the phone image to one axis and centres it on the other.
 */
public class HostTouchController {
    /* Virtual Display 宽 ， 高 */
    private final float VIRTUAL_DISPLAY_WIDTH = 1920f;
    private final float VIRTUAL_DISPLAY_HEIGHT = 1080f;

    /* Virtual Display 画面缩放比例 */
    private float SCALE_FROM_PHONE_TO_VIRTUAL_DISPLAY_CONTENT = 0f;

    /* Virtual Display 画面位置 */
    public float virtualContentX = 0f;
    private float VIRTUAL_DISPLAY_CONTENT_Y_START = 0f;

    /* Virtual Display 画面宽, 高 */
    private float VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_WIDTH = 0f;
    private float VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_HEIGHT = 0f;

    /* Context to get WindowManager */
    private Context mContext;

    /**
     * Set from HostInfo in initBasicInfo; these stay false and 0 if HostInfo is null.
     */
    private boolean mIsLandscapeHost;
    private float HOST_SCREEN_WIDTH;
    private float HOST_SCREEN_HEIGHT;
    public float phoneWidth;
    public float phoneHeight;
    public float renderScale = 0f; // 定义渲染缩放比例
    // Host Screen上的渲染偏移量
    private float CLIENT_RENDERED_X_OFFSET_ON_HOST_SCREEN = 0f;
    private float CLIENT_RENDERED_Y_OFFSET_ON_HOST_SCREEN = 0f;
    // Host Screen上的渲染宽度和高度
    private float CLIENT_RENDERED_WIDTH_ON_HOST_SCREEN = 0f;
    private float CLIENT_RENDERED_HEIGHT_ON_HOST_SCREEN = 0f;

    private PointF mHostCoord;
    /**
     * Set only in the LEFT, RIGHT branch and read by mapPhoneToHost for portrait phones and for
     * landscape phones narrower than a landscape host; otherwise it keeps its previous value, 0 at
     * first.
     */
    private float mInvRenderedWidthScale;// 宽度缩放比例的倒数
    /**
     * Set only in the UP, DOWN branch, as the content scale times virtualHeightRatio. It is read
     * for landscape phones on a landscape host that are at least as wide as it.
     */
    private float mInvRenderedHeightScale;

    public float virtualWidthRatio;
    public float virtualHeightRatio;

    /**
     * All scales are computed here once. initBasicInfo is public, so it can be run again to
     * recompute them.
     */
    public HostTouchController(Context context) {
        mContext = context;

        initBasicInfo();
    }

    /**
     * Each early return leaves the derived fields unchanged, so a first call that returns early
     * leaves them all at 0.
     */
    public void initBasicInfo() {
        Logger.d("initBasicInfo");
        HostInfo hostInfo = ConnectionManager.getInstance().getHostInfo();

        if (hostInfo != null) {
            mIsLandscapeHost = hostInfo.getIsLandscape();
            HOST_SCREEN_WIDTH = hostInfo.getScreenWidth();
            HOST_SCREEN_HEIGHT = hostInfo.getScreenHeight();
        } else {
            Logger.w("hostInfo is null");
            return;
        }

        /* ================= 在这里获取并计算客户端设备参数 ================ */
        if (mContext == null) {
            Logger.w("mContext is null, cannot get WindowManager, return");
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            Logger.e("WindowManager is null! Cannot get screen metrics, return");
            return;
        }
        // getRealMetrics gives the full display size in the current orientation, including system
        // bars.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        phoneWidth = metrics.widthPixels;
        phoneHeight = metrics.heightPixels;

        boolean orientationFlag = false; // 手机原方向标志
        if (phoneWidth > phoneHeight) {
            orientationFlag = true; // 宽度大于高度视为横向（这里是基于客户端自身的尺寸判断）
        }
        // This is sent before the host size check, so it goes out even when the host dimensions
        // are invalid. It carries the measured size, before any swap.
        CastMessages.sendResolutionChange((int) phoneWidth, (int) phoneHeight);

        /* 需要知道 HOST_SCREEN_WIDTH 以及 HOST_SCREEN_HEIGHT for check zero condition. */
        if (HOST_SCREEN_WIDTH <= 0 || HOST_SCREEN_HEIGHT <= 0) {
            // The host ratio below divides by the host height, so this check must come before it.
            Logger.e("Host screen dimensions are invalid: %f x %f", HOST_SCREEN_WIDTH, HOST_SCREEN_HEIGHT);
            return;
        }

        /* ================= 计算客户端设备，Host信息 ================ */
        double cientRatio = (double) phoneWidth / phoneHeight;
        // A 1920x1080 host gives about 1.78.
        double hostRatio = (double) HOST_SCREEN_WIDTH / HOST_SCREEN_HEIGHT; // 使用 HOST_SCREEN_WIDTH/H

        final double virtualRatio = (double) VIRTUAL_DISPLAY_WIDTH / VIRTUAL_DISPLAY_HEIGHT;

        // 確定 Virtual Display 內容縮放比例
        if (cientRatio < virtualRatio) {
            SCALE_FROM_PHONE_TO_VIRTUAL_DISPLAY_CONTENT = VIRTUAL_DISPLAY_HEIGHT / phoneHeight;
            VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_HEIGHT = VIRTUAL_DISPLAY_HEIGHT;
            VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_WIDTH = phoneWidth * SCALE_FROM_PHONE_TO_VIRTUAL_DISPLAY_CONTENT;
            virtualContentX = (VIRTUAL_DISPLAY_WIDTH - VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_WIDTH) / 2f;
            VIRTUAL_DISPLAY_CONTENT_Y_START = 0f;
        } else {
            // For a 2400x1080 phone: scale 1920/2400 = 0.8, content 1920x864, Y start (1080 - 864)
            // / 2 = 108.
            SCALE_FROM_PHONE_TO_VIRTUAL_DISPLAY_CONTENT = VIRTUAL_DISPLAY_WIDTH / phoneWidth;
            VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_WIDTH = VIRTUAL_DISPLAY_WIDTH;
            VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_HEIGHT = phoneHeight * SCALE_FROM_PHONE_TO_VIRTUAL_DISPLAY_CONTENT;
            virtualContentX = 0f;
            VIRTUAL_DISPLAY_CONTENT_Y_START = (VIRTUAL_DISPLAY_HEIGHT - VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_HEIGHT) / 2f;
        }

        /* ================= 根據 CLIENT 及 Host 比例，計算從 CLIENT 渲染到 Host Screen 的縮放比例及偏移量 ================ */
        if (cientRatio < hostRatio || !mIsLandscapeHost) {
            // A portrait host always takes this branch. For a 1080x2400 phone on a 1920x1080 host:
            // renderScale 0.45, rendered size 486x1080, X offset 717, inverse width scale 1080/486
            // ≈ 2.22.
            Logger.d("LEFT, RIGHT");

            this.renderScale = HOST_SCREEN_HEIGHT / phoneHeight;
            this.virtualWidthRatio = phoneWidth / VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_WIDTH;

            CLIENT_RENDERED_HEIGHT_ON_HOST_SCREEN = HOST_SCREEN_HEIGHT;

            CLIENT_RENDERED_WIDTH_ON_HOST_SCREEN = phoneWidth * renderScale;
            CLIENT_RENDERED_X_OFFSET_ON_HOST_SCREEN = (HOST_SCREEN_WIDTH - CLIENT_RENDERED_WIDTH_ON_HOST_SCREEN) / 2f;
            CLIENT_RENDERED_Y_OFFSET_ON_HOST_SCREEN = 0f;

            // Calculate and store the inverse rendered width scale for reuse
            mInvRenderedWidthScale = phoneWidth / CLIENT_RENDERED_WIDTH_ON_HOST_SCREEN;
        } else {
            // For a 2400x1080 phone on a 1920x1080 host: renderScale 0.8, virtualHeightRatio
            // 1080/864 = 1.25, rendered size 1920x864, Y offset 108, inverse height scale 0.8 ×
            // 1.25 = 1.0.
            Logger.d("UP, DOWN");
            this.renderScale = HOST_SCREEN_WIDTH / phoneWidth;
            this.virtualHeightRatio = phoneHeight / VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_HEIGHT;

            CLIENT_RENDERED_WIDTH_ON_HOST_SCREEN = HOST_SCREEN_WIDTH;
            CLIENT_RENDERED_HEIGHT_ON_HOST_SCREEN = phoneHeight * renderScale;
            CLIENT_RENDERED_X_OFFSET_ON_HOST_SCREEN = 0f;
            CLIENT_RENDERED_Y_OFFSET_ON_HOST_SCREEN = (HOST_SCREEN_HEIGHT - CLIENT_RENDERED_HEIGHT_ON_HOST_SCREEN) / 2f;

            // Vertical scale combining the virtual display content scale and the height ratio
            mInvRenderedHeightScale = SCALE_FROM_PHONE_TO_VIRTUAL_DISPLAY_CONTENT * virtualHeightRatio;
        }

        // Last, determinate PhoneHeight, and PhoneWidth
        if (orientationFlag && !mIsLandscapeHost) {
            // 判斷完 LEFT||RIGHT, 或 UP||DOWN 後，利用 boolean
            float tempWidth = phoneWidth;
            // The swap must come after the scale math above, which needs the measured size.
            // mapPhoneToHost then divides by the swapped values.
            phoneWidth = phoneHeight;
            phoneHeight = tempWidth;
            Logger.d("width: " + phoneWidth + ", height: " + phoneHeight);
        }

        // Log computed values for verification
        Logger.d("### Client Information ###");
        Logger.d("Client original dimensions (based on current orientation): %f x %f", phoneWidth, phoneHeight);
        Logger.d("Host screen dimensions: %f x %f", HOST_SCREEN_WIDTH, HOST_SCREEN_HEIGHT);

        Logger.d("### Aspect Ratio Calculations ###");
        Logger.d("Client aspect ratio: %.4f", cientRatio);
        Logger.d("Host screen aspect ratio: %.4f", hostRatio);
        Logger.d("Virtual display aspect ratio: %.4f", ((double) VIRTUAL_DISPLAY_WIDTH / VIRTUAL_DISPLAY_HEIGHT));

        Logger.d("### Virtual Display Content Parameters ###");
        Logger.d("VD content scale: %.4f", SCALE_FROM_PHONE_TO_VIRTUAL_DISPLAY_CONTENT);
        Logger.d("VD content effective size: %.2f x %.2f", VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_WIDTH, VIRTUAL_DISPLAY_CONTENT_EFFECTIVE_HEIGHT);
        Logger.d("VD content start coordinates: X=%.2f, Y=%.2f", virtualContentX, VIRTUAL_DISPLAY_CONTENT_Y_START);

        Logger.d("### Host Screen Render Parameters ###");
        Logger.d("Render scale: %.4f", renderScale);
        Logger.d("Rendered size: %.2f x %.2f", CLIENT_RENDERED_WIDTH_ON_HOST_SCREEN, CLIENT_RENDERED_HEIGHT_ON_HOST_SCREEN);
        Logger.d("Render offsets: X=%.2f, Y=%.2f", CLIENT_RENDERED_X_OFFSET_ON_HOST_SCREEN, CLIENT_RENDERED_Y_OFFSET_ON_HOST_SCREEN);
    }

    /* mapcoord */
    public boolean mapPhoneToHost(float mPhoneX, float mPhoneY, boolean isXPortrait, PointF hostTouchPosition) {

        // Writes the mapped point into hostTouchPosition, which must be non-null, and returns
        // true; when it returns false, the point is left unchanged. Example: x 540 of phone width
        // 1080 on a 1920-wide host gives 960.
        float host_x = (mPhoneX / phoneWidth) * HOST_SCREEN_WIDTH; // 縮放手機資料為Host資料
        float host_y = (mPhoneY / phoneHeight) * HOST_SCREEN_HEIGHT;

        // 越界判斷
        if (host_x < 0 || host_y < 0) {
            // Only negative values are rejected; values beyond the screen size pass through.
            Logger.w("< 0, return");
            return false;
        }
        Logger.d("isPhonePortrait: " + isXPortrait);

        // Any portrait phone takes this branch, whatever the host orientation, and so does a
        // landscape phone narrower than a landscape host, which initBasicInfo also fits to the
        // host's height. Exactly one of the three branches runs.
        if ((isXPortrait && mIsLandscapeHost) || (isXPortrait && !mIsLandscapeHost)
                || (mIsLandscapeHost && (double) phoneWidth / phoneHeight < (double) HOST_SCREEN_WIDTH / HOST_SCREEN_HEIGHT)) {
            // 如果手機是垂直模式，將 x 座標調整
            // 先轉成手機的 x
            float clientTouchX = (host_x - CLIENT_RENDERED_X_OFFSET_ON_HOST_SCREEN) * mInvRenderedWidthScale;

            // This undoes the centring offset and the scale: (960 - 717) × 2.22 ≈ 540. Y is passed
            // through unmapped.
            if (clientTouchX < 0) {
                Logger.w("< 0, return");
                return false;
            }
            hostTouchPosition.set(clientTouchX, mPhoneY);
        } else if (mIsLandscapeHost && !isXPortrait) {
            // 如果手機是水平模式，電腦是水平模式，將 y 座標調整
            // 先轉成手機的 y
            float clientTouchY = (host_y - CLIENT_RENDERED_Y_OFFSET_ON_HOST_SCREEN) / renderScale * mInvRenderedHeightScale;
            // For the landscape example: (540 - 108) / 0.8 × 1.0 = 540. X is passed through
            // unmapped.
            if (clientTouchY < 0) {
                Logger.w("< 0, return");
                return false;
            }
            hostTouchPosition.set(mPhoneX, clientTouchY);
        } else if (!mIsLandscapeHost && !isXPortrait) {
            // 如果手機是水平模式，電腦是垂直模式，進行翻轉
            hostTouchPosition.set(phoneHeight - mPhoneY, mPhoneX);
        }

        // The rotating branch has no bounds check and always returns true. With phoneHeight 2400,
        // phone point (100, 300) becomes (2100, 100).
        Logger.d("result: " + hostTouchPosition.x + ", " + hostTouchPosition.y);
        return true;
    }

}
