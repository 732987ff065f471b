/*
 * Computes minimal-cost paths over an image grid from a start pixel with a Dijkstra-style search,
 * for live-wire tracing. The constructor takes per-pixel values lambda and a two-component vector
 * per pixel, both indexed width*y+x, and costFunction turns them into a step cost between
 * neighbouring pixels. generateCostMatrix expands from the start through 8-connected neighbours
 * using ActiveList, a bucket queue keyed by cost times ten, and records each pixel's cost and
 * predecessor. The path methods then walk predecessors back from a target, so setSeed must hold
 * the same point the search started from.
 */
package zenviZa.operators;

import ij.util.Tools;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

public class LiveWire {

    private int width;
    private int height;
    /**
     * Path cost from the start per pixel, indexed [y][x]; NaN marks a pixel not yet finalized,
     * which is how the search tells settled pixels apart.
     */
    private double[][] costMatrix;
    /**
     * Best queued entry per pixel, holding cost and predecessor; entries stay after finalization
     * and are what the path walks read.
     */
    private CostElement[][] costElementMatrix;
    /**
     * Positive values, divided by lambdaMax, lower the step cost into that pixel.
     */
    private float[] lambda;
    /**
     * Two-component direction per pixel; costFunction normalizes it, so only its direction
     * matters.
     */
    private float[][] eigenvector;
    private float lambdaMax;
    private Point seed;
    /**
     * Indicate if the calculation of a crude path between 2 references must
     * stop
     */
    public volatile boolean stopGenerating = false;


    public LiveWire(int width, int height, float lambda[], float[][] eigenvector) {

        this.width = width;
        this.height = height;
        this.lambda = lambda;
        this.eigenvector = eigenvector;
        // The largest lambda scales lambda to at most 1 in costFunction.
        double[] minmax = Tools.getMinMax(lambda);
        lambdaMax = (float)minmax[1];
        costMatrix = new double[height][width];
        fillArray(costMatrix, Double.NaN);
        costElementMatrix = new CostElement[height][width];
    }

    /**
     * Runs over the whole image until the queue empties or stopGenerating is set; a start outside
     * the image throws ArrayIndexOutOfBoundsException.
     */
    public void generateCostMatrix(int x, int y, double gamma) {
        if (x >= 0 && x < width && y >= 0 && y < height) {
        // One bucket per tenth of cost, so an entry whose cost times ten reaches width*height
        // falls outside the array.
        ActiveList list = new ActiveList(width * height);
        // Cleared first so a stop requested during an earlier run does not end this one at once.
        stopGenerating = false;
        costElementMatrix[y][x] = new LiveWire.CostElement(new Point(x, y), 0, null);
        costMatrix[y][x] = 0;
        list.insert(costElementMatrix[y][x]);
        // Bucket index of the last popped entry; with gamma between 0 and 1 every step cost is
        // non-negative, so new entries never land below it and getMinimum can start its scan
        // there.
        int lastCost = 0;
        CostElement e = null;
        while (!list.isEmpty() && !stopGenerating) {

              e = list.getMinimum(lastCost);
              Point p = new Point(e.getLocation());
              // Example: a cost of 2.37 gives bucket 23.
              lastCost = (int) (e.getCostValue() * 10);

                // Writing the popped cost finalizes the pixel; from now on its neighbours see a
                // non-NaN value and skip it.
                costMatrix[p.y][p.x] = e.costValue;
                // Expand the neighborhood
                for (int ren = p.y - 1; ren <= p.y + 1; ren++) {
                    for (int col = p.x - 1; col <= p.x + 1; col++) {
                        Point q = new Point(col, ren);
                        if (q.y >= 0 && q.y < height && q.x >= 0 && q.x < width) {
                            // Only unfinalized pixels are relaxed; p itself was just finalized, so
                            // the centre of the 3x3 loop is skipped and costFunction never gets p
                            // equal to q.
                            if (Double.isNaN(costMatrix[q.y][q.x])) {
                                double Cpq = costFunction(p, q, gamma);
                                double Gtmp = e.getCostValue() + Cpq;
                                // A cheaper route replaces the queued entry: the old one leaves
                                // its bucket before an entry with predecessor p is queued.
                                // Example: queued 1.8, Gtmp 1.5 gives a replacement, while an
                                // equal or higher Gtmp keeps the old entry.
                                if (costElementMatrix[q.y][q.x] != null
                                        && costElementMatrix[q.y][q.x].costValue > Gtmp) {
                                    list.remove(costElementMatrix[q.y][q.x]);
                                    costElementMatrix[q.y][q.x] = null;
                                }
                                if (costElementMatrix[q.y][q.x] == null) {
                                    costElementMatrix[q.y][q.x] = new LiveWire.CostElement(q, Gtmp, p);
                                    list.insert(costElementMatrix[q.y][q.x]);
                                }

                            }
                        }
                    }
                }

                
            }
        }else{
            throw new java.lang.ArrayIndexOutOfBoundsException("Seed point out of image boounds ( "+x+","+y+")");
        }
    }

    /**
     * Same search, but only neighbours strictly inside the box around (x,y) are queued, and the
     * stop flag is read after each expansion rather than in the loop condition.
     */
    public void generateCostMatrix(int x, int y, int lenght_x, int lenght_y, double gamma) {
        if (x >= 0 && x < width && y >= 0 && y < height) {
        ActiveList list = new ActiveList(width * height);
        stopGenerating = false;
        costElementMatrix[y][x] = new LiveWire.CostElement(new Point(x, y), 0, null);
        costMatrix[y][x] = 0;
        list.insert(costElementMatrix[y][x]);
        int lastCost = 0;
        CostElement e = null;
        while (!list.isEmpty()) {

              e = list.getMinimum(lastCost);
              Point p = new Point(e.getLocation());
              lastCost = (int) (e.getCostValue() * 10);

                costMatrix[p.y][p.x] = e.costValue;
                // Expand the neighborhood
                for (int ren = p.y - 1; ren <= p.y + 1; ren++) {
                    for (int col = p.x - 1; col <= p.x + 1; col++) {
                        Point q = new Point(col, ren);
                        if (q.y >= 0 && q.y < height && q.x >= 0 && q.x < width) {
                            // Strict bounds: with x 10 and lenght_x 3, columns 8 to 12 qualify.
                            if (q.y > y-lenght_y && q.y < y+lenght_y && q.x > x-lenght_x && q.x < x+lenght_x) {
                                if (Double.isNaN(costMatrix[q.y][q.x])) {
                                    double Cpq = costFunction(p, q, gamma);
                                    double Gtmp = e.getCostValue() + Cpq;
                                    if (costElementMatrix[q.y][q.x] != null
                                            && costElementMatrix[q.y][q.x].costValue > Gtmp) {
                                        list.remove(costElementMatrix[q.y][q.x]);
                                        costElementMatrix[q.y][q.x] = null;
                                    }
                                    if (costElementMatrix[q.y][q.x] == null) {
                                        costElementMatrix[q.y][q.x] = new LiveWire.CostElement(q, Gtmp, p);
                                        list.insert(costElementMatrix[q.y][q.x]);
                                    }

                                }
                            }
                        }
                    }
                }
                // Returning here leaves the matrices with whatever was finalized so far.
                if(stopGenerating)
                    return;
            }
        }else{
            throw new java.lang.ArrayIndexOutOfBoundsException("Seed point out of image boounds ( "+x+","+y+")");
        }
    }

    /**
     * Step cost from p into neighbour q: gamma weights a term that falls as lambda at q grows, and
     * 1-gamma weights how far the step direction departs from the vectors at p and q.
     */
    public double costFunction(Point p, Point q, double gamma) {
        // Get unit vector of spatial derivative between pixels
        double xt = (q.x - p.x);
        double yt = (q.y - p.y);
        // Unit step direction; a diagonal step (1,1) gives about (0.707, 0.707), while p equal to
        // q would give 0/0.
        Point2D.Double Dpq = new Point2D.Double(xt / Math.sqrt(xt * xt + yt * yt),
                                                yt / Math.sqrt(xt * xt + yt * yt));

        // Gets unit vector at from structure tensor of pixel
        xt = eigenvector[(width * p.y + p.x)][0];
        yt = eigenvector[(width * p.y + p.x)][1];
        Point2D.Double Wp = new Point2D.Double(xt / Math.sqrt(xt * xt + yt * yt),
                                                yt / Math.sqrt(xt * xt + yt * yt));
        // Gets unit vector at from structure tensor of pixel
        xt = eigenvector[(width * (q.y) + (q.x))][0];
        yt = eigenvector[(width * (q.y) + (q.x))][1];
        Point2D.Double Wq = new Point2D.Double(xt / Math.sqrt(xt * xt + yt * yt),
                                                yt / Math.sqrt(xt * xt + yt * yt));

        // Gets versor scalar products
        double Spq = Math.abs((Wp.x * Dpq.x + Wp.y * Dpq.y));
        double Sqp = Math.abs((Dpq.x * Wq.x + Dpq.y * Wq.y));

        // Each root is 0 for a step parallel to the vector and 1 for a perpendicular one; example:
        // Spq 1 and Sqp 0 give 0.5*(0+1)=0.5.
        double costV = 0.5 * (Math.sqrt((1 - Spq)) + Math.sqrt((1 - Sqp)));

        double ro = 0;
        // Non-positive lambda counts as 0, giving the full costL of 1.
        if (lambda[(width * q.y + q.x)] > 0) {
            ro = lambda[(width * q.y + q.x)] / lambdaMax;
        } else {
            ro = 0;
        }
        double costL = (1.0 - ro);

        // Example: gamma 0.5, ro 0.8 and costV 0.2 give 0.5*0.2 + 0.5*0.2 = 0.2.
        double totalCost = (gamma * costL + (1 - gamma) * costV);

        return totalCost;
    }

    private void fillArray(double[][] array, double e) {
        for (int i = 0; i < array.length; i++) {
            Arrays.fill(array[i], e);
        }
    }

    /**
     * Flattens row by row to index width*y+x and swaps negative entries for the maximum; NaN never
     * wins a comparison, so it is left out of the maximum and copied as NaN.
     */
    public double[] getCostMatrixAsArray() {
        double[] out = new double[width * height];
        int idx = 0;
        double max = Double.MIN_VALUE;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                max = (max < costMatrix[i][j]) ? costMatrix[i][j] : max;
            }
        }

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                out[idx] = costMatrix[i][j] < 0 ? max : costMatrix[i][j];
                idx++;
            }
        }

        return out;
    }

    /**
     * Needed between searches, because a search treats every non-NaN pixel as already finalized.
     */
    public void clearData() {
        costMatrix = new double[height][width];
        fillArray(costMatrix, Double.NaN);
        costElementMatrix = new CostElement[height][width];

    }

    /**
     * The array runs target first, seed last; the start pixel has no predecessor, so an unreached
     * target, or a seed other than the start, ends in a NullPointerException.
     */
    public Point[] getShortesPath(Point target) throws NullPointerException {
        Vector<Point> path = new Vector<>();
        Point temp = new Point(target);
        path.add(temp);
        while (!seed.equals(temp)) {

            temp = costElementMatrix[temp.y][temp.x].getPrecedentNode();
            path.add(temp);
        }
        Point[] outPath = new Point[path.size()];
        return path.toArray(outPath);
    }

    /**
     * Walks predecessors the same way as getShortesPath, with the same order and failure cases,
     * then smooths the result.
     */
    public Point[] getSmoothShortesPath(Point target, int window) {
        Vector<Point> path = new Vector<>();
        Point temp = new Point(target);
        path.add(temp);
        while (!seed.equals(temp)) {

            temp = costElementMatrix[temp.y][temp.x].getPrecedentNode();
            path.add(temp);
        }
        Point[] outPath = new Point[path.size()];
        // Moving average over i-halfsize..i+halfsize, so window 5 (or 4) averages five points.
        // Points closer than halfsize to either end are copied unsmoothed, and integer division
        // truncates coordinates.
        int halfsize = window / 2;
        for (int i = 0; i < outPath.length; i++) {
            if ((i - halfsize) >= 0 && ((i + halfsize) < outPath.length)) {
                int acc_x = 0;
                int acc_y = 0;
                // Example: halfsize 1 and x values 4, 5, 7 give 16/3 = 5.
                for (int j = i - halfsize; j <= i + halfsize; j++) {
                    acc_x += path.get(j).x;
                    acc_y += path.get(j).y;
                }
                outPath[i] = new Point(acc_x / (2 * halfsize + 1), acc_y / (2 * halfsize + 1));
            } else {
                outPath[i] = new Point(path.get(i));
            }
        }

        return outPath;
    }

    /**
     * Searches forward rather than back: among the eight neighbours it picks the lowest-cost one
     * whose predecessor is current, skipping parent, and returns null when none qualifies.
     * Children not yet finalized hold NaN, which never compares lower, so they are passed over.
     */
    public Point getNextMinimum(Point current, Point _parent) {
        Point parent = (_parent != null) ? _parent : costElementMatrix[current.y][current.x].getPrecedentNode();
        Point minPoint = null;
        double minCost = Double.MAX_VALUE;
        for (int i = current.y - 1; i <= current.y + 1; i++) {
            for (int j = current.x - 1; j <= current.x + 1; j++) {
                Point q = new Point(j, i);
                if (!q.equals(parent) && !q.equals(current) && q.x >= 0 && q.x < width && q.y >= 0 && q.y < height) {
                    if (costElementMatrix[q.y][q.x] != null && current.equals(costElementMatrix[q.y][q.x].getPrecedentNode())) {
                        double currentCost = costMatrix[q.y][q.x];
                        if (currentCost < minCost) {
                            minCost = currentCost;
                            minPoint = new Point(q);
                        }
                    }
                }
            }
        }
        return minPoint;
    }

    /**
     * A pixel the search never queued has no entry, which gives a NullPointerException.
     */
    public Point getParentPoint(Point p) {
        return costElementMatrix[p.y][p.x].getPrecedentNode();
    }

    /**
     * Returns the live array, so writes to it change what the search and path methods see.
     */
    public double[][] getCostMatrix() {
        return costMatrix;
    }

    public double getCostAt(int x, int y) {
        return costMatrix[y][x];
    }

    public Point getSeed() {
        return seed;
    }

    public void setSeed(Point seed) {
        this.seed = seed;
    }

    /**
     * Queue entry for one pixel: its location, its path cost from the start, its predecessor, and
     * whether the step from that predecessor was diagonal.
     */
    class CostElement {

        private Point location;
        private double costValue;
        private boolean diagonal;
        private Point precedentNode;

        public CostElement(Point location, double cost, Point precendet) {
            this.location = location;
            this.costValue = cost;
            if (precendet == null) {
                diagonal = false;
            } else {
                precedentNode = precendet;
                // Diagonal only when both coordinates differ, e.g. (5,5) reached from (4,4).
                if (location.x != precendet.x && location.y != precendet.y) {
                    diagonal = true;
                } else {
                    diagonal = false;
                }
            }

        }

        /**
         * Matching on cost, location and predecessor is what lets ActiveList.remove find the entry
         * inside its bucket stack.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CostElement) {
                double value = ((CostElement) obj).getCostValue();
                Point position = ((CostElement) obj).getLocation();
                Point parent = ((CostElement) obj).getPrecedentNode();
                if (costValue == value && this.location.equals(position) && this.precedentNode.equals(parent)) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 11 * hash + ((this.location != null) ? this.location.hashCode() : 0);
            // The cost enters the hash as (int)(cost*10), the same key ActiveList uses for
            // buckets.
            hash = 11 * hash + (int) (this.costValue * 10);
            hash = 11 * hash + ((this.precedentNode != null) ? this.precedentNode.hashCode() : 0);
            return hash;
        }

        public Point getLocation() {
            return location;
        }

        public void setLocation(Point location) {
            this.location = location;
        }

        public double getCostValue() {
            return costValue;
        }

        public void setCostValue(int costValue) {
            this.costValue = costValue;
        }

        public boolean isDiagonal() {
            return diagonal;
        }

        public void setIsDiagonal(boolean isDiagonal) {
            this.diagonal = isDiagonal;
        }

        public Point getPrecedentNode() {
            return precedentNode;
        }

        public void setPrecedentNode(Point precedentNode) {
            this.precedentNode = precedentNode;
        }
    }

    /**
     * Bucket priority queue: stacks are created on first use, one per key (int)(cost*10), so each
     * bucket holds the entries that share a cost to one decimal; size counts entries across all
     * buckets.
     */
    class ActiveList {

        private Stack[] activeList;
        private int size;

        /**
         *
         * @param totalSize The maximun size of the active list
         */
        public ActiveList(int totalSize) {
            activeList = new Stack[totalSize];
            this.size = 0;
        }

        /**
         * Creates the bucket on first use and calls itself again to push, so size grows by exactly
         * one either way.
         */
        public void insert(CostElement data) {
            int cost = (int) (data.getCostValue() * 10);
            if (activeList[cost] == null) {
                activeList[cost] = new Stack<>();
                this.insert(data);
            } else {
                activeList[cost].push(data);
                size++;
            }
        }

        /**
         * Scans upward from indexHint and pops the most recently pushed entry of the first
         * non-empty bucket; costs within a bucket are not sorted, so order is exact only to 0.1,
         * and null comes back when nothing remains at or above the hint.
         */
        public CostElement getMinimum(int indexHint) {
            for (int i = indexHint; i < activeList.length; i++) {
                if (activeList[i] != null && activeList[i].size() > 0) {
                    size--;
                    return (CostElement) activeList[i].pop();
                }
            }
            return null;
        }

        /**
         * Uses the same key as insert, so an entry's cost must not change while it is queued or it
         * would be looked for in the wrong bucket.
         */
        public void remove(CostElement data) {
            int idx = (int) (data.getCostValue() * 10);
            if (activeList[idx] != null) {
                activeList[idx].remove(data);
                size--;
            }
        }

        public boolean isEmpty() {
            if (size > 0) {
                return false;
            } else {
                return true;
            }
        }

    }
}
