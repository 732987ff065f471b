/*
 * Euclidean distance of two double vectors: the square root of the summed squared differences.
 */
package utils;

/**
 * Statistics on pixel vectors.
 */
public class ImageStatistics {

    public static double euclideanDistance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum);
    }
}
