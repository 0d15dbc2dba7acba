/*
 * Stand-in for the Quaqua look and feel's manager, which no registry here serves: it names
 * Nimbus, a look and feel every JDK has, which Annotater.main then sets in Quaqua's place. The
 * system one on Linux, Metal, draws its buttons too wide for the speed panel to fit beside them
 * in the window's transport bar.
 */
package ch.randelshofer.quaqua;

public class QuaquaManager {

    public static String getLookAndFeelClassName() {
        return "javax.swing.plaf.nimbus.NimbusLookAndFeel";
    }
}
