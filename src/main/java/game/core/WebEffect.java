/*
 * Actor that draws a jagged web of lines from a root tile to each tile in a node list, rebuilt at
 * random every other frame. buildBranches makes one branch per node: a wandering path of points
 * from the start toward that node, then the node itself, then short random sprigs. Each point's
 * level holds the index of its parent point in the same branch, and draw joins every point to its
 * parent. In chained animated mode the root steps along the node list and draw reveals seven more
 * segments per frame. The actor removes itself from allActors after a few rebuilds, and spawn
 * filters the nodes, builds the first web and registers it.
 */
package game.core;

public final class WebEffect extends Actor {
	/**
	 * Node tiles, one per branch; branches[k] holds the points for the path to nodes k.
	 */
	private SyncVector nodes;
	private Tile rootNode;
	private int drawCount;
	/**
	 * Segment count at which draw stops in chained animated mode; it grows by 7 each time it is
	 * reached.
	 */
	private int nextBreak;
	private int phase;
	private boolean animate;
	private boolean chained;
	private SyncVector[] branches;
	private int tickCount;
	/**
	 * colors[0] is the main line; colors[1] is the side highlight, which spawn replaces.
	 */
	private int[] colors;
	/**
	 * Kept in units of 10 ms.
	 */
	private long lastStepTime;

	public WebEffect() {
		this.colors = new int[] { 16579837, 11188220 };
		this.lastStepTime = 0L;
		this.nodes = new SyncVector();
		this.chained = false;
		this.animate = true;
		this.tickCount = 0;
		this.phase = 0;
		this.drawCount = 0;
		this.nextBreak = 7;
	}

	private void buildBranches(final SyncVector nodes, final Tile rootNode, final boolean chained) {
		// An empty list leaves the previous web in place.
		if (nodes.size() == 0) {
			return;
		}
		this.chained = chained;
		if (!chained) {
			// sort the nodes by ascending x
			final int size = nodes.size();
			// In-place swap sort on the caller's vector; afterwards every earlier element has an x
			// no greater than any later one.
			for (int i = 0; i < size - 1; ++i) {
				Tile tile = (Tile) nodes.elementAt(i);
				for (int j = i + 1; j < size; ++j) {
					final Tile other = (Tile) nodes.elementAt(j);
					if (tile.x > other.x) {
						nodes.setElementAt(tile, j);
						nodes.setElementAt(other, i);
						tile = other;
					}
				}
			}
		}
		this.nodes = nodes;
		this.rootNode = rootNode;
		this.branches = new SyncVector[nodes.size()];
		for (int k = 0; k < this.branches.length; ++k) {
			this.branches[k] = new SyncVector();
		}
		// The root is point 0 of branch 0 with no parent, so no line is drawn from it.
		rootNode.level = -1;
		this.branches[0].addElement(rootNode);
		int target = -1;
		int built = 0;
		while (built < nodes.size()) {
			int x = this.rootNode.x;
			int y = this.rootNode.y;
			Tile targetTile;
			// In chained mode each path after the first starts at the previous node instead of the
			// root.
			if (chained && target != -1) {
				targetTile = (Tile) nodes.elementAt(target);
				x = targetTile.x;
				y = targetTile.y;
			}
			if (chained) {
				++target;
			} else {
				// pick a random node that has not been targeted yet
				int freeCount = 0;
				for (int l = 0; l < nodes.size(); ++l) {
					final Tile candidate = (Tile) nodes.elementAt(l);
					// targetId -1 marks a node not yet given a path this build; the chosen one is
					// set to 0, and the loop below it stops at the pick-th free node.
					if (candidate.targetId == -1) {
						++freeCount;
					}
				}
				if (freeCount != 0) {
					target = -1;
					final int pick = MathUtil.randomInt(freeCount);
					int seen = 0;
					for (int m = 0; m < nodes.size(); ++m) {
						final Tile candidate = (Tile) nodes.elementAt(m);
						if (candidate.targetId == -1 && pick == seen++) {
							target = m;
							candidate.targetId = 0;
							break;
						}
					}
				} else {
					target = -1;
				}
			}
			// The first new point's parent is the last point already in the branch; in an empty
			// branch that is -1, so it gets no line.
			int parentIndex = this.branches[target].size() - 1;
			targetTile = (Tile) nodes.elementAt(target);
			// Y is negated because screen y grows downward.
			final int heading = MathUtil.angleOf((targetTile.x - x), -(targetTile.y - y));
			final int stepLength = 10 + MathUtil.randomInt(15);
			int step = 0;
			int angle = 0;
			while (true) {
				if (step != 0) {
					angle = heading - 5 + MathUtil.randomInt(10);
				}
				final int normalizedAngle = MathUtil.normalizeAngle(angle);
				// Point distance is step times a random stride; >>10 drops the fixed-point scale
				// of the cos and sin tables. Step 0 always gives the start point.
				final int dx = step * stepLength * MathUtil.cos(normalizedAngle) >> 10;
				final int dy = -(step * stepLength * MathUtil.sin(normalizedAngle)) >> 10;
				final Tile point = new Tile(x + dx, y + dy, parentIndex++);
				this.branches[target].addElement(point);
				// The path stops once it is within 20 px of the target's distance; the exact node
				// position is added afterwards as the end point.
				if (MathUtil.distance(x, y, x + dx, y + dy) >= MathUtil.distance(x, y, targetTile.x, targetTile.y) - 20) {
					break;
				}
				++step;
			}
			++built;
		}
		for (int b = 0; b < this.branches.length; ++b) {
			final int branchSize = this.branches[b].size();
			final Tile node;
			(node = (Tile) nodes.elementAt(b)).level = (byte) (this.branches[b].size() - 1);
			node.targetId = -1;
			final Tile endPoint;
			(endPoint = new Tile(node.x, node.y, node.level)).targetId = -1;
			this.branches[b].addElement(endPoint);
			// Each path point after the first may get randomInt(2) sprigs; they are marked 0, so
			// draw gives them no highlight.
			for (int p = 1; p < branchSize; ++p) {
				final Tile anchor = (Tile) this.branches[b].elementAt(p);
				for (int sprigCount = MathUtil.randomInt(2), s = 0; s < sprigCount; ++s) {
					final int sprigAngle = 180 + MathUtil.randomInt(180);
					final int radius = 5 + MathUtil.randomInt(10);
					final int dx = radius * MathUtil.cos(MathUtil.normalizeAngle(sprigAngle)) >> 10;
					final int dy = -(radius * MathUtil.sin(MathUtil.normalizeAngle(sprigAngle))) >> 10;
					final Tile sprig;
					(sprig = new Tile(anchor.x + dx, anchor.y + dy, p)).targetId = 0;
					this.branches[b].addElement(sprig);
				}
			}
		}
	}

	@Override
	public final void update() {
		// Without a root yet, the actor puts itself back in the update queue.
		if (this.rootNode == null) {
			Actor.updateQueue.addElement(this);
			return;
		}
		try {
			// Rebuilds only on odd frames, so the web changes shape every other frame.
			if (GameScreen.frameCounter % 2 != 1) {
				return;
			}
			// Resets parents and free marks, because buildBranches picks untargeted nodes by
			// targetId -1.
			this.rootNode.level = -1;
			this.rootNode.targetId = -1;
			for (int i = 0; i < this.nodes.size(); ++i) {
				final Tile tile;
				(tile = (Tile) this.nodes.elementAt(i)).targetId = -1;
				tile.level = -1;
			}
			// In chained animated mode, once more than 30 units (300 ms) have passed, the first
			// node becomes the root and leaves the list.
			if (this.chained && this.animate && this.nodes.size() > 1 && System.currentTimeMillis() / 10L - this.lastStepTime > 30L) {
				this.lastStepTime = System.currentTimeMillis() / 10L;
				this.rootNode = (Tile) this.nodes.elementAt(0);
				this.nodes.removeElementAt(0);
			}
			this.buildBranches(this.nodes, this.rootNode, this.chained);
			// tickCount reaches 4 on the fifth rebuild, when the actor leaves allActors and
			// nextBreak goes back to 7.
			if (this.tickCount > 3) {
				this.nextBreak = 7;
				Actor.allActors.removeElement(this);
			}
			++this.tickCount;
		} catch (Exception ex) {
		}
	}

	@Override
	public final void draw(final Graphics2 painter) {
		this.drawCount = 0;
		// Phase cycles 0 to 11 on each draw.
		++this.phase;
		if (this.phase >= 12) {
			this.phase = 0;
		}
		if (this.branches == null) {
			return;
		}
		for (int i = 0; i < this.branches.length; ++i) {
			final SyncVector branch = this.branches[i];
			for (int j = 0; j < branch.size(); ++j) {
				final Tile tile;
				// Only points with a parent index inside the branch are joined; -1 means no line.
				if ((tile = (Tile) branch.elementAt(j)).level >= 0 && tile.level < branch.size()) {
					final Tile parent = (Tile) branch.elementAt(tile.level);
					if (GameScreen.isInPlayArea(tile.x, tile.y) && GameScreen.isInPlayArea(parent.x, parent.y)) {
						painter.setColor(this.colors[0]);
						painter.drawLine(tile.x, tile.y, parent.x, parent.y);
						// Points marked -1, such as each end point, get a second line in colors[1]
						// one pixel to the left, and a third to the right in chained animated
						// mode.
						if (tile.targetId == -1) {
							painter.setColor(this.colors[1]);
							painter.drawLine(tile.x - 1, tile.y, parent.x - 1, parent.y);
							if (this.chained && this.animate) {
								painter.drawLine(tile.x + 1, tile.y, parent.x + 1, parent.y);
							}
						}
					}
					// in animated chain mode only part of the web is drawn each frame
					if (this.chained && this.animate && ++this.drawCount >= this.nextBreak) {
						this.nextBreak += 7;
						return;
					}
				}
			}
			final Tile node = (Tile) this.nodes.elementAt(i);
			// Each node's flag cycles 0 to 11 after its branch is drawn.
			++node.flag;
			if (node.flag >= 12) {
				node.flag = 0;
			}
		}
	}

	public static void spawn(final SyncVector list, final Tile tile, final boolean chained, final int color) {
		final WebEffect web;
		(web = new WebEffect()).colors[1] = color;
		for (int i = 0; i < list.size(); ++i) {
			final Tile node = (Tile) list.elementAt(i);
			if (node != null) {
				// Drops nodes 100 px or more away horizontally or 50 px vertically from the root,
				// editing the caller's list; i is stepped back so the element shifted into slot i
				// is checked too. Null entries are kept.
				if (MathUtil.abs(node.x - tile.x) >= 100 || MathUtil.abs(node.y - tile.y) >= 50) {
					list.removeElementAt(i);
					--i;
				}
			}
		}
		web.buildBranches(list, tile, chained);
		Actor.allActors.addElement(web);
	}
}
