/*
 * Serializable grouping of a name, a path and a list of locked-file records.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LockerConfig implements Serializable {

    public String name;
    public String path;
    public ArrayList<LockedFileRecord> records;
}
