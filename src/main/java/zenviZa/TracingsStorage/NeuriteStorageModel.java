/*
 * Serializable snapshot of a Neurite: the constructor copies its name, type, frame, color,
 * descriptor points and global ROI coordinates, and toNeurite rebuilds a Neurite from them.
 */
package zenviZa.TracingsStorage;

import java.awt.Color;
import java.awt.Point;
import java.io.Serializable;

import zenviZa.Neurite;

public class NeuriteStorageModel implements Serializable {
    private String name;
    private String type;

    private int frame;

    private Color color;

    private Point[] descriptorPoints;

    private int roiX[];
    private int roiY[];

    public NeuriteStorageModel(Neurite n){
        name = n.getName();
        type = n.getType();
        frame = n.getFrame();
        color = n.getColor();
        descriptorPoints = n.getDescriptorPoints();
        roiX = n.getRoi().getGlobalXCoordinates();
        roiY = n.getRoi().getGlobalYCoordinates();
    }

    public Neurite toNeurite(){
        Point[] data = new Point[roiX.length];
        for(int i=0; i < roiX.length; i++)
            data[roiX.length -(i + 1)] = new Point(roiX[i],roiY[i]);
        return new Neurite(name, type, data, frame, color, descriptorPoints);
    }

}
