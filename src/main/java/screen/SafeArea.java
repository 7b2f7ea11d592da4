package screen;

import display.notch.DisplayMargins;

/**
 * The screen's safe area: the margins a notch or cutout takes (NotchUtils2's reading).
 */
public class SafeArea extends DisplayMargins {

    public static SafeArea from(DisplayMargins margins) {
        SafeArea area = new SafeArea();
        if (margins != null) {
            area.setTop(margins.getTop());
            area.setLeft(margins.getLeft());
            area.setBottom(margins.getBottom());
            area.setRight(margins.getRight());
        }
        return area;
    }
}
