/*
 * Stand-in for Java Advanced Imaging's image panel, whose jar no registry here serves: a panel
 * that paints the image set on it.
 */
package com.sun.media.jai.widget;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.JPanel;

public class DisplayJAI extends JPanel {

    private RenderedImage image = null;

    public void set(RenderedImage image) {
        this.image = image;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            ((Graphics2D) g).drawRenderedImage(image, new AffineTransform());
        }
    }
}
