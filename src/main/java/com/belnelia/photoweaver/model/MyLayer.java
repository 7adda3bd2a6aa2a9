/*
 * Holds one editable layer: its bitmap, its transform matrix, its active and visible flags, and
 * the view that renders it, chosen by viewMode (MYLAYERVIEW or MYTEXTVIEW). Each layer has its own
 * undo stack of bitmap and matrix snapshots, plus a dustbin of undone ones.
 */
package com.belnelia.photoweaver.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.belnelia.photoweaver.view.MyLayerView;
import com.belnelia.photoweaver.view.MyTextView;

import java.util.ArrayList;
import java.util.List;

public class MyLayer {

	public boolean active;
	public boolean visible;
	public Bitmap bitmap;
	public Matrix matrix;
	public float scale;
	private List<LayerHistory> historyList;
	private List<LayerHistory> dustbinList;
	public static final int MYLAYERVIEW = 0;
	public static final int MYTEXTVIEW = 1;
	public int viewMode;
	private MyTextView myTextView = null;
	private MyLayerView myLayerView = null;
	public int[] textLocation;	
	
	
	public MyLayer(boolean state, Bitmap bitmap, int viewMode){
		this.active = state;
		this.bitmap = bitmap;
		this.viewMode = viewMode;
		this.matrix = new Matrix();
		this.historyList = new ArrayList<>();
		this.dustbinList = new ArrayList<>();	
		this.visible = true;
	}
    
	public void setMyTextView(MyTextView myTextView) {
    	this.myTextView = myTextView;
    }
	
    public MyTextView getMyTextView() {
    	return myTextView;
    }
    
    public void setMyLayerView(MyLayerView myLayerView) {
    	this.myLayerView = myLayerView;
    }
	
    public MyLayerView getMyLayerView() {
    	return myLayerView;
    }
	
	
	public void setMatrix(Matrix matrix) {
		// Copies the values into the layer's own Matrix, so later changes to the argument do not
		// reach the layer. getMatrix, by contrast, returns the live object.
		this.matrix.set(matrix);
	}
	
	public Matrix getMatrix(){
		return matrix;
	}
	
	public void setTextLocation(int[] textLocation) {
		this.textLocation = textLocation;
	}
	
	public int[] getTextLocation(){
		return textLocation;
	}
    
    public void setLayerHistory(Bitmap bitmap, Matrix matrix){
    	LayerHistory history  = new LayerHistory();
    	history.bitmap = bitmap;
    	// The snapshot stores the given references, not copies.
    	history.matrix = matrix;
    	historyList.add(history);
    }
    
    public LayerHistory getLastLayerHistory(){
    	return historyList.get(historyList.size()-1);
    }
    
    /**
     * Moves the top snapshot to the dustbin and returns the new top, so at least two entries are
     * needed. With [A, B] it returns A; with only one entry it throws after moving it.
     */
    public LayerHistory backLayerHistory(){
    	dustbinList.add(historyList.get(historyList.size()-1));
    	historyList.remove(historyList.size()-1);
		return historyList.get(historyList.size()-1);
    }
    
    public LayerHistory forwardLayerHistory(){
    	// Restores the most recently undone snapshot and returns it; throws
    	// IndexOutOfBoundsException when the dustbin is empty.
    	LayerHistory history = dustbinList.get(dustbinList.size()-1);
    	historyList.add(dustbinList.get(dustbinList.size()-1));
		dustbinList.remove(dustbinList.size()-1);
		return history;
    }
    
    public void setBitmap(Bitmap bitmap){
    	this.bitmap = bitmap;
    }
	
    public void changeActive(){
    	if(this.active){
    		active = false;
    	}else{
    		active = true;
    	}
    }
    
    public class LayerHistory {
		public Bitmap bitmap;
		public Matrix matrix;
	}
}
