package zenviZa;

import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.Vector;

import zenviZa.operators.LiveWire;

import utils.Geometric;
import utils.ImageStatistics;

/**
 * Follows a neurite from the frame of pastRidge into the frame of currentRidge. It deforms the
 * descriptor points with a snake, re-anchors the start by descriptor matching, joins points with
 * live-wire paths and extends the far end by ridge tracking.
 */
public class NeuriteExtraction {

    private ImageProcessor image;
    private float[] lambda;
    private float[][] eVector;
    private Point[] extremePoints;
    private int frame;
	

	//Snake variables
    /**
     * alpha: elasticity, track residual velocity
     */
    private float s_alpha = 0.1f;
    /**
     * beta: rigidity, track residual acceleration
     */
    private float s_beta = 0.3f;
    /**
     * gamma: viscosity, track initial velocity
     */
    private float s_gamma = 11;
    private int dws = 21;
    private int ds = 5;

    //LiveWire Variables
    private int lw_smooth = 9;
    /**
     * 0.7f is a float literal, so gamma holds the float nearest 0.7 widened to double, not the
     * double 0.7 the edit tool passes.
     */
    private double gamma = 0.7f;
    private boolean finalCheck = false;

    private boolean sensivity = true;

    /**
     * These are in hundredths of neuriteness: 10 becomes 0.10 and 4.5 becomes 0.045 once divided
     * by 100.
     */
    private double max_sens = 10;
    private double min_sens = 4.5;

    private Ridge currentRidge;
    private Ridge pastRidge;
	
	public NeuriteExtraction(ImageProcessor image, Ridge currentRidge, Ridge pastRidge){
		
		this.image = image;
		this.currentRidge = currentRidge;
		this.pastRidge = pastRidge;
        this.lambda = currentRidge.neuriteness();
        this.eVector = currentRidge.getEVMin();
        this.extremePoints = currentRidge.minimumRidgePoints();
		
	}

    public Neurite extractNeurite(Neurite neurite){

        // From neurite the descriptor points are taken (snake or main points only)
        Point[] descriptorPoints = neurite.getDescriptorPoints();

        // At this point each neurite should have at least two points providing the start and ending points


        if(descriptorPoints.length < 2){
            // Fewer than two descriptor points cannot give a begin and an end, so callers get
            // null.
            return null;
        } else {

            Point[] updatePoints = new Snake(descriptorPoints, lambda, image.getWidth(), image.getHeight(),
                    s_alpha, s_beta, s_gamma).deformSnake(); // These are the snake points

            // Find best point for tracking the neurite in the next frame/image and set it as the starting point
            Point begin = findSimilarPoint(neurite.getBeginPoint(), dws);

            LiveWire livewire = new LiveWire(image.getWidth(), image.getHeight(), lambda, eVector);
            livewire.clearData();
            livewire.setSeed(begin);
            // A NullPointerException here is only printed, and execution goes on to request the
            // path.
            try{
                livewire.generateCostMatrix(begin.x, begin.y, gamma);
            }catch(NullPointerException e){
                e.printStackTrace();
            }

            // The live wire runs from the matched begin to the second-to-last snake point; the
            // last snake point is never targeted.
            Point end = updatePoints[updatePoints.length - 2];
            Point[] shortPath = livewire.getSmoothShortesPath(end, lw_smooth);

            if(finalCheck){
                shortPath = finalPathCheck(shortPath, neurite);
            }

            Point[] finalPath = shortPath;

            begin = new Point(shortPath[0]);
            end = new Point(findCompletePathEnd(shortPath, neurite));
            int lenght_x = Math.abs(begin.x - end.x) + 1;
            int lenght_y = Math.abs(begin.y - end.y) + 1;

            // The extension is joined only when it spans at least 2 pixels in both x and y. For
            // begin (10,10) and end (13,11), lenght_y is 2 and the tracked part is dropped.
            if(lenght_x > 2 && lenght_y > 2){
                livewire.clearData();
                livewire.setSeed(begin);

                // with these two int values we declare a new window from begin we go
                // lenght_x in x and lenght_y in y for find the shorted path
                try{
                    livewire.generateCostMatrix(begin.x, begin.y, lenght_x, lenght_y, gamma);
                }catch(NullPointerException e){
                    e.printStackTrace();
                }

                Point[] lastSectionPath = livewire.getSmoothShortesPath(end, lw_smooth);

                // The new section goes before shortPath because shortPath[0] is the end that was
                // extended.
                finalPath = new Point[shortPath.length + lastSectionPath.length];

                for(int i = 0; i < finalPath.length; i++){
                    if(i < lastSectionPath.length){
                        finalPath[i] = lastSectionPath[i];
                    }else{
                        finalPath[i] = shortPath[i - lastSectionPath.length];
                    }
                }

            }


            // frame comes from setFrame and is 0 if setFrame was never called.
            Neurite extractedNeurite = new Neurite(neurite.getName(), neurite.getType(), finalPath, frame, neurite.getColor());

            return extractedNeurite;
        }

    }

    public Neurite stepNeuriteExtraction(Neurite neurite){

        // From neurite the descriptor points are taken (snake or main points only)
        Point[] principalPoints = neurite.getDescriptorPoints();

        // At this point each neurite should have at least two points providing the start and ending points

        if(principalPoints.length < 2){
            return null;
        } else {

            Point[] updatePoints = new Snake(principalPoints, lambda, image.getWidth(), image.getHeight(),
                    s_alpha, s_beta, s_gamma).deformSnake(); // These are the snake points

            // Find best point for tracking the neurite in the next frame/image and set it as the starting point
            Point begin = findSimilarPoint(neurite.getBeginPoint(), dws);

            LiveWire livewire = new LiveWire(image.getWidth(), image.getHeight(), lambda, eVector);

            Vector<Point[]> segments = new Vector<Point[]>(updatePoints.length-4);

            int totalSize = 0;

            // The loop starts at snake point 2, with the descriptor-matched begin standing in for
            // the first points. Each segment's end seeds the next one.
            for(int i = 2; i < updatePoints.length -1; i++) {
                livewire.clearData();
                livewire.setSeed(begin);

                Point end = updatePoints[i];
                // The cost matrix is confined to the box spanned by begin and end; begin (5,5) and
                // end (8,3) give a 4 by 3 window.
                int lenght_x = Math.abs(begin.x - end.x) +1;
                int lenght_y = Math.abs(begin.y - end.y) +1;

                try{
                    livewire.generateCostMatrix(begin.x, begin.y, lenght_x, lenght_y, gamma);
                }catch(NullPointerException e){
                    e.printStackTrace();
                }

                segments.add(i-2, livewire.getSmoothShortesPath(end,lw_smooth));
                totalSize += segments.get(i-2).length;
                begin = new Point(end);

            }


            // Segments are written last-first while each keeps its own order. So shortPath[0]
            // belongs to the final segment, and the first segment ends up at the tail.
            Point[] shortPath = new Point[totalSize];
            int idx = totalSize;
            for(int i = 0; i<segments.size(); i++){
                Point[] temp = segments.get(i);
                int segmentSize = temp.length;
                for(int j = 0; j<segmentSize; j++){
                    idx--;
                    shortPath[idx] = temp[segmentSize-j-1];
                }
            }

            if(finalCheck){
                shortPath = finalPathCheck(shortPath, neurite);
            }


            Point[] finalPath = shortPath;

            begin = new Point(shortPath[0]);
            Point end = new Point(findCompletePathEnd(shortPath, neurite));
            int lenght_x = Math.abs(begin.x - end.x) + 1;
            int lenght_y = Math.abs(begin.y - end.y) + 1;

            if(lenght_x > 2 && lenght_y > 2){
                livewire.clearData();
                livewire.setSeed(begin);

                // with these two int values we declare a new window from begin we go
                // lenght_x in x and lenght_y in y for find the shorted path
                try{
                    livewire.generateCostMatrix(begin.x, begin.y, lenght_x, lenght_y, gamma);
                }catch(NullPointerException e){
                    e.printStackTrace();
                }

                Point[] lastSectionPath = livewire.getSmoothShortesPath(end, lw_smooth);

                finalPath = new Point[shortPath.length + lastSectionPath.length];

                for(int i = 0; i < finalPath.length; i++){
                    if(i < lastSectionPath.length){
                        finalPath[i] = lastSectionPath[i];
                    }else{
                        finalPath[i] = shortPath[i - lastSectionPath.length];
                    }
                }

            }


            Neurite extractedNeurite = new Neurite(neurite.getName(), neurite.getType(), finalPath, frame, neurite.getColor());

            return extractedNeurite;
        }

    }

    
    /**
     * Among extremePoints inside the ws-wide square around p (edges included; dws 21 gives ±10
     * pixels), this picks the one whose current descriptor is nearest to p's past descriptor. It
     * returns a copy of p when none lies inside, and ties keep the first one found.
     */
    private Point findSimilarPoint(Point p, int ws) {

        int hs = ws / 2;

        //descriptor for the starting point
        float[] base = pastRidge.createDescriptor(p.x, p.y, ds);
        double distance = Double.MAX_VALUE;
        double compareDistance = Double.MAX_VALUE;

        Point minimum = new Point(p);

        for (int i = 0; i < extremePoints.length; i++) {

            Point q = extremePoints[i];

            if (p.x - hs <= q.x && q.x <= p.x + hs
                    && p.y - hs <= q.y && q.y <= p.y + hs) {

                //descriptor of possible starting points
                float[] comp = currentRidge.createDescriptor(q.x, q.y, ds);

                distance = Geometric.euclideanDistance(base, comp);

                if (distance < compareDistance) {
                    compareDistance = distance;
                    minimum = new Point(q);
                }
            }

        }

        return minimum;

    }//findSimilarPoint

    /**
     * This uses the same window as findSimilarPoint but picks the candidate geometrically nearest
     * to p.
     */
    private Point findNearestPoint(Point p, int ws) {

        int hs = ws / 2;

        //coordinates of the starting point
        double[] base = new double[]{p.x, p.y};
        double distance = Double.MAX_VALUE;
        double compareDistance = Double.MAX_VALUE;

        Point minimum = new Point(p);

        for (int i = 0; i < extremePoints.length; i++) {

            Point q = extremePoints[i];

            if (p.x - hs <= q.x && q.x <= p.x + hs
                    && p.y - hs <= q.y && q.y <= p.y + hs) {

                //coordinates of possible starting points
                double[] comp = new double[]{q.x, q.y};

                distance = ImageStatistics.euclideanDistance(base, comp);

                if (distance < compareDistance) {
                    compareDistance = distance;
                    minimum = new Point(q);
                }
            }

        }

        return minimum;

    }//findNearestPoint

    /**
     * Returns path with the ridge-tracked extension prepended; findCompletePathEnd returns only the
     * new end point.
     */
    public Point[] findCompletePath(Point[] path, Neurite pastNeurite){
        Vector<Point> points = new Vector<Point>(path.length);
        for(int i=0; i<path.length; i++){
            points.add(path[i]);
        }

        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;

        //for each point of data ROI we find min and max in NeuritenessM
        int[] ix = pastNeurite.getRoi().getGlobalXCoordinates();
        int[] iy = pastNeurite.getRoi().getGlobalYCoordinates();
        for(int i = 0; i < ix.length ; i++){
            double cost = pastRidge.neuriteness()[image.getWidth() * iy[i] + ix[i]];

            min = (cost < min) ? cost : min;
            max = (cost > max) ? cost : max;
        }


        int hs = 3;
        Point last = path[0];
        double maxWindow = Double.MIN_VALUE;
        Point newLast = new Point(last);
        for(int i = Math.max(last.y - hs, 0); i<= Math.min(last.y + hs, image.getHeight() - 1); i++) {
            for(int j = Math.max(last.x - hs, 0); j <= Math.min(last.x +hs, image.getWidth() - 1); j++) {
                if(lambda[image.getWidth()*i+j] > maxWindow){
                    maxWindow = lambda[image.getWidth()*i+j];
                    newLast.setLocation(j,i);
                }
            }
        }

        if(!sensivity) {
            min = getMin_sens() / 100;
            max = getMax_sens() / 100;
        }else{
            int i_min = (int)(min*100);
            int i_max = (int)(max*100);
            setMin_sens(i_min);
            setMax_sens(i_max);
        }

        TrackingRidges tr = new TrackingRidges(newLast.x, newLast.y, eVector, lambda, image.getWidth(), image.getHeight());
        Point parent = path[1];
        Point[] segPoint = tr.trackingRidge(last, parent, min, max);

        for(int i = 0; i< segPoint.length; i++){
            // Each tracked point is inserted at index 0, so segPoint ends up reversed at the front
            // and its last point becomes points[0].
            points.add(0 , segPoint[i]);
        }

        Point[] out = new Point[points.size()];
        return points.toArray(out);
    }

    public Point findCompletePathEnd(Point[] path, Neurite pastNeurite){

        double min = Double.MAX_VALUE;
        // Double.MIN_VALUE is the smallest positive double, not the most negative one, so max
        // never ends below it.
        double max = Double.MIN_VALUE;

        //for each point of data ROI we find min and max in NeuritenessM
        int[] ix = pastNeurite.getRoi().getGlobalXCoordinates();
        int[] iy = pastNeurite.getRoi().getGlobalYCoordinates();
        for(int i = 0; i < ix.length ; i++){
            double cost = pastRidge.neuriteness()[image.getWidth() * iy[i] + ix[i]];

            min = (cost < min) ? cost : min;
            max = (cost > max) ? cost : max;
        }


        int hs = 3;
        Point last = path[0];
        double maxWindow = Double.MIN_VALUE;
        Point newLast = new Point(last);
        // Searches the 7x7 window around path[0] (hs = 3), as far as it lies inside the image,
        // for the strongest lambda pixel. The first maximum in row-major order becomes the
        // tracking start; path[0] stays the start when the whole window is zero.
        for(int i = Math.max(last.y - hs, 0); i<= Math.min(last.y + hs, image.getHeight() - 1); i++) {
            for(int j = Math.max(last.x - hs, 0); j <= Math.min(last.x +hs, image.getWidth() - 1); j++) {
                if(lambda[image.getWidth()*i+j] > maxWindow){
                    maxWindow = lambda[image.getWidth()*i+j];
                    newLast.setLocation(j,i);
                }
            }
        }

        // With sensivity on, the measured bounds are used as they are and stored truncated to
        // hundredths, so a max of 0.1234 is stored as 12. With it off, the stored values are
        // divided back, so 10 gives 0.10.
        if(!sensivity) {
            min = getMin_sens() / 100;
            max = getMax_sens() / 100;
        }else{
            int i_min = (int)(min*100);
            int i_max = (int)(max*100);
            setMin_sens(i_min);
            setMax_sens(i_max);
        }

        TrackingRidges tr = new TrackingRidges(newLast.x, newLast.y, eVector, lambda, image.getWidth(), image.getHeight());
        // path[1] is passed as the parent of path[0], so path needs at least two points.
        Point parent = path[1];
        Point[] segPoint = tr.trackingRidge(last, parent, min, max);

        // With nothing tracked, path[0] is returned. That makes lenght_x and lenght_y 1 and skips
        // the extension in the callers.
        if(segPoint.length == 0) return last;
        else  return segPoint[segPoint.length-1];

    }

    /**
     * This runs before findCompletePathEnd in both extract methods. With sensivity on, it therefore
     * uses the thresholds stored by the previous extraction, or the 4.5 and 10 defaults on the
     * first one.
     */
    private Point[] finalPathCheck(Point[] path, Neurite neurite){

        double min = getMin_sens()/100;
        double max = getMax_sens()/100;

        int idx = 0;
        int x = path[idx].x;
        int y = path[idx].y;

        float cost = lambda[image.getWidth()*y+x];

        // Leading points whose neuriteness lies outside [min, max] are dropped, but the loop stops
        // at index path.length - 5. A 20-point path with no point in range keeps its last 5.
        while(cost > max ||  cost < min){
            idx++;
            if(idx >= path.length-5) break;
            x = path[idx].x;
            y = path[idx].y;
            cost = lambda[image.getWidth()*y+x];
        }

        idx = (idx < 0) ? 0 : idx;
        Point[] out = new Point[path.length - idx];
        for(int i = 0; i<out.length; i++) {
            out[i] = path[idx];
            idx++;
        }

        return out;
    }

    public void setS_alpha(float s_alpha) {
        this.s_alpha = s_alpha;
    }

    public void setS_beta(float s_beta) {
        this.s_beta = s_beta;
    }

    public void setS_gamma(float s_gamma) {
        this.s_gamma = s_gamma;
    }

    public void setDws(int dws) {
        this.dws = dws;
    }

    public void setDs(int ds) {
        this.ds = ds;
    }

    public void setLw_smooth(int lw_smooth) {
        this.lw_smooth = lw_smooth;
    }

    public void setGamma(double gamma) {
        this.gamma = gamma;
    }

    public void setFinalCheck(boolean finalCheck) {
        this.finalCheck = finalCheck;
    }

    public void setSensivity(boolean sensivity) {
        this.sensivity = sensivity;
    }

    public double getMax_sens() {
        return max_sens;
    }

    public void setMax_sens(double max_sens) {
        this.max_sens = max_sens;
    }

    public double getMin_sens() {
        return min_sens;
    }

    public void setMin_sens(double min_sens) {
        this.min_sens = min_sens;
    }

    /**
     * This value is stamped on every neurite the extract methods return.
     */
    public void setFrame(int frame){
        this.frame = frame;
    }
}
