package com.beldavan.ad;

import java.util.HashMap;
import java.util.Map;

public class AdUtility
{
	// "Key=Value" pairs separated by commas into a map; null for a null or empty string.
	public static Map<String, String> stringToMap(String value)
	{
		if (value == null || value.length() == 0) return null;
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : value.split(","))
		{
			// Limit 2 keeps later '=' signs in the value: "A=b=c" gives "b=c", and a bare "A"
			// gives "".
			String[] keyValue = pair.split("=", 2);
			map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		return map;
	}
}
