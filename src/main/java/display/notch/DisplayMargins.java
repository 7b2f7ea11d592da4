/*
 * Mutable holder for the pixel insets a display notch takes from each screen edge, plus a status
 * code, filled in by the notch helpers and printed by toString.
 */
package display.notch;

public class DisplayMargins {
    
    private int top = 0;
    private int left = 0;
    private int bottom = 0;
    private int right = 0;
    /**
     * Starts at 1 and is set to 0 only when a DisplayCutout was found; there is no getter, so
     * toString is the only place it is read.
     */
    private int notchStatus = 1;

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setLeft(int left) {
        this.left = left;
    }
    public void setNotchStatus(int notchStatus) {
        this.notchStatus = notchStatus;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setTop(int top) {
        this.top = top;
    }

    @Override
    public String toString() {
        return "DisplayMarginSize{" +
                "top=" + top +
                ", left=" + left +
                ", bootom=" + bottom +
                ", right=" + right +
                ", notchStatus=" + notchStatus +
                '}';
    }
}
