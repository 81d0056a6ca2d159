/*
 * Turns a byte signal into lengths of runs of alternating bit values, and measures such a run list
 * in bytes. Encode drops leading zero bytes, unpacks each remaining byte least significant bit
 * first, then counts runs; GetSignalLen adds up the run lengths and divides by eight.
 */
package com.norsanex.bjble;

import java.util.ArrayList;
import java.util.List;

public class IrTools
{
	private IrTools() { }
	
	public static List<Integer> Encode(List<Integer> signal)
	{
		int startIndex = 0;
		for (int i = 0; i < signal.size(); i++)
		{
			if (signal.get(i) == 0x00) { startIndex += 1; }
			else { break; }
		}
		List<Integer> massedSignal = new ArrayList<>();
		for (int i = startIndex; i < signal.size(); i++)
		{
			for (int j = 0; j < 8; j++)
			{
				int bit = (signal.get(i) >> j) & 0x01;
				massedSignal.add(bit);
			}
		}
		List<Integer> encodedRle = new ArrayList<Integer>();
		int numberOfBits = 0;
		// Counting starts as if the previous bit were 1, so a signal whose first bit is 0 begins
		// with a run of 0; e.g. {0x00, 0x03} gives bits 1,1,0,0,0,0,0,0 and result [2, 6].
		int prev = 1;
		for (int i = 0; i < massedSignal.size(); i++)
		{
			if (massedSignal.get(i) == prev) { numberOfBits += 1; }
			else
			{
				encodedRle.add(numberOfBits);
				numberOfBits = 1;
				prev = massedSignal.get(i);
			}
			// A run that reaches 255 is written at once and its count restarts from 0.
			if (numberOfBits == 0xFF)
			{
				encodedRle.add(0xFF);
				numberOfBits = 0;
			}
		}
		// The last run is written too, unless it was just written as 255.
		if (numberOfBits > 0) { encodedRle.add(numberOfBits); }
		return encodedRle;
	}
	public static int GetSignalLen(List<Integer> sig)
	{
		int signalLen = 0;
		for (int byteCt : sig) { signalLen += byteCt; }
		// Integer division drops partial bytes; e.g. [2, 6] sums to 8 and gives 1.
		return signalLen / 8;
	}
	public static int GetSignalLen(byte[] sig)
	{
		int signalLen = 0;
		for (int byteCt : sig) { signalLen += (byteCt & 0xFF); }
		return signalLen / 8;
	}
}
