/**
 * Read-only indexed access to a sequence of chars by length and position.
 */
public interface CharSource {
	
	public int length();
	
	public char charAt(int index);
}
