package app.cast;

/**
 * AppConfig uses WEB_RTC_CAMERA as both the default and the reset value for the camera type.
 */
public enum CastMode {
    WEB_RTC_MIRROR, WEB_RTC_CAST, WEB_RTC_CAMERA, WEB_RTC_CAMERA_FRONT, WEB_RTC_CAMERA_EXTERNAL,
    TCP_MIRROR, TCP_CAST, TCP_CAMERA, TCP_CAMERA_FRONT, RTSP_CAMERA, RTSP_CAST
}
