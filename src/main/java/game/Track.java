/*
 * Provides a fixed path of 3D waypoints that a caller walks one step at a time. The path is a list
 * of groups, and each group holds one or more candidate points. Each step moves a cursor one group
 * forward or back, bouncing at the ends, and returns a copy of a random point from that group. The
 * start group and the walking direction are picked at random when the track is built.
 */
package game;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

public class Track {
	/**
	 * Ordered groups of candidate points; the cursor visits groups in order, and within a group
	 * any point may be chosen.
	 */
	private List<ArrayList<Vector3f>> nodes;
	private int index;
	/**
	 * Either +1 or -1; its sign flips each time the cursor runs off an end.
	 */
	private int direction;

	public Track() {
		nodes = new ArrayList<ArrayList<Vector3f>>();
		ArrayList<Vector3f> posNodes = new ArrayList<Vector3f>();
		posNodes.add(new Vector3f(4.263276f, 0f, 97.97469f));
		nodes.add(posNodes);
		posNodes = new ArrayList<Vector3f>();
		posNodes.add(new Vector3f(79.15345f, -6.3535833f, 162.01945f));
		posNodes.add(new Vector3f(22.163996f, -8.581453f, 228.85806f));
		posNodes.add(new Vector3f(-128.07788f, -5.0728016f, 150.96992f));
		nodes.add(posNodes);
		posNodes = new ArrayList<Vector3f>();
		posNodes.add(new Vector3f(-19.88954f, 0.027408477f, 340.05685f));
		nodes.add(posNodes);

		posNodes = new ArrayList<Vector3f>();
		posNodes.add(new Vector3f(-39.05946f, -1.5914066f, 748.065f));
		nodes.add(posNodes);

		posNodes = new ArrayList<Vector3f>();
		posNodes.add(new Vector3f(6.871969f, 3.5667896f, 865.44415f));
		posNodes.add(new Vector3f(27.309893f, 4.0894036f, 898.96655f));
		posNodes.add(new Vector3f(-10.630594f, 4.9059734f, 934.4951f));
		posNodes.add(new Vector3f(-45.822514f, 5.1942954f, 967.66736f));
		posNodes.add(new Vector3f(-96.8922f, 5.2957788f, 967.18317f));
		posNodes.add(new Vector3f(-121.915215f, 0.53270406f, 917.6652f));
		posNodes.add(new Vector3f(-131.36438f, 5.3491135f, 875.0778f));
		nodes.add(posNodes);
		
		// The same twelve points are added as two separate lists, so this stretch is visited twice
		// in a row in either direction.
		for (int j = 0; j < 2; j ++) {
			posNodes = new ArrayList<Vector3f>();
		posNodes.add(new Vector3f(-19.936308f, 16.928093f, 1068.2173f));
		posNodes.add(new Vector3f(-45.18537f, 16.965607f, 1072.0812f));
		posNodes.add(new Vector3f(-74.492615f, 17.024277f, 1072.3552f));
		posNodes.add(new Vector3f(-97.19152f, 44.40319f, 1072.6655f));
		posNodes.add(new Vector3f(-100.36255f, 55.36198f, 1098.3265f));
		posNodes.add(new Vector3f(-71.856636f, 56.267334f, 1113.0455f));
		posNodes.add(new Vector3f(-47.272007f, 57.40066f, 1112.6307f));
		posNodes.add(new Vector3f(-22.845644f, 75.655556f, 1110.7523f));
		posNodes.add(new Vector3f(-18.052887f, 94.07263f, 1083.3556f));
		posNodes.add(new Vector3f(2.231327f, 94.958046f, 1075.0339f));
		posNodes.add(new Vector3f(16.000662f, 70.28001f, 1074.4318f));
		posNodes.add(new Vector3f(56.42091f, 34.074722f, 1107.6362f));
			
		nodes.add(posNodes);
		}
		

		        posNodes = new ArrayList<Vector3f>();
		        posNodes.add(new Vector3f(-68.118706f, 28.071932f, 1164.9266f));
		        nodes.add(posNodes);
		        posNodes = new ArrayList<Vector3f>();
		        posNodes.add(new Vector3f(-146.88222f, -63.349648f, 1257.8369f));
		        nodes.add(posNodes);
		        posNodes = new ArrayList<Vector3f>();
		        posNodes.add(new Vector3f(-223.77077f, -169.40097f, 1351.0326f));
		        nodes.add(posNodes);
				posNodes = new ArrayList<Vector3f>();
		        posNodes.add(new Vector3f(-223.51549f, -169.33592f, 1396.1425f));
		        nodes.add(posNodes);
				posNodes = new ArrayList<Vector3f>();
		        posNodes.add(new Vector3f(-223.19115f, -144.32823f, 1441.8264f));
		        nodes.add(posNodes);
				posNodes = new ArrayList<Vector3f>();
		        posNodes.add(new Vector3f(-223.98483f, -144.20407f, 1403.6456f));
		        nodes.add(posNodes);
		
		direction = (Math.random() > 0.5) ? -1 : 1;
		// Math.random() is below 1, so the start lies in 0 to size-1; with the 13 groups built
		// above, that is 0 to 12.
		index = (int) (Math.random() * nodes.size());
	}

	public Vector3f getNextNode() {
		index += direction;
		// On overrun the direction flips and the cursor steps twice, so the end group is not
		// repeated: from 12 going forward, 13 is out of range, and the cursor returns to 12 and
		// then to 11.
		if (index >= nodes.size() || index < 0) {
			direction *= -1;
			index += direction;
			index += direction;
		}
		List<Vector3f> possible = nodes.get(index);
		Vector3f orig = possible.get((int) (Math.random() * possible.size()));
		// Returns a new vector, so a caller that changes the result does not change the stored
		// point.
		return new Vector3f(orig.x, orig.y, orig.z);
	}

	public Vector3f getSpawn() {
		// Spawns at the next node, which also advances the cursor.
		return getNextNode();
	}

}
