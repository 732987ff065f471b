package utils;

import java.awt.geom.Point2D;

/**
 * Vector helpers for the ridge tracking and descriptor matching.
 */
public class Geometric {

    public static double dotProduct(Point2D.Double a, Point2D.Double b) {
        return a.x * b.x + a.y * b.y;
    }

    /**
     * Direction of v in degrees within [0, 360). Rows grow downward, so (0, 1) gives 90.
     */
    public static double angle(Point2D.Double v) {
        double theta = Math.toDegrees(Math.atan2(v.y, v.x));
        return theta < 0 ? theta + 360 : theta;
    }

    public static double euclideanDistance(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum);
    }
}
