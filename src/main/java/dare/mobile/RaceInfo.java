/*
 * One race record read from a binary stream. readAll reads a short count and then that many
 * records back to back, each holding its fields in declaration order with two single bytes
 * skipped.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class RaceInfo {
	
	public String name;
	public int opponentType;
	public String model;
	public int width;
	public int cost;
	public int opponentColor;
	public int opponentTuning;
	public int mapIndex;
	public int price;
	public int bet;
	public int laps;

	private RaceInfo(DataInputStream in) throws IOException {
		name = in.readUTF();
		in.readByte();
		opponentType = in.readInt();
		model = in.readUTF();
		width = in.readShort();
		cost = in.readShort();
		opponentColor = in.readInt();
		// Byte fields are sign-extended into ints.
		opponentTuning = in.readByte();
		in.readByte();
		mapIndex = in.readByte();
		price = in.readInt();
		bet = in.readInt();
		laps = in.readByte();
	}

	public static RaceInfo[] readAll(InputStream is) throws IOException {
		Vector result = new Vector();
		DataInputStream in = new DataInputStream(is);
		// A count of zero or below yields an empty array; a stream that ends early makes
		// DataInputStream throw EOFException.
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
