/*
 * Mutable tree node carrying a JSON item, with children in ChildList.
 */
package com.fw.gps.model;

import java.util.List;

import org.json.JSONObject;

public class TreeNode {
	public int Level;
	public boolean IsExpand;
	public JSONObject Item;
	public int Selected;
	public List<TreeNode> ChildList;
}
