package zenviZa;

import controllers.ZenviZaController;

import ij.ImagePlus;
import ij.gui.ImageCanvas;

import java.awt.Color;
import java.awt.event.MouseEvent;

/**
 * Each click adds a live-wire segment. A double click finishes the neurite, which takes its name,
 * type, frame source and colour from selectedNeurites[nextSelected], or is a new neurite once all
 * are used.
 */
public class ManualSegmentationTool extends NeuriteTracingTool{

	private Neurite[] selectedNeurites;
	private int nextSelected = 0;
	
	private long mouseDownTime;
	private long DOUBLE_CLICK_THRESHOLD = 450; 
	
	private final int currentFrame;
	private ZenviZaController ntc;
	
	public ManualSegmentationTool(ImagePlus imp, ImageCanvas canvas, float[] eigenvalue, 
			float[][] eigenvector, Neurite[] selectedNeurites, int currentFrame){
		super(imp, canvas, eigenvalue, eigenvector);
		
		this.selectedNeurites = selectedNeurites;
		this.currentFrame = currentFrame;
		ntc =  ZenviZaController.getInstance();
	}
	

	@Override
	public void mousePressed(MouseEvent e) {
		sx = e.getX();
        sy = e.getY();
        
		x1 = canvas.offScreenX(sx); // canvas coordenate
		y1 = canvas.offScreenY(sy);

		// Stops any cost matrix that is still being generated before the seed changes.
		livewire.stopGenerating = true;
		
        // calculate the respective actions to double clicking
		boolean doubleClick = System.currentTimeMillis() - mouseDownTime <= DOUBLE_CLICK_THRESHOLD;
		mouseDownTime = System.currentTimeMillis();
		
		if(!doubleClick) oneClickTask();
		else doubleClickTask();
		
	}
	
	private void oneClickTask(){
		seed = updateMaxPoint(x1, y1); //current max point;
		
		// check if the user is still traced a neurite 
		if (dataPath != null){
			roi.growPath();
			imp.setRoi(roi);
		}
		else{
			traceNeurite = true;
			int seedX = canvas.screenX(seed.x);
			int seedY = canvas.screenY(seed.y);
			
			roi = new LiveWireRoi(seedX, seedY, imp);
			// image output
			roi.setInstanceColor(Color.YELLOW);

			imp.setRoi(roi);
		}
		// update the data and set new the seed
		livewire.clearData();
		livewire.setSeed(seed);
					
		// calculate in a differential thread the livewire matrix of minimal costs
		Thread lwt = new Thread(new Runnable(){
			public void run(){
				livewire.generateCostMatrix(seed.x, 
						seed.y, 0.7);
			}
		});
		lwt.start();
	}
	
	private void doubleClickTask(){
		if (dataPath != null){
			roi.growPath();
			roi.setInstanceColor(Color.CYAN);
			roi.setStrokeColor(Color.CYAN);
			imp.setRoi(roi);
			
			idx++;    			
			traceNeurite = false;
								
			//keep the neurite
			dataPath = null;
			
			if (nextSelected < selectedNeurites.length) {
				Neurite neurite = new Neurite(roi, selectedNeurites[nextSelected]);
				neurite.setFrame(currentFrame);
				ntc.addNeurite(neurite);
			} else ntc.addNeurite(roi);

			// Each finished neurite consumes one entry. Once all are used, the tracing is added
			// as a new neurite, as the tracing tool adds it.
			nextSelected++;
		}
	}
	
}
