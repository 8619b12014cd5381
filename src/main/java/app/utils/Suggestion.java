/*
 * A serializable record for one suggestion entry: title, description, image path, link and a
 * notification flag. It is filled from server JSON and cached in lists through Java serialization.
 */
package app.utils;

import java.io.Serializable;

public class Suggestion implements Serializable {
	String title;
	String description;
	String imagePath;
	String link;
    /**
     * True unless the server's Notification field was exactly "0".
     */
    boolean notification;

	public void setTitle(String title) {
		this.title = title;
	}

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public boolean isNotification() {
        return notification;
    }

    public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}

	

}
