/*
 * Builds and draws a lightning effect made of jagged polylines from a root to each target point,
 * plus short random forks. Each branch is a SyncVector of Positions, and a Position's state is the
 * index of the point it links to in the same branch, which draw follows to draw line segments.
 * spawn drops targets far from the root, builds in sequential mode and registers the bolt in
 * activeList. On odd frames update resets the node markers, may advance the root along the chain,
 * and rebuilds all branches. It removes the bolt from activeList during the update where
 * updateCount is 4, after rebuilding. In sequential repeating mode draw reveals seven more links
 * on each call.
 */
package game3;

public final class LightningBolt extends Entity {
    /**
     * Target points; branch i belongs to nodes[i].
     */
    private SyncVector nodes = new SyncVector();
    private Position root;
    private SyncVector[] branches;
    private boolean repeating = true;
    private int updateCount = 0;
    /**
     * Index 0 is the main line color and index 1 the side line color; spawn replaces index 1. Each
     * instance gets its own array.
     */
    private int[] colors = new int[] { 0xfcfcfd, 0xaab7fc };
    private int frame = 0;
    private int drawCount = 0;
    /**
     * Number of links drawn before draw stops in sequential repeating mode. It grows by 7 on each
     * such stop and is reset to 7 on removal.
     */
    private int drawLimit = 7;
    /**
     * Measured in units of 10 ms.
     */
    private long lastMoveTime = 0L;
    private boolean sequential = false;

    public LightningBolt() {
    }

    private void buildBranches(SyncVector pts, Position root, boolean hasRoot) {
        if (pts.size() != 0) {
            // With a root, segments chain from target to target; without one, each starts at the
            // root and targets are picked at random.
            this.sequential = hasRoot;
            if (!hasRoot) {
                SyncVector ordered = pts;
                int total = ordered.size();
                // Sorts the caller's vector in place by ascending x. For x values 30,10,20: a=0
                // swaps to 10,30,20, and a=1 swaps to 10,20,30.
                for (int a = 0; a < total - 1; a++) {
                    Position best = (Position) ordered.elementAt(a);
                    for (int b = a + 1; b < total; b++) {
                        Position next = (Position) ordered.elementAt(b);
                        if (best.x > next.x) {
                            ordered.setElementAt(best, b);
                            ordered.setElementAt(next, a);
                            best = next;
                        }
                    }
                }
            }
            this.nodes = pts;
            this.root = root;
            // One branch per point; the size check above guarantees branches[0] exists for the
            // root.
            this.branches = new SyncVector[pts.size()];
            int idx = 0;
            while (idx < this.branches.length) {
                this.branches[idx] = new SyncVector();
                idx++;
            }
            // A state of -1 makes the root itself draw no link.
            root.state = -1;
            this.branches[0].addElement(root);
            int segCount = 0;
            int segIdx = -1;
            while (segCount < pts.size()) {
                int startX = root.x;
                int startY = root.y;
                // In chained mode, every segment after the first starts at the previous target,
                // giving root→p0→p1…
                if (hasRoot && segIdx != -1) {
                    Position prev = (Position) pts.elementAt(segIdx);
                    startX = prev.x;
                    startY = prev.y;
                }
                if (hasRoot) {
                    segIdx++;
                } else {
                    // pick a random point that has not been targeted yet
                    SyncVector pool = pts;
                    // Picks uniformly among points whose targetId is -1 and marks the pick with 0.
                    // Points must enter with targetId -1, which update and the pass below restore.
                    int available = 0;
                    for (int scan = 0; scan < pool.size(); scan++) {
                        Position candidate = (Position) pool.elementAt(scan);
                        if (candidate.targetId == -1) {
                            available++;
                        }
                    }
                    int pickIdx = -1;
                    if (available != 0) {
                        int choice = MathUtil.randomInt(available);
                        int walk = 0;
                        for (int pick = 0; pick < pool.size(); pick++) {
                            Position candidate = (Position) pool.elementAt(pick);
                            if (candidate.targetId == -1) {
                                if (choice == walk) {
                                    pickIdx = pick;
                                    candidate.targetId = 0;
                                    break;
                                }
                                walk++;
                            }
                        }
                    }
                    segIdx = pickIdx;
                }
                // Starting from size-1 makes each new point link to the one before it. In branch 0
                // the first point links to the root at index 0; in other branches it gets -1 and
                // draws nothing.
                int nextIdx = this.branches[segIdx].size() - 1;
                Position target = (Position) pts.elementAt(segIdx);
                // The y difference is negated so angles grow upward on screen.
                int targetAngle = MathUtil.arcTan2(target.x - startX, -(target.y - startY));
                // Step length is 10 to 24 pixels.
                int segLen1 = MathUtil.randomInt(15) + 10;
                int step = 0;
                boolean done = false;
                while (!done) {
                    int angle = 0;
                    if (step != 0) {
                        // Steps after the first jitter between targetAngle-5 and targetAngle+4;
                        // step 0 sits exactly at the start because dx and dy are 0.
                        angle = targetAngle - 5 + MathUtil.randomInt(10);
                    }
                    angle = MathUtil.normalizeAngle(angle);
                    // Each point lies at radius segLen1*step from the start; shifting right by 10
                    // divides the trig product by 1024.
                    int dx = (segLen1 * step * MathUtil.cosFixed(angle) >> 10);
                    int dy = -(segLen1 * step * MathUtil.sinFixed(angle)) >> 10;
                    Position p = new Position(startX + dx, startY + dy, nextIdx++);
                    this.branches[segIdx].addElement(p);
                    // Stops within 20 pixels of the target's distance. For a target 100 away with
                    // segLen1 20, the radii run 0,20,40,60,80 and the fifth point ends the
                    // segment.
                    if (MathUtil.distance(startX, startY, startX + dx, startY + dy) >= MathUtil.distance(startX, startY, target.x, target.y) - 20) {
                        done = true;
                        segCount++;
                    } else {
                        step++;
                    }
                }
            }
            int k = 0;
            while (k < this.branches.length) {
                int innerLimit = this.branches[k].size();
                Position src = (Position) pts.elementAt(k);
                // The target's state and the appended tail both point at the last jagged point,
                // closing the gap to the exact target. The tail's targetId of -1 gives it the side
                // line.
                src.state = (byte) (this.branches[k].size() - 1);
                src.targetId = -1;
                Position tail = new Position(src.x, src.y, src.state);
                tail.targetId = -1;
                this.branches[k].addElement(tail);
                int m = 1;
                // Only the jagged points from index 1 up to innerLimit-1 get forks, not the tail
                // or other forks. Each gets 0 or 1 fork, angled 180 to 359 and 5 to 14 long,
                // linked back to it. targetId 0 keeps forks to the main color.
                while (m < innerLimit) {
                    Position anchor = (Position) this.branches[k].elementAt(m);
                    int forks = MathUtil.randomInt(2);
                    int fork = 0;
                    while (fork < forks) {
                        int forkAngle = MathUtil.normalizeAngle(180 + MathUtil.randomInt(180));
                        int forkLen = 5 + MathUtil.randomInt(10);
                        int fdx = (forkLen * MathUtil.cosFixed(forkAngle) >> 10);
                        int fdy = -(forkLen * MathUtil.sinFixed(forkAngle)) >> 10;
                        Position forkPt = new Position(anchor.x + fdx, anchor.y + fdy, m);
                        forkPt.targetId = 0;
                        this.branches[k].addElement(forkPt);
                        fork++;
                    }
                    m++;
                }
                k++;
            }
        }
    }

    @Override
    public final void update() {
        if (this.root == null) {
            // A bolt that was never built is queued on pendingList instead of updating.
            Entity.pendingList.addElement(this);
            return;
        }
        try {
            // Work happens only on odd frame counts.
            if (MainCanvas.frameCounter % 2 != 1) {
                return;
            }
            // Resetting the markers makes every node available again to the random picking in
            // buildBranches.
            this.root.state = -1;
            this.root.targetId = -1;
            for (int n = 0; n < this.nodes.size(); n++) {
                Position node = (Position) this.nodes.elementAt(n);
                node.targetId = -1;
                node.state = -1;
            }
            if (this.sequential && this.repeating && this.nodes.size() > 1) {
                // After more than 300 ms the first node becomes the new root and is removed, so
                // the chain shortens by one each time.
                if (System.currentTimeMillis() / 10L - this.lastMoveTime > 30L) {
                    this.lastMoveTime = System.currentTimeMillis() / 10L;
                    this.root = (Position) this.nodes.elementAt(0);
                    this.nodes.removeElementAt(0);
                }
            }
            buildBranches(this.nodes, this.root, this.sequential);
            // The check comes before the increment, so the removal happens on the fifth counted
            // update, after that update's rebuild.
            if (this.updateCount > 3) {
                this.drawLimit = 7;
                Entity.activeList.removeElement(this);
            }
            this.updateCount++;
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    @Override
    public final void draw(ScaledGraphics g) {
        this.drawCount = 0;
        // frame cycles through 0 to 11.
        this.frame++;
        if (this.frame >= 12) {
            this.frame = 0;
        }
        if (this.branches != null) {
            int i = 0;
            while (i < this.branches.length) {
                int j = 0;
                while (j < this.branches[i].size()) {
                    Position from = (Position) this.branches[i].elementAt(j);
                    // A state of -1 or one outside the branch means the point has no link.
                    if (from.state >= 0 && from.state < this.branches[i].size()) {
                        Position to = (Position) this.branches[i].elementAt(from.state);
                        // The segment is drawn only when both ends are in the play area.
                        if (MainCanvas.isInPlayArea(from.x, from.y) && MainCanvas.isInPlayArea(to.x, to.y)) {
                            g.setColor(this.colors[0]);
                            g.drawLine(from.x, from.y, to.x, to.y);
                            if (from.targetId == -1) {
                                g.setColor(this.colors[1]);
                                g.drawLine(from.x - 1, from.y, to.x - 1, to.y);
                                // Chained repeating bolts get a third line on the right, making
                                // the side stroke three pixels wide.
                                if (this.sequential && this.repeating) {
                                    g.drawLine(from.x + 1, from.y, to.x + 1, to.y);
                                }
                            }
                        }
                        if (this.sequential && this.repeating) {
                            // Valid links are counted even when they are off screen; reaching the
                            // limit returns early and skips the remaining branches and tip
                            // counters.
                            this.drawCount++;
                            if (this.drawCount >= this.drawLimit) {
                                this.drawLimit += 7;
                                return;
                            }
                        }
                    }
                    j++;
                }
                // Advances this branch's target direction counter through 0 to 11.
                Position tip = (Position) this.nodes.elementAt(i);
                tip.direction++;
                if (tip.direction >= 12) {
                    tip.direction = 0;
                }
                i++;
            }
        }
    }

    public static void spawn(SyncVector pts, Position root, boolean hasRoot, int color) {
        LightningBolt bolt = new LightningBolt();
        bolt.colors[1] = color;
        int idx = 0;
        while (idx < pts.size()) {
            Position p = (Position) pts.elementAt(idx);
            // Removes points at least 100 away horizontally or 50 away vertically from the root,
            // from the caller's vector; idx-- rechecks the element that shifted in. Null entries
            // are kept.
            if (p != null && (MathUtil.abs(p.x - root.x) >= 100 || MathUtil.abs(p.y - root.y) >= 50)) {
                pts.removeElementAt(idx);
                idx--;
            }
            idx++;
        }
        bolt.buildBranches(pts, root, true);
        Entity.activeList.addElement(bolt);
    }
}
