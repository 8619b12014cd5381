/*
 * Serializable holder for a folder's path and the list of image items in it; toString joins the
 * name and path with a comma.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Folder implements Serializable{

	String name, path;
	ArrayList<ImageItem> children = new ArrayList<>();

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setChildren(ArrayList<ImageItem> children) {
		this.children = children;
	}

	public ArrayList<ImageItem> getChildren() {
		return children;
	}

	
	@Override
	public String toString() {
		return name+", "+path;
	}
}
