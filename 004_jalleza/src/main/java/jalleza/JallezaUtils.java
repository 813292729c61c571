package jalleza;

public class JallezaUtils
{
	/**
	 * Assumes 480 ticks per quarter note. For example, 480 ticks at 120 BPM is 0.5 s.
	 */
	public static double tickToSecond(double bpm, int tick)
	{
		return 60.0 * tick / bpm / 480.0;
	}

	// one 4/4 measure of 480-tick quarter notes per premeasure
	public static int getPremeasureTick(int meSize)
	{
		return 1920 * meSize;
	}
}
