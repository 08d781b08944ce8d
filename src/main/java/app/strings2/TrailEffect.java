/*
 * Draws a branching, jittered line effect from a head cell to a list of node cells. spawn drops
 * nodes that are far from the head, builds the routes with layoutRoutes and registers the effect.
 * update rebuilds the routes on odd idle ticks and removes the effect after five rebuilds, and
 * render draws each cell as a line to its parent. A cell's level is the index of its parent within
 * the same segment list, with -1 meaning no parent. In looping mode the first node repeatedly
 * becomes the new head.
 */
package app.strings2;

public final class TrailEffect extends Entity {
    private int paintCount;
    private int updateCount;
    private ItemList[] segments;
    private boolean looping;
    private long lastTime;
    private int paintLimit;
    private int phase;
    /**
     * colors[0] draws every line; colors[1], set per instance by spawn, adds the extra strokes on
     * type -1 cells.
     */
    private int[] colors = {16579837, 11188220};
    private MapCell head;
    private boolean animated;
    private ItemList nodes;
    
    public TrailEffect() {
        nodes = new ItemList();
        lastTime = 0L;
        looping = false;
        animated = true;
        updateCount = 0;
        phase = 0;
        paintCount = 0;
        paintLimit = 7;
    }
    
    // builds jittered line segments towards each node, plus short side branches
    private void layoutRoutes(ItemList nodes, MapCell head, boolean looping) {
        if(nodes.size() != 0) {
            this.looping = looping;
            // sort nodes by x position
            if (!looping) {
                ItemList list = nodes;
                int size = nodes.size();
                // Exchange sort: any later node with a smaller x swaps into slot i, and nodeA
                // follows the swap so later comparisons use the new minimum.
                for (int i = 0; i < size - 1; ++i) {
                    MapCell nodeA = (MapCell)list.elementAt(i);
                    for (int j = i + 1; j < size; ++j) {
                        MapCell nodeB = (MapCell)list.elementAt(j);
                        if (nodeA.x > nodeB.x) {
                            list.setElementAt(nodeA, j);
                            list.setElementAt(nodeB, i);
                            nodeA = nodeB;
                        }
                    }
                }
            }
            this.nodes = nodes;
            this.head = head;
            segments = new ItemList[nodes.size()];
            for (int i = 0; i < segments.length; ++i) {
                segments[i] = new ItemList();
            }
            head.level = -1;
            segments[0].addElement(head);
            // i is the node being routed and j counts finished routes, so the loop builds one
            // route per node.
            int i = -1;
            int j = 0;
            while (j < nodes.size()) {
                int x = head.x;
                int y = head.y;
                // In looping mode each route after the first starts from the previous node,
                // chaining head, node 0, node 1 and so on.
                if (looping && i != -1) {
                    MapCell nodeA;
                    x = (nodeA = (MapCell)nodes.elementAt(i)).x;
                    y = nodeA.y;
                }
                if(looping) {
                    i++;
                } else {
                    // Picks a random node still typed -1 and marks it 0, so each pass routes a
                    // different node; update resets every node to -1 first.
                    ItemList list = nodes;
                    int count = 0;
                    for (int k = 0; k < list.size(); ++k) {
                        if (((MapCell)list.elementAt(k)).type == -1) {
                            ++count;
                        }
                    }
                    int k;
                    if (count != 0) {
                        int pick = MathUtil.randomInt(count);
                        int seen = 0;
                        int m = 0;
                        while (true) {
                            if (m >= list.size()) {
                                k = -1;
                                break;
                            }
                            MapCell candidate;
                            if ((candidate = (MapCell)list.elementAt(m)).type == -1) {
                                if (pick == seen) {
                                    candidate.type = 0;
                                    k = m;
                                    break;
                                }
                                ++seen;
                            }
                            ++m;
                        }
                    } else {
                        k = -1;
                    }
                    i = k;
                }
                // The first point's parent is the last cell already in the list. Segment 0
                // therefore joins the head at index 0, while the other segments start at -1 with
                // no parent line.
                int nextIndex = segments[i].size() - 1;
                MapCell target;
                int angle = MathUtil.angleOf((target = (MapCell)nodes.elementAt(i)).x - x, -(target.y - y));
                // Step 0 places the first point exactly at the start, because its offset is
                // multiplied by zero.
                int len = MathUtil.randomInt(15) + 10;
                int step = 0;
                while (true) {
                    int jitter = 0;
                    if(step != 0) {
                        jitter = angle - 5 + MathUtil.randomInt(10);
                    }
                    int rot = MathUtil.normalizeAngle(jitter);
                    // sin and cos are fixed-point with 1024 as one, hence the shift by 10; y is
                    // negated to match the negated dy given to angleOf.
                    int dx = len * step * MathUtil.cos(rot) >> 10;
                    int dy = -(len * step * MathUtil.sin(rot)) >> 10;
                    MapCell point = new MapCell(x + dx, y + dy, nextIndex++);
                    segments[i].addElement(point);
                    // A route stops once its last point is within 20 of the target's distance. For
                    // example, a node 100 away with a step length of 20 ends at step 4, 80 away.
                    if (MathUtil.distance(x, y, x + dx, y + dy) >= MathUtil.distance(x, y, target.x, target.y) - 20) {
                        ++j;
                        break;
                    }
                    ++step;
                }
            }
            for (int s = 0; s < segments.length; ++s) {
                // size is taken before the end cell and branches are added, so branches grow only
                // from route points.
                int size = segments[s].size();
                MapCell anchor;
                (anchor = (MapCell)nodes.elementAt(s)).level = (byte)(segments[s].size() - 1);
                anchor.type = -1;
                MapCell end;
                (end = new MapCell(anchor.x, anchor.y, anchor.level)).type = -1;
                segments[s].addElement(end);
                for (int p = 1; p < size; ++p) {
                    MapCell prev = (MapCell)segments[s].elementAt(p);
                    // Each route point may get a side branch at least 5 long, at an angle from 180
                    // upward and parented to that point; type 0 keeps it to one stroke.
                    int count = MathUtil.randomInt(2);
                    for (int q = 0; q < count; ++q) {
                        int rotation = 180 + MathUtil.randomInt(180);
                        int radius;
                        int offX = (radius = 5 + MathUtil.randomInt(10)) * MathUtil.cos(MathUtil.normalizeAngle(rotation)) >> 10;
                        int offY = -(radius * MathUtil.sin(MathUtil.normalizeAngle(rotation))) >> 10;
                        MapCell extra;
                        (extra = new MapCell(prev.x + offX, prev.y + offY, p)).type = 0;
                        segments[s].addElement(extra);
                    }
                }
            }
        }
    }

    @Override
    public final void update() {
        // Without a head, the effect goes to pendingTasks instead of being laid out.
        if (head == null) {
            Entity.pendingTasks.addElement(this);
            return;
        }
        try {
            if (Actions.idleTicks % 2 != 1) {
                return;
            }
            // Every cell is reset to type -1 so the random pick in layoutRoutes can choose each
            // node again.
            head.level = -1;
            head.type = -1;
            for (int i = 0; i < nodes.size(); ++i) {
                MapCell node;
                (node = (MapCell)nodes.elementAt(i)).type = -1;
                node.level = -1;
            }
            // Time is measured in tens of milliseconds, so the head advances at most once every
            // 300 ms and consumes the first node each time.
            if (looping && animated && nodes.size() > 1 && System.currentTimeMillis() / 10L - lastTime > 30L) {
                lastTime = System.currentTimeMillis() / 10L;
                head = (MapCell)nodes.elementAt(0);
                nodes.removeElementAt(0);
            }
            layoutRoutes(nodes, head, looping);
            // The check comes before the increment, so the effect is removed on the fifth rebuild.
            if(updateCount > 3) {
                paintLimit = 7;
                Entity.activeTasks.removeElement(this);
            }
            ++updateCount;
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public final void render(ScaledGraphics gfx) {
        paintCount = 0;
        if (++phase >= 12) {
            phase = 0;
        }
        if(segments != null) {
            for(int s = 0; s < segments.length; s++) {
                for(int idx = 0; idx < segments[s].size(); idx++) {
                    MapCell cell;
                    // Cells whose parent index is -1 or out of range draw nothing, and a line is
                    // drawn only when both of its ends lie in the marker area.
                    if((cell = (MapCell)segments[s].elementAt(idx)).level >= 0 && cell.level < segments[s].size()) {
                        MapCell parent = (MapCell)segments[s].elementAt(cell.level);
                        if(Actions.isInsideMarkerArea(cell.x, cell.y) && Actions.isInsideMarkerArea(parent.x, parent.y)) {
                            gfx.setColor(colors[0]);
                            gfx.drawLine(cell.x, cell.y, parent.x, parent.y);
                            if (cell.type == -1) {
                                gfx.setColor(colors[1]);
                                gfx.drawLine(cell.x - 1, cell.y, parent.x - 1, parent.y);
                                if (looping && animated) {
                                    gfx.drawLine(cell.x + 1, cell.y, parent.x + 1, parent.y);
                                }
                            }
                        }
                        // In looping animated mode drawing stops after paintLimit cells, and the
                        // limit then grows by 7, so the frames show 7 lines, then 14, and so on.
                        // The count includes cells outside the marker area, and the early return
                        // skips the node flag counters.
                        if (looping && animated) {
                            ++paintCount;
                            if(paintCount >= paintLimit) {
                                paintLimit += 7;
                                return;
                            }
                        }
                    }
                }
                MapCell last;
                // Each node's flags counts rendered frames from 0 to 11.
                ++(last = (MapCell)nodes.elementAt(s)).flags;
                if (last.flags >= 12) {
                    last.flags = 0;
                }
            }
        }
    }
    
    public static void spawn(ItemList nodes, MapCell head, boolean looping, int color) {
        TrailEffect effect;
        (effect = new TrailEffect()).colors[1] = color;
        for (int i = 0; i < nodes.size(); i++) {
            MapCell node;
            // A node is removed in place when it is 100 or more away horizontally or 50 or more
            // vertically. For example, with the head at (0,0), a node at (120,10) is removed and
            // one at (60,40) stays. The decrement re-checks the element that shifted into slot i,
            // and null entries are kept.
            if ((node = (MapCell)nodes.elementAt(i)) != null && (MathUtil.absolute(node.x - head.x) >= 100 || MathUtil.absolute(node.y - head.y) >= 50)) {
                nodes.removeElementAt(i);
                i--;
            }
        }
        effect.layoutRoutes(nodes, head, looping);
        activeTasks.addElement(effect);
    }
}
