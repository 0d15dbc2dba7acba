/*
 * Lays out plain panels with fixed preferred sizes in a StackLayout, once left to right and once
 * top to bottom, and checks the preferred size and each panel's bounds after doLayout. Tags mix
 * words with and without spaces, so the checks also cover finding words inside a tag.
 */
package ui;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.Test;

public class StackLayoutTest {

    private static JPanel box(JPanel parent, int width, int height, String tag) {
        JPanel box = new JPanel();
        box.setPreferredSize(new Dimension(width, height));
        parent.add(box, tag);
        return box;
    }

    @Test
    public void leftToRightPushesToEdgesSharesFreeWidthAndFixesSizes() {
        JPanel p = new JPanel(new StackLayout(0));
        JPanel left = box(p, 50, 20, "Left");
        JPanel wide = box(p, 10, 10, "LeftWideHeight=50");
        JPanel right = box(p, 30, 30, "Width=40RightBottom");
        JPanel centred = box(p, 20, 20, "Tall Wide");
        assertEquals(new Dimension(50 + 10 + 40 + 20, 50), p.getPreferredSize());

        p.setSize(300, 100);
        p.doLayout();
        assertEquals(new Rectangle(0, 40, 50, 20), left.getBounds());
        // 300 - 50 - 40 is shared by the two that fill the width
        assertEquals(new Rectangle(50, 25, 105, 50), wide.getBounds());
        assertEquals(new Rectangle(260, 70, 40, 30), right.getBounds());
        // Groups along x: start 50 + 105 = 155, centre 105, end 40, so the centre group starts at
        // 155 + (300 − 300) / 2 = 155; Tall takes the full 100.
        assertEquals(new Rectangle(155, 0, 105, 100), centred.getBounds());
    }

    @Test
    public void topToBottomPushesToEdgesAndCentresWhatHasNoTag() {
        JPanel p = new JPanel(new StackLayout(1));
        JPanel top = box(p, 20, 30, "TopWide");
        JPanel bottom = box(p, 20, 20, "Height=60 Bottom Right");
        JPanel untagged = new JPanel();
        untagged.setPreferredSize(new Dimension(40, 40));
        p.add(untagged);
        JPanel tall = box(p, 10, 10, "TopTallLeft");

        p.setSize(100, 300);
        p.doLayout();
        assertEquals(new Rectangle(0, 0, 100, 30), top.getBounds());
        assertEquals(new Rectangle(80, 240, 20, 60), bottom.getBounds());
        assertEquals(new Rectangle(0, 30, 10, 170), tall.getBounds());
        // Filler height is 300 − 30 − 60 − 40 = 170, so the start group ends at 200; the untagged
        // centre starts at 200 + (300 − 200 − 40 − 60) / 2 = 200, x at (100 − 40) / 2 = 30.
        assertEquals(new Rectangle(30, 200, 40, 40), untagged.getBounds());
    }
}
