/*
 * Undo and redo stack of integer positions. savePostion pushes onto the history; loadPosition
 * moves the top history entry to the dustbin and returns it; reLoadPosition moves it back. Both
 * pop methods throw IndexOutOfBoundsException on an empty list, so callers should check
 * historyCount, isHistoryZero or dusbinCount first. cleanDustbin drops the redo entries.
 */
package com.belnelia.photoweaver.model;

import java.util.ArrayList;
import java.util.List;

public class LayersHistoryManager {
	
	public class LayersHistory {
		public int position;
	}
	
	private List<LayersHistory> dustbinList; //废纸篓
	private List<LayersHistory> historyList; //保存历史位置
	
	public LayersHistoryManager() {
		dustbinList = new ArrayList<>();
		historyList = new ArrayList<>();
	}
	
	public void savePostion(int position){
		LayersHistory layersHistory = new LayersHistory();
		layersHistory.position = position;
		historyList.add(layersHistory);
	}
	
	public int loadPosition(){
		int position = historyList.get(historyList.size() -1).position ;
		dustbinList.add(historyList.get(historyList.size() -1));
		historyList.remove(historyList.size() -1);
		return position;
	}
	
	public int reLoadPosition(){
		int position = dustbinList.get(dustbinList.size() -1).position;
		historyList.add(dustbinList.get(dustbinList.size() -1));
		dustbinList.remove(dustbinList.size() -1);
		return position;	
	}
	
	public int historyCount(){
		return historyList.size();
	}
	
	public int dusbinCount(){
		return dustbinList.size();
	}
	
	public void cleanDustbin(){
		dustbinList.clear();
	}
	
	public boolean isHistoryZero(){
		if(historyList.size() == 0){
			return true;
		}else {
			return false;
		}
	}
}
