/*
 * Prints a VSQDumper text dump of one input file, then reads the same file through JallezaSystem
 * and writes the result to the second path.
 */
package test;

import java.io.File;
import java.io.IOException;

import jalleza.VSQDumper;
import jalleza.JallezaMIDI;
import jalleza.JallezaSystem;

public class TestSystemRead
{
	public static void main(String[] args)
	{
		String path = args[0];
		String out = args[1];
		
		
		try
		{
			String ret = new VSQDumper().toDumpText(new File(path));
			System.out.println(ret);
			
			JallezaMIDI midi = JallezaSystem.read(new File(path));
			JallezaSystem.write(midi, new File(out));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
