package com.dramerex.support.utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class SupportJSON
{
	/**
	 * The array's objects in order. An element that is not an object throws.
	 */
	public static ArrayList<JSONObject> getJSONObjects(JSONArray array) throws JSONException
	{
		ArrayList<JSONObject> objects = new ArrayList<JSONObject>();

		for (int i = 0; i < array.length(); i ++)
			objects.add(array.getJSONObject(i));

		return objects;
	}
}
