// Stand-in for qyJniApi, the native panorama renderer's interface: keeps the view parameters it is given and draws nothing.
package com.SPWipet.Jni;

public class qyJniApi {

    public static String sRootDir = "";

    private static boolean initialized;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int currentView;
    private static float cameraPitch;
    private static float cameraYaw;
    private static float cameraRoll;
    private static float scale = 1.0f;
    private static float spanAngle = 301.0f;
    private static float step;
    private static float[] targetPos = new float[3];
    private static float[] targetScale = {1.0f, 1.0f, 1.0f};

    public qyJniApi() {
    }

    public static String getRootPath(String dir) {
        return dir;
    }

    public static synchronized int Initialize(String rootPath) {
        initialized = true;
        return 0;
    }

    public static synchronized void Destroy() {
        initialized = false;
    }

    /** No native renderer: nothing is drawn. */
    public static synchronized void Render() {
    }

    public static synchronized void SetViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public static synchronized void MakeVisible(int view, int visible) {
        if (visible != 0) {
            currentView = view;
        }
    }

    public static synchronized void MakeCurrent(int view) {
        currentView = view;
    }

    public static synchronized void MoveTarget(float x, float y, float z) {
        targetPos = new float[]{x, y, z};
    }

    public static synchronized void ScaleTarget(float x, float y, float z) {
        targetScale = new float[]{x, y, z};
    }

    public static synchronized void MoveCameraEx(float pitch, float yaw, float roll) {
        cameraPitch = pitch;
        cameraYaw = yaw;
        cameraRoll = roll;
    }

    public static synchronized void Scale(float ratio) {
        scale *= ratio;
    }

    public static synchronized float GetScale() {
        return scale;
    }

    public static synchronized float GetSpanAg() {
        return spanAngle;
    }

    public static synchronized void SetSpanAg(float angle) {
        spanAngle = angle;
    }

    public static synchronized float GetStep() {
        return step;
    }

    public static synchronized void SetStep(float s) {
        step = s;
    }

    public static synchronized float[] GetTargetPos() {
        return targetPos.clone();
    }

    public static synchronized float[] GetTargetScale() {
        return targetScale.clone();
    }

    public static synchronized float GetCameraPitch() {
        return cameraPitch;
    }

    public static synchronized float GetCameraYaw() {
        return cameraYaw;
    }

    public static synchronized float GetCameraRoll() {
        return cameraRoll;
    }
}
