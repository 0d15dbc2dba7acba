package ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stacks a container's components in the order they are added: left to right (0) or top to
 * bottom (1).
 *
 * The tag given with add(component, tag) is made of words, with or without spaces between them:
 * Left / Right / Top / Bottom push the component to that edge (centred where none is given),
 * Wide / Tall make it fill the free width / height, and Width=N / Height=N fix that size. Along
 * the stack, the free space is shared among the components that fill; across it, a component
 * that fills takes the whole. A component added with no tag is centred at its preferred size.
 */
public class StackLayout implements LayoutManager {

    /**
     * The words for each axis, x then y: the start edge, the end edge, fill, and the fixed size.
     */
    private static final String[][] WORDS = {
            {"Left", "Right", "Wide", "Width"},
            {"Top", "Bottom", "Tall", "Height"}};

    /**
     * Must be 0 or 1: it indexes the two-element arrays below, so any other value fails with an
     * index error.
     */
    private final int orientation;
    private final Map<Component, String> tags = new HashMap<Component, String>();

    public StackLayout(int orientation) {
        this.orientation = orientation;
    }

    /**
     * A component added without a tag gets no entry here, so has() is false for every word and it
     * is centred at its preferred or fixed size.
     */
    public void addLayoutComponent(String tag, Component comp) {
        tags.put(comp, tag);
    }

    public void removeLayoutComponent(Component comp) {
        tags.remove(comp);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    /**
     * Fillers count at their preferred or fixed size here, not at a share of free space.
     */
    public Dimension preferredLayoutSize(Container parent) {
        int along = 0;
        int across = 0;
        Component[] comps = parent.getComponents();
        for (int i = 0; i < comps.length; i++) {
            along += size(comps[i], orientation);
            across = Math.max(across, size(comps[i], 1 - orientation));
        }
        Insets in = parent.getInsets();
        int[] s = {along, across};
        // s is {along, across}, so for orientation 0 the width is the sum along the stack; for 1
        // the two swap.
        return new Dimension(s[orientation] + in.left + in.right,
                s[1 - orientation] + in.top + in.bottom);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int[] origin = {in.left, in.top};
        int[] room = {parent.getWidth() - in.left - in.right,
                parent.getHeight() - in.top - in.bottom};
        int a = orientation;
        int c = 1 - orientation;
        Component[] comps = parent.getComponents();

        // Along the stack: the fixed and preferred sizes first, then the fillers share the rest.
        int[] length = new int[comps.length];
        int used = 0;
        int fillers = 0;
        for (int i = 0; i < comps.length; i++) {
            if (has(comps[i], WORDS[a][2])) {
                fillers++;
            } else {
                length[i] = size(comps[i], a);
                used += length[i];
            }
        }
        // Each edge group (start, centre, end) is laid out in the order its components were added.
        int[] group = new int[3];
        for (int i = 0; i < comps.length; i++) {
            if (has(comps[i], WORDS[a][2])) {
                // Integer division leaves the remainder empty: 211 free for 2 fillers gives 105
                // each. When fixed sizes exceed the room, fillers get 0. A filler's Width=N or
                // Height=N along the stack is ignored.
                length[i] = Math.max(0, (room[a] - used) / fillers);
            }
            group[edge(comps[i], a)] += length[i];
        }
        // With room 300 and groups 155, 105, 40, the centre group starts at 155 + (300 - 300) / 2
        // = 155. When the groups overflow the room, the centre group overlaps the others.
        int[] pos = {origin[a],
                origin[a] + group[0] + (room[a] - group[0] - group[1] - group[2]) / 2,
                origin[a] + room[a] - group[2]};

        for (int i = 0; i < comps.length; i++) {
            int[] xy = new int[2];
            int[] wh = new int[2];
            int g = edge(comps[i], a);
            xy[a] = pos[g];
            wh[a] = length[i];
            pos[g] += length[i];

            // Across the stack a filler takes the whole room, ignoring any fixed size for that
            // axis.
            wh[c] = has(comps[i], WORDS[c][2]) ? room[c] : size(comps[i], c);
            int e = edge(comps[i], c);
            xy[c] = origin[c] + (e == 0 ? 0 : e == 2 ? room[c] - wh[c] : (room[c] - wh[c]) / 2);

            comps[i].setBounds(xy[0], xy[1], wh[0], wh[1]);
        }
    }

    /**
     * 0 for the start edge of that axis, 2 for its end edge, 1 (centred) for neither.
     */
    private int edge(Component comp, int axis) {
        // The start word is tested first, so a tag naming both edges goes to the start.
        return has(comp, WORDS[axis][0]) ? 0 : has(comp, WORDS[axis][1]) ? 2 : 1;
    }

    private boolean has(Component comp, String word) {
        String tag = tags.get(comp);
        // A plain case-sensitive substring test, which is why words may run together.
        return tag != null && tag.indexOf(word) >= 0;
    }

    /**
     * The fixed size given in the tag for that axis, else the preferred size.
     */
    private int size(Component comp, int axis) {
        String tag = tags.get(comp);
        if (tag != null) {
            // The first match wins; digits beyond int range make parseInt throw
            // NumberFormatException.
            Matcher m = Pattern.compile(WORDS[axis][3] + "=(\\d+)").matcher(tag);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        Dimension d = comp.getPreferredSize();
        return axis == 0 ? d.width : d.height;
    }
}
