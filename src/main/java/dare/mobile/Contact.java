/*
 * Holds a segment as the line equation A·x + B·y + C = 0 derived from its two endpoints. intersect
 * solves two such equations and writes the point into one shared static object, so each call
 * overwrites the previous result. perpendicularThrough builds a second line through a given point
 * and returns the segment from that point to where it meets this line.
 */
package dare.mobile;

final class Contact extends Rib {

	private double coefA, coefB, coefC;
	
	// Reused as the return value of intersect()
	private static ShortPoint sharedResult = new ShortPoint(0, 0);

	Contact(ShortPoint point1, ShortPoint point2) {
		super(point1, point2);
	}

	protected final void recompute() {
		ShortPoint p1 = getP1();
		ShortPoint p2 = getP2();

		// For p1 (0,0) and p2 (2,2): A = 2, B = -2, C = 0, giving 2x - 2y = 0.
		coefA = p2.y - p1.y;
		coefB = p1.x - p2.x;
		coefC = -p1.x * (p2.y - p1.y) + p1.y * (p2.x - p1.x);
	}

	/**
	 * Parallel lines make the denominator zero; in double arithmetic that gives an infinite or NaN
	 * value rather than an exception. With checkBounds set, the rounded point must lie in both
	 * segments, or null is returned.
	 */
	final ShortPoint intersect(Contact contact, boolean checkBounds) {
		double y = -(contact.coefC * coefA - contact.coefA * coefC)
			/ (contact.coefB * coefA - contact.coefA * coefB);

		double x;
		
		if (coefA != 0)
			x = -(coefB * y + coefC) / coefA;
		else
			x = -(contact.coefB * y + contact.coefC) / contact.coefA;

		if (checkBounds
				&& (!contains(MathUtil.round(x), MathUtil.round(y)) || !contact
						.contains(MathUtil.round(x), MathUtil.round(y)))) {
			return null;
		}

		sharedResult.x = (short) MathUtil.round(x);
		sharedResult.y = (short) MathUtil.round(y);
		return sharedResult;
	}

	final void copyFrom(Rib source, boolean normalize) {
		getP1().x = source.getP1().x;
		getP1().y = source.getP1().y;
		getP2().x = source.getP2().x;
		getP2().y = source.getP2().y;
	}

	public final String toString() {
		return coefA + "x + " + coefB + "y + " + coefC + " = 0 ("
				+ super.toString() + ")";
	}

	/**
	 * The new line is -B·x + 4A·y + C' = 0, with C' chosen so that the point `through` satisfies
	 * it; for example, substituting through gives -B·tx + 4A·ty + B·tx - 4A·ty = 0.
	 */
	final Contact perpendicularThrough(Contact result, ShortPoint through) {
		if (result == null)
			result = new Contact(new ShortPoint(0, 0), new ShortPoint(0, 0));

		result.coefA = -coefB;
		result.coefB = coefA * 4.0;
		result.coefC = coefB * through.x - coefA * through.y * 4.0;

		ShortPoint intersection = intersect(result, false);

		if (intersection == null)
			return null;

		result.getP1().x = through.x;
		result.getP1().y = through.y;
		result.getP2().x = intersection.x;
		result.getP2().y = intersection.y;
		return result;
	}

}
