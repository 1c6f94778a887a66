/*
 * A particle with a short position, a byte velocity and a byte age. advanceAll moves every live
 * particle in an array by its velocity each step. The maximum age is shared by all particles
 * through setLimits, so setLimits must run before isAlive can give meaningful results.
 */
package dare.mobile;

final class Particle
{
    short x;
    short y;
    byte dx;
    byte dy;
    byte age;
    boolean reversed;
    private static int maxAge;
    private static int reverseAge;
    
    static void setLimits(final int maxAge, final int reverseAge) {
        Particle.maxAge = maxAge;
        Particle.reverseAge = reverseAge;
    }
    
    /**
     * Each step, a normal particle ages by 1 and a reversed one by n. Example: with reverseAge 20
     * and n 4, a reversed particle starting at age 0 moves 5 times (ages 0, 4, 8, 12, 16) and is
     * dead at 20. Null or dead slots are skipped.
     */
    static void advanceAll(final Particle[] array, final int n, final int n2) {
        for (int i = 0; i < array.length; ++i) {
            final Particle particle = array[i];
            if (particle != null && particle.isAlive()) {
                particle.age += particle.reversed ? n : 1;
                particle.x += particle.dx;
                particle.y += particle.dy;
            }
        }
    }
    
    /**
     * Arguments are x, y, dx, dy and the starting age. They are narrowed to short and byte, so
     * values outside those ranges wrap.
     */
    Particle(final int n, final int n2, final int n3, final int n4, final int n5, final boolean reversed) {
        this.x = (short)n;
        this.y = (short)n2;
        this.age = (byte)n5;
        this.reversed = reversed;
        this.dx = (byte)n3;
        this.dy = (byte)n4;
    }
    
    /**
     * Reversed particles use reverseAge as their limit and the others use maxAge.
     */
    final boolean isAlive() {
        return this.age < (this.reversed ? reverseAge : maxAge);
    }
}
