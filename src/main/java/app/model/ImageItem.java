/*
 * Serializable record of one image: its display name, file path, thumbnail path, folder string and
 * a selected flag that the grid screen sets on tap and reads to draw each tick mark.
 */
package app.model;

import java.io.Serializable;

public class ImageItem implements Serializable {
	String name, path, thumbnailPath;
	/**
	 * The flag lives on the instance, and no equals is overridden, so a selection list must hold
	 * these same objects for list removal to find them.
	 */
	boolean selected;
	String folder;

	/**
	 * @return the thumbnailPath
	 */
	public String getThumbnailPath() {
		return thumbnailPath;
	}

	/**
	 * @param thumbnailPath the thumbnailPath to set
	 */
	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getFolder() {
		return folder;
	}

	public void setName(String name) {
		this.name = name;
	}
	

	public String getName() {
		return name;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	@Override
	public String toString() {
		
		// Prints a fixed marker string followed by the path.
		return "@@@@@@@@ "+path;
	}
	
}
