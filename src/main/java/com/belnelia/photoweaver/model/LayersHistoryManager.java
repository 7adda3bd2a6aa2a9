package com.belnelia.photoweaver.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo/redo stacks of layer positions. loadPosition moves the newest history entry to the dustbin;
 * reLoadPosition moves it back.
 */
public class LayersHistoryManager {
	
	public class LayersHistory {
		public int position;
	}
	
	private List<LayersHistory> dustbinBitmapList; //废纸篓
	private List<LayersHistory> historyBitmapList; //保存历史位置
	
	public LayersHistoryManager() {
		dustbinBitmapList = new ArrayList<>();
		historyBitmapList = new ArrayList<>();
	}
	
	public void savePostion(int position){
		LayersHistory layersHistory = new LayersHistory();
		layersHistory.position = position;
		historyBitmapList.add(layersHistory);
	}
	
	/**
	 * Throws IndexOutOfBoundsException when history is empty, so check historyCount first.
	 */
	public int loadPosition(){
		int position = historyBitmapList.get(historyBitmapList.size() -1).position ;
		dustbinBitmapList.add(historyBitmapList.get(historyBitmapList.size() -1));
		historyBitmapList.remove(historyBitmapList.size() -1);
		return position;
	}
	
	/**
	 * Throws IndexOutOfBoundsException when the dustbin is empty, so check dusbinCount first.
	 */
	public int reLoadPosition(){
		int position = dustbinBitmapList.get(dustbinBitmapList.size() -1).position;
		historyBitmapList.add(dustbinBitmapList.get(dustbinBitmapList.size() -1));
		dustbinBitmapList.remove(dustbinBitmapList.size() -1);
		return position;	
	}
	
	public int historyCount(){
		return historyBitmapList.size();
	}
	
	public int dusbinCount(){
		return dustbinBitmapList.size();
	}
	
	public void cleanDustbin(){
		// Discards every entry that reLoadPosition could restore.
		dustbinBitmapList.clear();
	}
	
	public boolean isHistoryZero(){
		if(historyBitmapList.size() == 0){
			return true;
		}else {
			return false;
		}
	}
}
