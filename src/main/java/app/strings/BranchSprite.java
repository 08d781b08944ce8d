/*
 * Builds and draws a spark-like set of line branches that run from an anchor tile towards a set of
 * target tiles, each branch stored as a vector of tiles whose level field holds the index of its
 * parent tile in that vector. spawnBranches filters the targets, builds the branches in grouped
 * mode and registers the sprite in the active list. Each odd-frame update clears the tiles'
 * markers, optionally moves the anchor to the next target, and rebuilds every branch with fresh
 * random jitter. paint draws each child-to-parent link, and in grouped pulsing mode it reveals
 * seven more links per frame.
 */
package app.strings;

/**
 * Branching line effect drawn from an anchor point towards a set of
 * target points, with small side shoots along each branch.
 */
public final class BranchSprite extends GameObject {

    /**
     * Target tiles; their count fixes the number of branches, and paint indexes it with the branch
     * number.
     */
    private SyncVector nodes;             // branch tiles
    private TileInfo root;                 // anchor tile
    /**
     * One vector per target tile; a tile's level is the index of the tile it connects to in the
     * same vector, and -1 means no link is drawn.
     */
    private SyncVector[] branches;         // per-branch sub-tiles
    /**
     * An instance field, so spawnBranches changing the second colour affects only this sprite.
     */
    private int[] colors = new int[] {
        0xFCFCFD, 0xAAB7FC
    };
    private boolean grouped;
    private boolean pulsing;
    private int ticks;
    private int frame;
    private int drawCount;
    /**
     * Number of links paint may visit before stopping in grouped pulsing mode; it grows by 7 each
     * frame.
     */
    private int drawLimit;
    /**
     * In units of 10 ms, compared against the current time divided by 10.
     */
    private long lastStepTime;

    public BranchSprite() {
        nodes = new SyncVector();
        lastStepTime = 0;
        grouped = false;
        pulsing = true;
        ticks = 0;
        frame = 0;
        drawCount = 0;
        drawLimit = 7;
    }

    /**
     * Rebuilds branches from scratch, so it is safe to call repeatedly once update has reset every
     * tile's targetId to -1 and level to -1.
     */
    private void buildBranches(SyncVector tiles, TileInfo anchor, boolean group) {
        if (tiles.size() == 0) return;
        grouped = group;

        if (!group) {
            // sort by x, ascending
            int n = tiles.size();
            // Exchange sort on posX; after a swap, a is set to the new occupant of slot i so the
            // later comparisons use the current minimum.
            for (int i = 0; i < n - 1; i++) {
                TileInfo a = (TileInfo) tiles.elementAt(i);
                for (int j = i + 1; j < n; j++) {
                    TileInfo b = (TileInfo) tiles.elementAt(j);
                    if (a.posX > b.posX) {
                        tiles.setElementAt(a, j);
                        tiles.setElementAt(b, i);
                        a = b;
                    }
                }
            }
        }

        nodes = tiles;
        root = anchor;
        branches = new SyncVector[tiles.size()];
        for (int i = 0; i < branches.length; i++) {
            branches[i] = new SyncVector();
        }

        anchor.level = -1;
        // The anchor gets level -1, so it can be a parent but is never drawn as a child.
        branches[0].addElement(anchor);
        int branchId = -1;

        for (int i = 0; i < tiles.size(); i++) {
            int ox = anchor.posX, oy = anchor.posY;
            // In grouped mode each branch starts at the previous target, chaining anchor to target
            // 0, target 0 to target 1, and so on; in ungrouped mode every branch starts at the
            // anchor.
            if (group && branchId != -1) {
                TileInfo t = (TileInfo) tiles.elementAt(branchId);
                ox = t.posX; oy = t.posY;
            }

            if (group) {
                branchId++;
            } else {
                // pick a random unassigned tile
                int cnt = 0;
                // Ungrouped mode picks a random target whose targetId is still -1 and marks it 0,
                // so each target gets exactly one branch.
                for (int k = 0; k < tiles.size(); k++) {
                    if (((TileInfo) tiles.elementAt(k)).targetId == -1) cnt++;
                }
                if (cnt == 0) {
                    branchId = -1;
                } else {
                    int pick = MathUtil.randomInt(cnt);
                    int idx = 0;
                    branchId = -1;
                    for (int k = 0; k < tiles.size(); k++) {
                        TileInfo src = (TileInfo) tiles.elementAt(k);
                        if (src.targetId == -1) {
                            if (pick == idx) {
                                src.targetId = 0;
                                branchId = k;
                                break;
                            }
                            idx++;
                        }
                    }
                }
            }

            // Each new tip takes lastSlot as its parent index and then increments it, linking
            // every tip to the element added just before it. Only branch 0 starts with the anchor
            // in it, so the first tip of any other branch gets level -1.
            int lastSlot = branches[branchId].size() - 1;
            TileInfo target = (TileInfo) tiles.elementAt(branchId);
            int ang = MathUtil.angleOf(target.posX - ox, -(target.posY - oy));
            int spacing = MathUtil.randomInt(15) + 10;
            // Steps outward by spacing pixels (10 to 24). Cos and sin look fixed-point scaled by
            // 1024, hence the shift by 10; for example, spacing 20 at step 3 with a cosine of 1024
            // gives dx 60. The loop stops once a tip is within 20 pixels of the target's distance.
            for (int s = 0; ; s++) {
                // Step 0 uses angle 0 with a length of 0, so the first tip sits exactly on the
                // origin. Later steps wobble the heading by between -5 and +4 degrees around the
                // target angle.
                int jitter = (s != 0) ? (ang - 5 + MathUtil.randomInt(10)) : 0;
                int a = MathUtil.normalizeAngle(jitter);
                int dx = spacing * s * MathUtil.cosOf(a) >> 10;
                int dy = -(spacing * s * MathUtil.sinOf(a)) >> 10;
                TileInfo tip = new TileInfo(ox + dx, oy + dy, lastSlot++);
                branches[branchId].addElement(tip);
                if (MathUtil.distance(ox, oy, ox + dx, oy + dy)
                    >= MathUtil.distance(ox, oy, target.posX, target.posY) - 20) {
                    break;
                }
            }
        }

        // decorate each branch with side shoots
        for (int b = 0; b < branches.length; b++) {
            int size = branches[b].size();
            // This local root is the branch's target tile and shadows the root field.
            TileInfo root = (TileInfo) tiles.elementAt(b);
            // Points the target at the last tip of its branch.
            root.level = (byte) (branches[b].size() - 1);
            root.targetId = -1;

            // clone root as a child node
            TileInfo copy = new TileInfo(root.posX, root.posY, root.level);
            copy.targetId = -1;
            branches[b].addElement(copy);

            // Only the original segments get side shoots, because size was read before the copy
            // and shoots were appended.
            for (int s = 1; s < size; s++) {
                TileInfo seg = (TileInfo) branches[b].elementAt(s);
                int n = MathUtil.randomInt(2);
                for (int t = 0; t < n; t++) {
                    int ang = 180 + MathUtil.randomInt(180);
                    int len = 5 + MathUtil.randomInt(10);
                    int dx = len * MathUtil.cosOf(MathUtil.normalizeAngle(ang)) >> 10;
                    int dy = -(len * MathUtil.sinOf(MathUtil.normalizeAngle(ang))) >> 10;
                    TileInfo sub = new TileInfo(seg.posX + dx, seg.posY + dy, s);
                    // Marking shoots 0 makes paint draw them only as the thin first-colour line.
                    sub.targetId = 0;
                    branches[b].addElement(sub);
                }
            }
        }
    }

    @Override
    public final void update() {
        // Before the sprite has branches it is only added to newList.
        if (root == null) {
            GameObject.newList.addElement(this);
            return;
        }
        try {
            // The rebuild runs only on odd frame counts, halving the redraw rate.
            if (MainCanvas.frameCounter % 2 != 1) return;

            root.level = -1;
            root.targetId = -1;
            for (int i = 0; i < nodes.size(); i++) {
                TileInfo t = (TileInfo) nodes.elementAt(i);
                t.targetId = -1;
                t.level = -1;
            }

            // Every 300 ms or more, grouped pulsing drops the first target and makes it the new
            // anchor, so the chain creeps forward while at least two targets remain.
            if (grouped && pulsing && nodes.size() > 1
                && System.currentTimeMillis() / 10L - lastStepTime > 30L) {
                lastStepTime = System.currentTimeMillis() / 10L;
                root = (TileInfo) nodes.elementAt(0);
                nodes.removeElementAt(0);
            }

            buildBranches(nodes, root, grouped);

            // ticks counts rebuilds; the fifth rebuild, with ticks equal to 4, removes the sprite
            // from the active list and restores drawLimit.
            if (ticks > 3) {
                drawLimit = 7;
                GameObject.activeList.removeElement(this);
            }
            ticks++;
        } catch (Exception e) {
        }
    }

    @Override
    public final void paint(ScaledGraphics g) {
        drawCount = 0;
        frame++;
        // frame cycles from 0 to 11.
        if (frame >= 12) frame = 0;
        if (branches == null) return;

        for (int i = 0; i < branches.length; i++) {
            for (int b = 0; b < branches[i].size(); b++) {
                TileInfo child = (TileInfo) branches[i].elementAt(b);
                // Skips links without a valid parent index, such as the anchor and the first tips
                // of branches after branch 0.
                if (child.level < 0 || child.level >= branches[i].size()) continue;
                TileInfo parent = (TileInfo) branches[i].elementAt(child.level);

                // A link is drawn only when both of its ends are inside the viewport.
                if (MainCanvas.isInsideViewport(child.posX, child.posY)
                    && MainCanvas.isInsideViewport(parent.posX, parent.posY)) {
                    g.setColor(colors[0]);
                    g.drawLine(child.posX, child.posY, parent.posX, parent.posY);

                    // Highlighted links get a parallel line in the second colour one pixel to the
                    // left, and in grouped pulsing mode a second one to the right.
                    if (child.targetId == -1) {
                        g.setColor(colors[1]);
                        g.drawLine(child.posX - 1, child.posY, parent.posX - 1, parent.posY);
                        if (grouped && pulsing) {
                            g.drawLine(child.posX + 1, child.posY, parent.posX + 1, parent.posY);
                        }
                    }
                }
                if (grouped && pulsing) {
                    drawCount++;
                    // Stops after drawLimit links and raises the limit, so successive frames draw
                    // 7, 14, 21 links and so on. The state cycle below advances only for branches
                    // that were fully visited.
                    if (drawCount >= drawLimit) {
                        drawLimit += 7;
                        return;
                    }
                }
            }
            TileInfo node = (TileInfo) nodes.elementAt(i);
            node.state++;
            if (node.state >= 12) node.state = 0;
        }
    }

    public static void spawnBranches(SyncVector tiles, TileInfo anchor, boolean pulse, int cfg) {
        BranchSprite branch = new BranchSprite();
        // The integer argument replaces the highlight colour.
        branch.colors[1] = cfg;

        for (int i = 0; i < tiles.size(); i++) {
            TileInfo t = (TileInfo) tiles.elementAt(i);
            // Drops targets 100 or more pixels from the anchor horizontally or 50 or more
            // vertically; i-- revisits the element that shifted into the removed slot.
            if (t != null
                && (MathUtil.absValue(t.posX - anchor.posX) >= 100
                    || MathUtil.absValue(t.posY - anchor.posY) >= 50)) {
                tiles.removeElementAt(i);
                i--;
            }
        }

        branch.buildBranches(tiles, anchor, true);
        GameObject.activeList.addElement(branch);
    }
}
