/*
 * Draws a lightning bolt from an origin cell to a list of target cells. buildBranches turns each
 * target into its own vertex list, where each vertex is created with the index of the vertex it
 * links back to, and it adds short random side twigs. render draws each vertex-to-parent line from
 * these lists. spawnEffect drops far targets, builds a chain bolt and adds it to
 * Entity.effectList. update rebuilds the shape on odd frames, in chain mode moves the origin along
 * the targets, and removes the effect after its fifth rebuild.
 */
package unnamed;

public final class LightningEffect extends Entity {

    /**
     * Index 0 colors the core line; index 1 colors the offset edge lines and is replaced by
     * spawnEffect's primaryColor.
     */
    private int[] colors = {0xFCFCFD, 0xAAB7FC};

    /**
     * One list per target in nodes, holding that target's vertices, then a copy of the target,
     * then twig end points.
     */
    private ObjectList[] segmentGroups;

    /**
     * Chain mode visits targets in list order, each segment starting where the previous one ended;
     * otherwise targets are sorted by x, each segment starts at the origin, and the order is
     * random.
     */
    private boolean isChain;

    /**
     * In animated chain mode render stops after this many lines and raises the limit by 7, so the
     * bolt grows 7 lines per frame.
     */
    private int drawLimit;

    private boolean animated;

    private GridCell origin;

    /**
     * Time in 10 ms units of the last origin step in chain mode.
     */
    private long lastStepTime = 0L;

    private int updateCount;

    private int linesDrawn;

    /**
     * Cycles 0 to 11, one step per render.
     */
    private int phase;

    private ObjectList nodes = new ObjectList();

    public LightningEffect() {
        isChain = false;
        animated = true;
        updateCount = 0;
        phase = 0;
        linesDrawn = 0;
        drawLimit = 7;
    }

    /**
     * In non-chain mode only cells with kind -1 can be picked, so update resets kind and level on
     * every target before each rebuild.
     */
    private void buildBranches(ObjectList points, GridCell target, boolean isChain) {
        if (points.size() != 0) {
            this.isChain = isChain;
            if (!isChain) {
                // sort the points by x
                int size = points.size();

                // Swap sort into ascending x; after a swap, first holds the smaller cell so later
                // comparisons use it.
                for (int i = 0; i < size - 1; ++i) {
                    GridCell first = (GridCell) points.elementAt(i);

                    for (int j = i + 1; j < size; ++j) {
                        GridCell second = (GridCell) points.elementAt(j);
                        if (first.x > second.x) {
                            points.setElementAt(first, j);
                            points.setElementAt(second, i);
                            first = second;
                        }
                    }
                }
            }

            this.nodes = points;
            this.origin = target;
            this.segmentGroups = new ObjectList[points.size()];

            for (int i = 0; i < this.segmentGroups.length; ++i) {
                this.segmentGroups[i] = new ObjectList();
            }

            // The origin becomes vertex 0 of the first group, and its level of -1 keeps render
            // from drawing a line from it.
            target.level = -1;
            this.segmentGroups[0].addElement(target);
            int current = -1;
            int reached = 0;

            // Each pass grows one target's vertex list until it nears the target; reached counts
            // finished targets.
            while (reached < points.size()) {
                int startX = target.x;
                int startY = target.y;

                // In chain mode current starts at -1 and advances by one, so the first segment
                // starts at the origin and each later one at the previous target.
                if (isChain && current != -1) {
                    GridCell previous = (GridCell) points.elementAt(current);
                    startX = previous.x;
                    startY = previous.y;
                }

                if (isChain) {
                    ++current;
                } else {
                    // pick a random point that has not been reached yet
                    int count = 0;
                    // Counts unvisited cells, takes the rnd-th of them and marks it with kind 0 so
                    // it is not picked again.
                    for (int i = 0; i < points.size(); i++) {
                        if (((GridCell) points.elementAt(i)).kind == -1) {
                            count++;
                        }
                    }
                    int picked = -1;
                    if (count != 0) {
                        int rnd = GameMath.randomInt(count);
                        int index = 0;

                        for (int i = 0; i < points.size(); ++i) {
                            GridCell cell = (GridCell) points.elementAt(i);
                            if (cell.kind == -1) {
                                if (rnd == index) {
                                    cell.kind = 0;
                                    picked = i;
                                    break;
                                }

                                ++index;
                            }
                        }
                    }

                    current = picked;
                }

                // parent starts at the last vertex already in the group, so the first new vertex
                // links to it: the origin for group 0, or -1 (no line) for an empty group.
                int parent = this.segmentGroups[current].size() - 1;
                GridCell end = (GridCell) points.elementAt(current);
                // y is negated here and again when converting back, so angles use y pointing up
                // while screen y grows downward.
                int angle = GameMath.angleOf(end.x - startX, -(end.y - startY));
                int step = GameMath.randomInt(15) + 10;

                for (int n = 0; ; ++n) {
                    int heading = 0;
                    // Vertex 0 sits at the start point since n is 0; later vertices jitter the
                    // heading upward from angle-5 by randomInt(10).
                    if (n != 0) {
                        heading = angle - 5 + GameMath.randomInt(10);
                    }
                    int normalized = GameMath.normalizeAngle(heading);
                    // Sine and cosine come back scaled by 1024, which the shift by 10 removes; for
                    // example step 20, n 3 and a cosine of 512 give dx 30.
                    int dx = step * n * GameMath.cosOf(normalized) >> 10;
                    int dy = -(step * n * GameMath.sinOf(normalized)) >> 10;
                    GridCell segment = new GridCell(startX + dx, startY + dy, parent++);
                    this.segmentGroups[current].addElement(segment);
                    // Stops once the vertex is within 20 of the target's distance from the start,
                    // so a target 20 or less away finishes at vertex 0.
                    if (GameMath.distance(startX, startY, startX + dx, startY + dy) >= GameMath.distance(startX, startY, end.x, end.y) - 20) {
                        ++reached;
                        break;
                    }
                }
            }

            // Sets each target's level to its group's last vertex and kind back to -1, appends a
            // copy of the target linked to that vertex, then adds twigs; size is read before
            // appending, so twigs hang only off vertices built in the loop above.
            for (int g = 0; g < this.segmentGroups.length; ++g) {
                int size = this.segmentGroups[g].size();
                GridCell cell = (GridCell) this.nodes.elementAt(g);
                cell.level = (byte) (this.segmentGroups[g].size() - 1);
                cell.kind = -1;
                GridCell branch = new GridCell(cell.x, cell.y, cell.level);
                branch.kind = -1;
                this.segmentGroups[g].addElement(branch);

                for (int s = 1; s < size; ++s) {
                    GridCell target2 = (GridCell) this.segmentGroups[g].elementAt(s);
                    // randomInt(2) twigs per vertex, 5 plus randomInt(10) long, at angles of 180
                    // and up, which with the negated y points toward the bottom of the screen;
                    // each links back to vertex s and has kind 0, so it gets no edge line.
                    int branches2 = GameMath.randomInt(2);
                    for (int b = 0; b < branches2; ++b) {
                        int degrees2 = 180 + GameMath.randomInt(180);
                        int radians2 = GameMath.normalizeAngle(degrees2);
                        int length2 = 5 + GameMath.randomInt(10);
                        int targetX2 = length2 * GameMath.cosOf(radians2) >> 10;
                        int targetY2 = -(length2 * GameMath.sinOf(radians2)) >> 10;
                        GridCell endPoint2 = new GridCell(target2.x + targetX2, target2.y + targetY2, s);
                        endPoint2.kind = 0;
                        this.segmentGroups[g].addElement(endPoint2);
                    }
                }
            }

        }
    }

    /**
     * Draws each vertex-to-parent line in colors[0], skipping any with an end out of view;
     * vertices with kind -1, such as the target copies, add a line one pixel left in colors[1],
     * and in animated chain mode a third line one pixel right.
     */
    @Override
    public final void render(ScaledGraphics g) {
        this.linesDrawn = 0;
        ++this.phase;
        if (this.phase >= 12) {
            this.phase = 0;
        }

        if (this.segmentGroups != null) {
            for (int g2 = 0; g2 < this.segmentGroups.length; ++g2) {
                for (int v2 = 0; v2 < this.segmentGroups[g2].size(); ++v2) {
                    GridCell cell1 = (GridCell) this.segmentGroups[g2].elementAt(v2);
                    if (cell1.level >= 0 && cell1.level < this.segmentGroups[g2].size()) {
                        GridCell cell2 = (GridCell) this.segmentGroups[g2].elementAt(cell1.level);
                        if (MainCanvas.isInView(cell1.x, cell1.y) && MainCanvas.isInView(cell2.x, cell2.y)) {
                            g.setColor(this.colors[0]);
                            g.drawLine(cell1.x, cell1.y, cell2.x, cell2.y);
                            if (cell1.kind == -1) {
                                g.setColor(this.colors[1]);
                                g.drawLine(cell1.x - 1, cell1.y, cell2.x - 1, cell2.y);
                                if (this.isChain && this.animated) {
                                    g.drawLine(cell1.x + 1, cell1.y, cell2.x + 1, cell2.y);
                                }
                            }
                        }

                        // Off-screen lines count too; the early return leaves the targets' flags
                        // unchanged for this frame.
                        if (this.isChain && this.animated) {
                            ++this.linesDrawn;
                            if (this.linesDrawn >= this.drawLimit) {
                                this.drawLimit += 7;
                                return;
                            }
                        }
                    }
                }

                // Each target's flags cycle 0 to 11, one step per fully drawn group.
                GridCell cell3 = (GridCell) this.nodes.elementAt(g2);
                ++cell3.flags;
                if (cell3.flags >= 12) {
                    cell3.flags = 0;
                }
            }
        }
    }

    /**
     * Without an origin the effect goes to Entity.queuedList. Rebuilds happen only on odd frames;
     * in animated chain mode with at least two targets, the first target becomes the origin and
     * leaves the list at most once per 30 ticks of 10 ms. The effect leaves effectList on its
     * fifth rebuild, when updateCount reaches 4.
     */
    @Override
    public final void update() {
        if (this.origin == null) {
            Entity.queuedList.addElement(this);
        } else {
            try {
                if (MainCanvas.frameCounter % 2 == 1) {
                    this.origin.level = -1;
                    this.origin.kind = -1;
                    for (int c2 = 0; c2 < this.nodes.size(); ++c2) {
                        GridCell cell2 = (GridCell) this.nodes.elementAt(c2);
                        cell2.kind = -1;
                        cell2.level = -1;
                    }
                    if (this.isChain && this.animated && this.nodes.size() > 1
                            && System.currentTimeMillis() / 10L - this.lastStepTime > 30L) {
                        this.lastStepTime = System.currentTimeMillis() / 10L;
                        this.origin = (GridCell) this.nodes.elementAt(0);
                        this.nodes.removeElementAt(0);
                    }
                    this.buildBranches(this.nodes, this.origin, this.isChain);
                    if (this.updateCount > 3) {
                        this.drawLimit = 7;
                        Entity.effectList.removeElement(this);
                    }
                    ++this.updateCount;

                }
            } catch (Exception e) {
                // a failed rebuild skips this frame
            }
        }
    }

    /**
     * Removes non-null targets 100 or more away horizontally or 50 or more vertically from the
     * caller's own list, which the bolt then keeps as nodes; an empty list builds no shape and
     * render draws nothing.
     */
    public static void spawnEffect(ObjectList points, GridCell origin, boolean chain, int primaryColor) {
        LightningEffect bolt = new LightningEffect();
        bolt.colors[1] = primaryColor;

        for (int i = 0; i < points.size(); i++) {
            GridCell cell = (GridCell) points.elementAt(i);
            if (cell != null && (GameMath.abs(cell.x - origin.x) >= 100 || GameMath.abs(cell.y - origin.y) >= 50)) {
                // Stepping back revisits the index that now holds the next element.
                points.removeElementAt(i);
                i--;
            }
        }

        bolt.buildBranches(points, origin, true);
        Entity.effectList.addElement(bolt);
    }

}
