/*
 * STAND-IN: a small replacement for the simulation server that the system-test runner (002_selab)
 * starts. The real server is not part of this project. This one reads the map, assets and scenario
 * files and the tick count it is given and prints, one line per event, what it simulates from them:
 * units move one tile per tick towards the tile an order sends them to. With --mutant it
 * misbehaves: the simulation ends one tick early. Bad input ends it with exit code 1.
 *
 * Usage: java -jar selab-server.jar --map M --assets A --scenario S --ticks N [--mutant K]
 */
package stub.selab;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SelabServer {

	private static final class Unit {
		final int id;
		final String name;
		int tile;
		int target;

		Unit(JSONObject json) {
			id = json.getInt("id");
			name = json.getString("name");
			tile = json.getInt("tile");
			target = tile;
		}
	}

	/** tile id -> {x, y} */
	private final Map<Integer, int[]> tiles = new LinkedHashMap<Integer, int[]>();
	private final Map<String, Integer> tileAt = new HashMap<String, Integer>();
	private final Map<Integer, Unit> units = new LinkedHashMap<Integer, Unit>();
	private JSONArray orders;

	public static void main(String[] args) {
		Map<String, String> opts = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			opts.put(args[i], args[i + 1]);
		}
		try {
			SelabServer server = new SelabServer();
			server.load(read(opts.get("--map")), read(opts.get("--assets")), read(opts.get("--scenario")));
			int ticks = Integer.parseInt(opts.get("--ticks"));
			server.simulate(opts.containsKey("--mutant") ? ticks - 1 : ticks);
		} catch (Exception e) {
			System.err.println("Simulation failed: " + e);
			System.exit(1);
		}
	}

	private static JSONObject read(String file) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
	}

	private void load(JSONObject map, JSONObject assets, JSONObject scenario) {
		JSONArray t = map.getJSONArray("tiles");
		for (int i = 0; i < t.length(); i++) {
			JSONObject tile = t.getJSONObject(i);
			int x = tile.getInt("x"), y = tile.getInt("y");
			tiles.put(tile.getInt("id"), new int[] { x, y });
			tileAt.put(x + "," + y, tile.getInt("id"));
		}
		JSONArray u = assets.getJSONArray("units");
		for (int i = 0; i < u.length(); i++) {
			Unit unit = new Unit(u.getJSONObject(i));
			tile(unit.tile);
			units.put(unit.id, unit);
		}
		orders = scenario.getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			unit(orders.getJSONObject(i).getInt("unit"));
			tile(orders.getJSONObject(i).getInt("target"));
		}
	}

	private int[] tile(int id) {
		int[] xy = tiles.get(id);
		if (xy == null) {
			throw new IllegalArgumentException("unknown tile " + id);
		}
		return xy;
	}

	private Unit unit(int id) {
		Unit unit = units.get(id);
		if (unit == null) {
			throw new IllegalArgumentException("unknown unit " + id);
		}
		return unit;
	}

	private void simulate(int ticks) {
		System.out.println("Simulation started.");
		for (int tick = 0; tick < ticks; tick++) {
			System.out.println("Tick " + tick);
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (order.getInt("tick") == tick) {
					unit(order.getInt("unit")).target = order.getInt("target");
					System.out.println("Unit " + order.getInt("unit") + " ordered to tile " + order.getInt("target") + ".");
				}
			}
			for (Unit unit : units.values()) {
				if (unit.tile != unit.target) {
					move(unit);
				}
			}
		}
		System.out.println("Simulation ended after " + ticks + " ticks.");
		for (Unit unit : units.values()) {
			System.out.println("Unit " + unit.id + " (" + unit.name + ") is on tile " + unit.tile + ".");
		}
	}

	/** One step to a neighbouring tile that is nearer the target, x before y; no such tile: the unit stays. */
	private void move(Unit unit) {
		int[] from = tile(unit.tile), to = tile(unit.target);
		int dx = Integer.signum(to[0] - from[0]), dy = Integer.signum(to[1] - from[1]);
		Integer next = dx != 0 ? tileAt.get((from[0] + dx) + "," + from[1]) : null;
		if (next == null && dy != 0) {
			next = tileAt.get(from[0] + "," + (from[1] + dy));
		}
		if (next == null) {
			System.out.println("Unit " + unit.id + " is stuck on tile " + unit.tile + ".");
			return;
		}
		System.out.println("Unit " + unit.id + " moved from tile " + unit.tile + " to tile " + next + ".");
		unit.tile = next;
		if (unit.tile == unit.target) {
			System.out.println("Unit " + unit.id + " reached tile " + unit.target + ".");
		}
	}
}
