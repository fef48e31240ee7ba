/*
 * Lets Robolectric tests feed invented faces to code that uses android.media.FaceDetector: the
 * constructor records the requested size, and findFaces copies the queued entries into the
 * caller's array. The fields faces, calls and size are static and shared by every detector, and
 * nothing here clears them, so each test must reset them itself.
 */
package com.garralio.trollphoto;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's face detector, which Robolectric lacks: reports the faces a test
 * gives, as {midpoint x, midpoint y, eye distance} in the detector's (half-size) pixels.
 */
@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    public static final List<float[]> faces = new ArrayList<float[]>();
    public static int calls;
    /** The size of the last picture searched, as "WxH". */
    public static String size;

    @RealObject
    FaceDetector real;

    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
        size = width + "x" + height;
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) {
        calls++;
        // Stops when either the queued faces or the caller's slots run out. With three faces and a
        // two-slot array, only found[0] and found[1] are filled and 2 is returned.
        for (int i = 0; i < faces.size() && i < found.length; i++) {
            // Face is an inner class with a private constructor, so it is built by reflection with
            // the enclosing detector as its hidden argument.
            FaceDetector.Face f = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ClassParameter.from(FaceDetector.class, real));
            ReflectionHelpers.setField(f, "mMidPointX", faces.get(i)[0]);
            ReflectionHelpers.setField(f, "mMidPointY", faces.get(i)[1]);
            ReflectionHelpers.setField(f, "mEyesDist", faces.get(i)[2]);
            ReflectionHelpers.setField(f, "mConfidence", 0.9f);
            found[i] = f;
        }
        return Math.min(faces.size(), found.length);
    }
}
