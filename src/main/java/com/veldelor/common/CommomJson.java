/*
 * Parses JSON object text and maps each top-level key to the string form of its value. On a parse
 * error it logs the error and returns an empty map.
 */
package com.veldelor.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON对象转Map
 */
public class CommomJson {

	/**
	 * 顶层每个键对应其值的文本（嵌套对象、数组为JSON文本），解析失败返回空Map
	 */
	public static Map<String, String> jsonToMap(String json) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Numbers and booleans become their text, and nested objects and arrays become
				// JSON text. For example, {"a":1,"b":[2]} gives a→"1" and b→"[2]".
				map.put(key, jsonObject.get(key).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
