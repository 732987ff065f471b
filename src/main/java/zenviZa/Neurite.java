/*
 * Pairs a LiveWireRoi path with its frame index, type label, colour and optional descriptor
 * points, while the name is stored on the roi itself. Constructors wrap an existing roi, copy
 * another neurite's metadata onto a new roi, or build a roi from a point path on the current
 * ImageJ image. setColor keeps the roi's stroke and instance colours in step with the stored
 * colour.
 */
package zenviZa;

import ij.WindowManager;
import ij.gui.ImageCanvas;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.Serializable;

public class Neurite implements Serializable{

	private LiveWireRoi roi;
	private int frame;
	private String type;
	private Color color;
	private Point[] descriptorPoints;
	
	public Neurite(LiveWireRoi roi, String name, int frame, Point[] descriptorPoints){

		this.roi = roi;	
		this.frame = frame;
		this.type = "no-type"; 	// default type
		
		
		this.descriptorPoints = descriptorPoints;
		
		// The colour is read from the roi rather than set on it, so it stays the roi's existing
		// stroke colour.
		color = roi.getStrokeColor();
		
		this.roi.setName( name );
	}
	
	public Neurite(LiveWireRoi roi, Neurite neurite) {
		
		this.roi = roi;
		
		frame = neurite.getFrame();
		
		type = neurite.getType();
		// The descriptor array is shared with the source neurite, not duplicated.
		descriptorPoints = neurite.getDescriptorPoints(); 
		
		this.roi.setName( neurite.getName() );
		
		setColor(neurite.getColor());
	}

	/**
	 * Leaves the colour and descriptor points null and the roi's name unchanged.
	 */
	public Neurite(LiveWireRoi roi, int frame, String type){
		this.roi = roi;
		
		this.frame = frame;
		this.type = type;
	}
	
	/**
	 * Reverses the caller's array in place, then anchors the roi at the screen position of what
	 * was the last point; requires a current image in WindowManager.
	 */
	public Neurite(String name, String type, Point[] finalPath, int frame, Color color){
		// first, reverse the path
		
		finalPath = invert(finalPath);
		
		// second, transform it to a roi
		int sx = WindowManager.getCurrentImage().getCanvas().screenX(finalPath[0].x);
		int sy = WindowManager.getCurrentImage().getCanvas().screenY(finalPath[0].y);
		roi = new LiveWireRoi(sx, sy, WindowManager.getCurrentImage());
		roi.updatePath(finalPath);
		
		this.frame = frame;
		this.type = type;
		
		setName(name);
		setColor(color);
	}
	
	public Neurite(String name, String type, Point[] finalPath, int frame, Color color, Point[] descriptorPoints){
	
		this(name, type, finalPath, frame, color);
		
		this.descriptorPoints = descriptorPoints;
	}
	
	public Shape toGeneralPath(ImageCanvas ic){
		
		GeneralPath path = new GeneralPath();
		int x = roi.getStartLocationX();
		int y = roi.getStartLocationY();
		
		int[] cx = roi.getXCoordinates();
		int[] cy = roi.getYCoordinates();
		
		// Roi coordinates are offsets from the start location, so adding x and y gives image
		// positions; the roi needs at least one coordinate.
		path.moveTo(cx[0] + x, cy[0] + y);
		for(int i = 1; i < roi.getNCoordinates(); i++){
			path.lineTo(cx[i] + x, cy[i] + y);
		}
		
		return path;
	}
	
	private Point[] invert(Point[] path){
		// Swaps ends toward the middle in place: length 5 swaps 0 with 4 and 1 with 3, leaving
		// index 2.
		int times = path.length / 2;
		int finalIdx = path.length - 1;
		Point temp;
		
		for(int i = 0; i < times; i++){
			temp = path[i];
			path[i] = path[finalIdx];
			path[finalIdx] = temp;
			
			finalIdx--;
		}
		
		return path;
	}
	
	public static String createName( int size ){
		
		// Example: size 0 gives "N-1".
		String name = "N-"+(size+1);
		
		return name;
	}
	
	public Point getBeginPoint(){
		return new Point(roi.getStartLocationX(), roi.getStartLocationY());
	}
	
	public Point getEndPoint(){
		return new Point(roi.getxEnd(), roi.getyEnd());
	}
	
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		roi.setStrokeColor(color);
		roi.setInstanceColor(color);
		
		this.color = color;
	}
	
	public String getName() {
		return roi.getName();
	}

	public void setName(String name) {
		roi.setName(name);
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public float getLength(){
		return (float)roi.getLength();
	}
	public LiveWireRoi getRoi() {
		return roi;
	}
	public void setRoi(LiveWireRoi roi) {
		this.roi = roi;
	}
	public int getFrame() {
		return frame;
	}
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	public void setWidth( int width ){
		roi.setStrokeWidth( width );
	}
	
	public Point[] getDescriptorPoints() {
		return descriptorPoints;
	}
	public void setDescriptorPoints(Point[] descriptorPoints) {
		this.descriptorPoints = descriptorPoints;
	}
	

}
