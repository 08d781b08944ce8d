package unnamed;

public final class MapNode {
	public int tileId;
	public int posX;
	public int posY;
	public KeyValueStore children;

	public static KeyValueStore rootMap = new KeyValueStore();
	public static KeyValueStore stageMap = new KeyValueStore();
	public static KeyValueStore enemyMap = new KeyValueStore();
	public static KeyValueStore itemMap = new KeyValueStore();
	public static KeyValueStore effectMap= new KeyValueStore();
	public static KeyValueStore bonusMap = new KeyValueStore();
	private static KeyValueStore indexMap = new KeyValueStore();
	public static KeyValueStore pathMap = new KeyValueStore();

	public MapNode() {
		this.children = new KeyValueStore();
		this.posX = 0;
		this.posY = 0;
	}

	public static void load(DataPacket packet) {
		try {
			enemyMap.table.clear();
			rootMap.table.clear();
			stageMap.table.clear();
			bonusMap.table.clear();
			itemMap.table.clear();
			effectMap.table.clear();
			pathMap.table.clear();

			int rootCount = packet.getInput().readUnsignedByte();

			for (int i = 0; i < rootCount; ++i) {
				byte childCount = packet.getInput().readByte();
				short parentId = packet.getInput().readShort();
				short parentTileId = packet.getInput().readShort();

				MapNode parentNode = new MapNode();
				parentNode.tileId = parentTileId;

				for (int j = 0; j < childCount - 2; j += 3) {
					short childId = packet.getInput().readShort();
					short childX = packet.getInput().readShort();
					short childY = packet.getInput().readShort();

					MapNode childNode = new MapNode();
					childNode.posX = childX;
					childNode.posY = childY;

					parentNode.children.put(String.valueOf(childId), childNode);
				}

				rootMap.put(String.valueOf(parentId), parentNode);
			}

			for (int i = 0; i < rootCount; ++i) {
				byte childCount = packet.getInput().readByte();
				short parentId = packet.getInput().readShort();
				short parentTileId = packet.getInput().readShort();

				MapNode parentNode = new MapNode();
				parentNode.tileId = parentTileId;

				for (int j = 0; j < childCount - 2; j += 3) {
					short childId = packet.getInput().readShort();
					short childX = packet.getInput().readShort();
					short childY = packet.getInput().readShort();

					MapNode childNode = new MapNode();
					childNode.posX = childX;
					childNode.posY = childY;

					parentNode.children.put(String.valueOf(childId), childNode);
				}

				stageMap.put(String.valueOf(parentId), parentNode);
			}

			for (int i = 0; i < rootCount; ++i) {
				byte childCount = packet.getInput().readByte();
				short parentId = packet.getInput().readShort();
				short parentTileId = packet.getInput().readShort();

				MapNode parentNode = new MapNode();
				parentNode.tileId = parentTileId;

				for (int j = 0; j < childCount - 2; j += 3) {
					short childId = packet.getInput().readShort();
					short childX = packet.getInput().readShort();
					short childY = packet.getInput().readShort();

					MapNode childNode = new MapNode();
					childNode.posX = childX;
					childNode.posY = childY;

					parentNode.children.put(String.valueOf(childId), childNode);
				}

				enemyMap.put(String.valueOf(parentId), parentNode);
			}

			int indexCount = packet.getInput().readUnsignedByte();

			for (int i = 0; i < indexCount; i += 2) {
				short key = packet.getInput().readShort();
				short value = packet.getInput().readShort();

				MapNode indexNode = new MapNode();
				indexNode.tileId = value;

				indexMap.put(String.valueOf(key), indexNode);
			}

			int itemCount = packet.getInput().readUnsignedByte();

			for (int i = 0; i < itemCount; ++i) {
				byte childCount = packet.getInput().readByte();
				short parentId = packet.getInput().readShort();
				short parentTileId = packet.getInput().readShort();

				MapNode parentNode = new MapNode();
				parentNode.tileId = parentTileId;

				for (int j = 0; j < childCount - 2; j += 3) {
					short childId = packet.getInput().readShort();
					short childX = packet.getInput().readShort();
					short childY = packet.getInput().readShort();

					MapNode childNode = new MapNode();
					childNode.posX = childX;
					childNode.posY = childY;

					parentNode.children.put(String.valueOf(childId), childNode);
				}

				itemMap.put(String.valueOf(parentId), parentNode);
			}
			
			for (int i = 0; i < itemCount; ++i) {
				byte childCount = packet.getInput().readByte();
				short parentId = packet.getInput().readShort();
				short parentTileId = packet.getInput().readShort();

				MapNode parentNode = new MapNode();
				parentNode.tileId = parentTileId;

				for (int j = 0; j < childCount - 2; j += 3) {
					short childId = packet.getInput().readShort();
					short childX = packet.getInput().readShort();
					short childY = packet.getInput().readShort();

					MapNode childNode = new MapNode();
					childNode.posX = childX;
					childNode.posY = childY;

					parentNode.children.put(String.valueOf(childId), childNode);
				}

				effectMap.put(String.valueOf(parentId), parentNode);
			}
			
			for (int i = 0; i < itemCount; ++i) {
				byte childCount = packet.getInput().readByte();
				short parentId = packet.getInput().readShort();
				short parentTileId = packet.getInput().readShort();

				MapNode parentNode = new MapNode();
				parentNode.tileId = parentTileId;

				for (int j = 0; j < childCount - 2; j += 3) {
					short childId = packet.getInput().readShort();
					short childX = packet.getInput().readShort();
					short childY = packet.getInput().readShort();

					MapNode childNode = new MapNode();
					childNode.posX = childX;
					childNode.posY = childY;

					parentNode.children.put(String.valueOf(childId), childNode);
				}

				bonusMap.put(String.valueOf(parentId), parentNode);
			}

			byte pathCount = packet.getInput().readByte();

			for (int i = 0; i < pathCount; i++) {
				short key = packet.getInput().readShort();
				int[][] pathPoints = new int[6][];

				for (int j = 0; j < pathPoints.length; j++) {
					byte pointCount = packet.getInput().readByte();
					pathPoints[j] = new int[pointCount];

					for (int k = 0; k < pointCount; k++) {
						pathPoints[j][k] = packet.getInput().readShort();
					}
				}
				pathMap.put(String.valueOf(key), pathPoints);
			}
		} catch (Exception ignored) {
		}
	}
}
