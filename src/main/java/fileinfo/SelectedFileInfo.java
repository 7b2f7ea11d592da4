package fileinfo;

/** A file the user picked: its size in bytes, display name and MIME type. */
public class SelectedFileInfo {
    public long size;
    public String name;
    public String type;
}
