/*
 * Stand-in for Java Advanced Imaging's operation factory, whose jar no registry here serves:
 * only the "fileload" operation, which reads an image file.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JAI {

    public static RenderedImage create(String opName, Object param) {
        // Unlike JAI, this stub rejects every operation but fileload.
        if (!"fileload".equals(opName)) {
            throw new IllegalArgumentException("Unsupported operation: " + opName);
        }
        try {
            return ImageIO.read(new File(String.valueOf(param)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot load " + param, e);
        }
    }
}
