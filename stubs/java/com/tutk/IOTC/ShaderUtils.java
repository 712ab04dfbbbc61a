// Stand-in for ShaderUtils of the dashcam's P2P video SDK: the GLES2 shaders and program helper that MonitorMediacodec uses.
package com.tutk.IOTC;

import android.opengl.GLES20;
import android.util.Log;

public class ShaderUtils {

    private static final String TAG = "ShaderUtils";

    /** Position in av_Position, texture coordinate in af_Position. */
    public static String vertex_base =
            "attribute vec4 av_Position;\n" +
            "attribute vec2 af_Position;\n" +
            "varying vec2 v_texPosition;\n" +
            "void main() {\n" +
            "    gl_Position = av_Position;\n" +
            "    v_texPosition = af_Position;\n" +
            "}\n";

    /** Samples the decoder's external (OES) texture through sTexture. */
    public static String fragment_mediacodec =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 v_texPosition;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, v_texPosition);\n" +
            "}\n";

    /** Draws black, for when no picture is shown. */
    public static String fragment_no =
            "precision mediump float;\n" +
            "varying vec2 v_texPosition;\n" +
            "void main() {\n" +
            "    gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "}\n";

    /** Compiles and links the two shaders; 0 when either step fails. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertex == 0) {
            return 0;
        }
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragment == 0) {
            GLES20.glDeleteShader(vertex);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            return 0;
        }
        GLES20.glAttachShader(program, vertex);
        checkGlError("glAttachShader");
        GLES20.glAttachShader(program, fragment);
        checkGlError("glAttachShader");
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }
}
