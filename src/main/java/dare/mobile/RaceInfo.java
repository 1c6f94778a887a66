package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class RaceInfo {
	
	public String name;
	public int version;
	public String model;
	public int width;
	public int cost;
	public int radius;
	public int weight;
	public int level;
	public int price;
	public int maxCount;
	public int category;

	private RaceInfo(DataInputStream in) throws IOException {
		name = in.readUTF();
		in.readByte();
		version = in.readInt();
		model = in.readUTF();
		width = in.readShort();
		cost = in.readShort();
		radius = in.readInt();
		weight = in.readByte();
		in.readByte();
		level = in.readByte();
		price = in.readInt();
		maxCount = in.readInt();
		category = in.readByte();
	}

	public static RaceInfo[] readAll(InputStream is) throws IOException {
		Vector result = new Vector();
		DataInputStream in = new DataInputStream(is);
		short count = in.readShort();

		for (int i = 0; i < count; i++) {
			RaceInfo raceInfo = new RaceInfo(in);
			result.addElement(raceInfo);
		}

		RaceInfo[] array = new RaceInfo[result.size()];
		result.copyInto(array);
		return array;
	}
	
}
