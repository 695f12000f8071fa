/**
 * Two int helpers returning the larger or the smaller argument.
 */
public final class MathUtils {
  public static int max(int a, int b) { if (a < b) return b; return a; }
  
  public static int min(int a, int b) { if (a > b) return b; return a; }
}
