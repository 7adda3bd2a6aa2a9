package com.belnelia.photoweaver.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer's undo/redo stacks of confirmed tool steps (photo_back / photo_forward), each entry the
 * layer's state before the step, plus the buffer flag PhotoActivity sets after a confirm and clears
 * when editing starts.
 */
public class FunctionHistoryManager {

	public static class FunctionHistory {
		public Bitmap bitmap;
		public Bitmap originBitmap;
		public Matrix originMatrix;
		public Matrix matrix;	// null when the step left the layer's placement as it was
	}

	private List<FunctionHistory> historyList = new ArrayList<>();
	private List<FunctionHistory> dustbinList = new ArrayList<>();	// undone steps, for redo
	private boolean flag = false;

	public void changeFlagToTrue() {
		flag = true;
	}

	public void changeFlagToFalse() {
		flag = false;
	}

	/**
	 * Records a new step; whatever was undone before it can no longer be redone.
	 */
	public void save(FunctionHistory before) {
		historyList.add(before);
		dustbinList.clear();
	}

	/**
	 * Puts current on the redo stack and returns the newest step's earlier state, or null.
	 */
	public FunctionHistory back(FunctionHistory current) {
		if (historyList.isEmpty())
			return null;
		dustbinList.add(current);
		return historyList.remove(historyList.size() - 1);
	}

	/**
	 * Puts current back on the undo stack and returns the newest undone state, or null.
	 */
	public FunctionHistory forward(FunctionHistory current) {
		if (dustbinList.isEmpty())
			return null;
		historyList.add(current);
		return dustbinList.remove(dustbinList.size() - 1);
	}

	public int historyCount() {
		return historyList.size();
	}

	public int dustbinCount() {
		return dustbinList.size();
	}

	public void cleanHistory() {
		historyList.clear();
	}

	public void cleanDustbin() {
		dustbinList.clear();
	}
}
