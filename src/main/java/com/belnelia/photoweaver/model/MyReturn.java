/*
 * Turns a server's JSON reply text into a result holder: the top-level success flag, an error
 * message on failure, and score details from a nested "score" object whose own success flag
 * decides whether score, gold and levelup are read. The two factory methods build failure or
 * plain-success results whose res holds matching JSON text.
 */
package com.belnelia.photoweaver.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReturn {
	public String res = "";
	public boolean success = true;
	public String error_msg = "";
	
	public boolean scored = false;
	public int score = 0;
	public int gold = 0;
	public String levelup = "";
	

	public static MyReturn getReturn(String returnString){
		MyReturn result = new MyReturn();
		result.res =  returnString;
		JSONObject obj;
		try {
			obj = new JSONObject(result.res);
			// A missing or non-boolean "success" key reads as false, so it is treated as a
			// failure.
			result.success = obj.optBoolean("success");
			if(result.success){
				// score details live in the nested "score" object
				obj = obj.optJSONObject("score");
				if(obj!=null){
					result.scored = obj.optBoolean("success");
				}else{
					result.scored = false;
				}
			}else{
				result.scored = false;
				result.error_msg = obj.optString("error_msg");
			}
			// When scored is true, obj has already been replaced by the nested score object, so
			// these keys are read from it.
			if(result.scored){
				result.score = obj.optInt("score");
				result.gold = obj.optInt("gold");
				result.levelup = obj.optString("levelup");
			}
		} catch (JSONException e) {
			// Unparseable text is a failure; the other fields keep their initial values, and res
			// still holds the raw string.
			result.success = false;
			e.printStackTrace();
		}
		return result;
	}
	
	public static MyReturn getFailedReturn(String errmsg) {
		MyReturn result = new MyReturn();
		result.success = false;
		result.scored = false;
		result.error_msg = errmsg;
		// String.valueOf turns a null message into the text null, and quote escapes it, so res
		// stays valid JSON.
		result.res = "{\"success\":false, \"error_msg\":"+JSONObject.quote(String.valueOf(errmsg))+"}";
		return result;
	}
	
	public static MyReturn getSuccessReturn() {
		MyReturn result = new MyReturn();
		result.success = true;
		result.scored = false;
		result.res = "{\"success\":true}";
		return result;
	}
}
