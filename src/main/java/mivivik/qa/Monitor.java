/*
 * Single-operation callback contract: implementers perform their work in execute().
 */
package mivivik.qa;

public interface Monitor 
{
	public void execute();
}
