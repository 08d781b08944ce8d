/*
 * Draws branching line strands from a root cell out to target cells as a running Entity. spawn
 * drops targets far from the root and calls build in stable mode. build fills one SyncVector of
 * new MapCell nodes per target, each node's level naming its parent's index in the same segment,
 * and render draws a line from each node to that parent. update rebuilds on odd frames and removes
 * the effect on its fifth rebuild. The target vector is kept as given, so sorting, removals and
 * the type and level marks land in the caller's cells.
 */
package app.game;

// Web effect: randomized strands grown from a root cell to each target cell.
public final class WebEffect extends Entity {
    /**
     * Target cells; the same vector that was passed to build.
     */
    private SyncVector nodes;
    private MapCell root;
    /**
     * Counts rebuilds done by update.
     */
    private int age;
    /**
     * Stable mode: targets are visited in stored order and each strand starts at the previous
     * target.
     */
    private boolean sorted;
    /**
     * One segment per target; a node with level -1 has no parent line.
     */
    private SyncVector[] segments;
    private int frame;
    /**
     * In stable animated mode render stops after drawLimit lines and then raises the limit by 7.
     */
    private int drawCount;
    private int drawLimit;
    private boolean animating;
    private long lastTime;
    /**
     * Index 0 colors every line; index 1 colors the extra line beside strands ending at a target,
     * and spawn replaces it.
     */
    private int[] colors = new int[]{16579837, 11188220};

    public WebEffect() {
        this.nodes = new SyncVector();
        this.lastTime = 0L;
        this.sorted = false;
        this.animating = true;
        this.age = 0;
        this.frame = 0;
        this.drawCount = 0;
        this.drawLimit = 7;
    }

    // Builds one strand per target: from the root, or in stable mode from the
    // previous target, towards the target, then adds short side strands.
    // Unless stable, targets are first sorted by x and visited in random order.
    private void build(SyncVector searched, MapCell root, boolean stable) {
        // With no targets nothing changes, so a new effect keeps null segments and draws nothing.
        if(searched.size() != 0) {
            this.sorted = stable;
            if(!stable) {
                SyncVector searchedCopy = searched;

                // Exchange sort by ascending x inside the passed vector itself; for example x
                // values 30, 10, 20 become 10, 20, 30.
                for (int i = 0; i < searchedCopy.size() - 1; i++) {
                    MapCell tempVar = (MapCell) searchedCopy.elementAt(i);

                    for (int j = i + 1; j < searchedCopy.size(); j++) {
                        MapCell dst = (MapCell) searchedCopy.elementAt(j);
                        if (tempVar.x > dst.x) {
                            searchedCopy.setElementAt(tempVar, j);
                            searchedCopy.setElementAt(dst, i);
                            tempVar = dst;
                        }
                    }
                }
            }
            this.nodes = searched;

            this.root = root;
            this.segments = new SyncVector[searched.size()];

            for(int i = 0; i < this.segments.length; ++i) {
                this.segments[i] = new SyncVector();
            }

            // Level -1 keeps render from drawing a line out of the root.
            root.level = -1;
            this.segments[0].addElement(root);
            // Starting at -1 makes the first stable strand start from the root and the first
            // increment pick target 0.
            int index = -1;
            int counter = 0;

            while(counter < searched.size()) {
                MapCell target;
                int parentX = root.x;
                int parentY = root.y;
                if(this.sorted && index != -1) {
                    parentX = ((MapCell)this.nodes.elementAt(index)).x;
                    parentY = ((MapCell)this.nodes.elementAt(index)).y;
                }

                if(this.sorted) {
                    ++index;
                } else {
                    // Random mode counts targets still marked -1, chooses one of them by
                    // MathUtil.randomInt and marks it 0 so later passes skip it; every target must
                    // be -1 on entry, which update sets before each rebuild.
                    int sameCount = 0;
                    SyncVector candidates = searched;

                    for(int i = 0; i < candidates.size(); ++i) {
                        if(((MapCell)candidates.elementAt(i)).type == -1) {
                            ++sameCount;
                        }
                    }

                    if(sameCount != 0) {
                        sameCount = MathUtil.randomInt(sameCount);
                        int seen = 0;
                        index = -1;

                        for(int j = 0; j < candidates.size(); ++j) {
                            if(((MapCell)candidates.elementAt(j)).type == -1) {
                                if(sameCount == seen) {
                                    ((MapCell)candidates.elementAt(j)).type = 0;
                                    index = j;
                                    break;
                                }

                                ++seen;
                            }
                        }
                    } else {
                        index = -1;
                    }
                }

                // The first node links to the tail of this segment: the root in segment 0, or -1
                // in an empty segment, where it gets no line.
                int parentIndex = this.segments[index].size() - 1;
                target = (MapCell)searched.elementAt(index);
                // The y difference is negated, turning screen y, which grows downward, into an
                // upward y for the angle.
                int angle = MathUtil.angleOf(target.x - parentX, -(target.y - parentY));
                int stepSize = MathUtil.randomInt(15) + 10;
                int step = 0;

                while(true) {
                    int stepAngle = 0;
                    // Step 0 keeps angle 0 and distance 0, so the first node sits on the parent;
                    // later nodes jitter the angle around the target direction.
                    if(step != 0) {
                        stepAngle = angle - 5 + MathUtil.randomInt(10);
                    }

                    stepAngle = MathUtil.normalizeAngle(stepAngle);
                    // Each node lies stepSize*step from the parent along its own angle, not from
                    // the previous node; >> 10 divides the product by 1024.
                    int dx = stepSize * step * MathUtil.sin(stepAngle) >> 10;
                    int dy = -(stepSize * step * MathUtil.cos(stepAngle)) >> 10;
                    MapCell node = new MapCell(parentX + dx, parentY + dy, parentIndex++);
                    this.segments[index].addElement(node);
                    // The strand ends once a node is within 20 of the target's distance: with the
                    // target 100 away and stepSize 20, step 4 reaches 80 and stops after five
                    // nodes.
                    if(MathUtil.distance(parentX, parentY, parentX + dx, parentY + dy) >= MathUtil.distance(parentX, parentY, target.x, target.y) - 20) {
                        ++counter;
                        break;
                    }

                    ++step;
                }
            }

            for(int seg = 0; seg < this.segments.length; ++seg) {
                int size = this.segments[seg].size();
                MapCell target = (MapCell)searched.elementAt(seg);
                // The target's level becomes the index of the last strand node, which the appended
                // end node links to; type -1 marks that end node for the highlight line.
                target.level = (byte)(this.segments[seg].size() - 1);
                target.type = -1;
                MapCell end = new MapCell(target.x, target.y, target.level);
                end.type = -1;
                this.segments[seg].addElement(end);

                // Spurs go on strand nodes 1 to size-1 only, not on the end node: each gets up to
                // randomInt(2) lines of length 5 plus randomInt(10), at an angle of 180 plus
                // randomInt(180), in the main color.
                for(int n = 1; n < size; ++n) {
                    MapCell base = (MapCell)this.segments[seg].elementAt(n);

                    for(int count = MathUtil.randomInt(2); count > 0; --count) {
                        int sideAngle = 180 + MathUtil.randomInt(180);
                        int sideLength = 5 + MathUtil.randomInt(10);
                        int dx = sideLength * MathUtil.sin(MathUtil.normalizeAngle(sideAngle)) >> 10;
                        int dy = -(sideLength * MathUtil.cos(MathUtil.normalizeAngle(sideAngle))) >> 10;
                        MapCell side = new MapCell(base.x + dx, base.y + dy, n);
                        side.type = 0;
                        this.segments[seg].addElement(side);
                    }
                }
            }
        }
    }

    // Every other frame rebuilds the strands; in animated stable mode the
    // first target becomes the new root every 300 ms. After a few rebuilds
    // the effect stops running.
    @Override
    public final void update() {
        if(this.root == null) {
            // With no root there is nothing to rebuild, so the effect only adds itself to
            // Entity.updated.
            Entity.updated.addElement(this);
        } else {
            try {
                if(GameCanvas.frameCounter % 2 == 1) {
                    // Resetting type and level on the root and every target lets random mode pick
                    // each target again.
                    this.root.level = -1;
                    this.root.type = -1;

                    for(int i = 0; i < this.nodes.size(); ++i) {
                        MapCell node;
                        (node = (MapCell)this.nodes.elementAt(i)).type = -1;
                        node.level = -1;
                    }

                    // Time is counted in 10 ms units, so the root moves to the next target at most
                    // every 300 ms; two or more targets are needed so one stays after the removal.
                    if(this.sorted && this.animating && this.nodes.size() > 1 && System.currentTimeMillis() / 10L - this.lastTime > 30L) {
                        this.lastTime = System.currentTimeMillis() / 10L;
                        this.root = (MapCell)this.nodes.elementAt(0);
                        this.nodes.removeElementAt(0);
                    }

                    this.build(this.nodes, this.root, this.sorted);
                    // age is tested before it grows, so removal happens on the fifth rebuild, at
                    // age 4, with drawLimit reset to 7.
                    if(this.age > 3) {
                        this.drawLimit = 7;
                        Entity.running.removeElement(this);
                    }

                    ++this.age;
                }
            } catch (Exception e) {}
        }

    }

    // Draws every visible strand segment; in animated stable mode only a
    // growing number of segments is drawn, seven more each frame.
    @Override
    public final void render(ScaledGraphics g) {
        // drawCount restarts each frame but drawLimit does not, so each stable animated frame
        // draws seven more lines than the one before.
        this.drawCount = 0;
        ++this.frame;
        if(this.frame >= 12) {
            this.frame = 0;
        }

        if (segments != null) {
            for (int sl = 0; sl < segments.length; sl++) {
                for (int cl = 0; cl < segments[sl].size(); cl++) {
                    MapCell cur = (MapCell) segments[sl].elementAt(cl);
                    // Skips nodes with no parent, such as the root, and parent indexes outside the
                    // segment.
                    if (cur.level < 0 || cur.level >= segments[sl].size()) continue;
                    MapCell par = (MapCell) segments[sl].elementAt(cur.level);
                    if (GameCanvas.isInsideBandArea(cur.x, cur.y) && GameCanvas.isInsideBandArea(par.x, par.y)) {
                        g.setColor(colors[0]);
                        g.drawLine(cur.x, cur.y, par.x, par.y);
                        // Target end nodes get a second line one pixel left in the highlight
                        // color, plus one to the right in stable animated mode.
                        if (cur.type == -1) {
                            g.setColor(colors[1]);
                            g.drawLine(cur.x - 1, cur.y, par.x - 1, par.y);
                            if (sorted && animating) {
                                g.drawLine(cur.x + 1, cur.y, par.x + 1, par.y);
                            }
                        }
                    }
                    // Every node counts towards the limit, drawn or not.
                    if (sorted && animating && ++drawCount >= drawLimit) {
                        drawLimit += 7;
                        return;
                    }
                }
                MapCell cell = (MapCell) nodes.elementAt(sl);
                // Each fully walked segment steps its target's frame counter through 0 to 11.
                cell.frame++;
                if (cell.frame >= 12) cell.frame = 0;
            }
        }
    }

    // Creates a stable effect from the root to the targets near it, in the
    // given highlight color, and starts it.
    public static void spawn(SyncVector targets, MapCell root, boolean flag, int color) {
        WebEffect effect = new WebEffect();
        effect.colors[1] = color;

        for(int i = 0; i < targets.size(); ++i) {
            MapCell target = (MapCell)targets.elementAt(i);
            // Targets 100 or more away in x, or 50 or more in y, are removed from the caller's
            // vector; decrementing i rechecks the element that moved into slot i.
            if(target != null && (MathUtil.absValue(target.x - root.x) >= 100 || MathUtil.absValue(target.y - root.y) >= 50)) {
                targets.removeElementAt(i);
                --i;
            }
        }

        // Stable mode keeps the given order and animating starts true, so strands chain from
        // target to target and the root can advance over time.
        effect.build(targets, root, true);
        Entity.running.addElement(effect);
    }
}
