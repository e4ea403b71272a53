/*
 * Counts attempts for a retry loop: more() returns true up to max times, and before each call
 * after the first it sleeps 500 ms times the number of earlier calls.
 */
package com.elneren.gdrive.assync;

import com.elneren.gdrive.utils.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Retry {
	
	int max = 3;
	int current=0;
	String name = "";
	
	public Retry(int max)
	{
		this.max = max;
	}
	public Retry(int max, String name)
	{ 
		this.max = max;
		this.name = name;
	}
	public Retry()
	{
		
	}
	
	public int getCount()
	{
		return current;
	}
	
	public boolean more()
	{
		boolean currentState;
		if(current > 0){
			try {
				Thread.sleep(500*current);
			} catch (InterruptedException ex) {
				Logger.getLogger(Retry.class.getName()).log(Level.SEVERE, null, ex);
			}
			Utils.log("Operation failed. Re-trying. " + name);
		}
		// With max 5, calls see current 0 to 4 and return true, and the sixth returns false; the
		// waits grow 500, 1000, 1500 ms and so on.
		currentState = (current++) < max;
		if(currentState==false){
			Utils.log("No more reties left. " + name);
		}
		return currentState;
	}
	
	public void reset()
	{
		current = 0;
	}
}
