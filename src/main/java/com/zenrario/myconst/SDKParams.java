package com.zenrario.myconst;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page function's name and its arguments, collected as alternating key and value.
 */
public class SDKParams {

	private String _javaScript;
	private List<String> _params = new ArrayList<String>();

	public SDKParams(String javaScript) {
		_javaScript = javaScript;
	}

	/**
	 * Adds the next key or value.
	 */
	public void AddParams(String param) {
		_params.add(param);
	}

	public String GetJavaScript() {
		return _javaScript;
	}

	/**
	 * The pairs as one JSON object text, each value quoted so that it cannot break the call.
	 */
	public String GetJavaScriptParams() {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i + 1 < _params.size(); i += 2) {
				object.put(_params.get(i), _params.get(i + 1));
			}
		} catch (JSONException e) {
			// only a null key throws
		}
		return object.toString();
	}
}
