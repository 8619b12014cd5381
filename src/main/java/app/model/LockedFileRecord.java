/*
 * Serializable record of one locked file's id, path, name and thumbnail path.
 */
package app.model;

import java.io.Serializable;

public class LockedFileRecord implements Serializable {

    public String fileId;
    public String filePath;
    public String fileName;
    public String thumbnailPath;
}
