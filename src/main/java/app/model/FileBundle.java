/*
 * Holds a file array and an integer index, set once by the constructor and returned as given by
 * the getters.
 */
package app.model;

import java.io.File;

public class FileBundle {
    
    private File[] files;
    private int index;
    
    public FileBundle(File[] files, int index) {
        this.files = files;
        this.index = index;
    }
    
    public File[] getFiles() {
        return files;
    }
    
    public int getIndex() {
        return index;
    }
}
