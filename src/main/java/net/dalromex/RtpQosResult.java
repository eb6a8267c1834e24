/*
 * Holds the QoS figures for one voice stream, read from the JSON in a VOIP_RESULT message.
 * toRtpResult converts them to the SDK's RtpResult with MOS rounded to two places, and toString
 * adds a derived loss percentage for logging.
 */
package net.dalromex;

import com.bradania.android.sdk.Public.RtpResult;

import app.debug.NetworkUtils;

import java.util.HashMap;

public final class RtpQosResult
{
    public final int receivedPackets;
    public final int outOfOrder;
    public final int numPackets;
    public final int minSequential;
    public final int maxSequential;
    public final int numberOfStalls;
    
    public final long skew;
    public final long maxDelta;

    public final long maxJitter;
    public final long meanJitter;
    public final long avgStallTime;
    public final Float mos;

    public RtpQosResult(
	    long maxJitter,
	    long meanJitter,
	    long skew,
	    long maxDelta,
	    int outOfOrder,
	    int minSequential,
	    int maxSequential,
	    int numberOfStalls,
	    long avgStallTime,
	    HashMap<?, ?> receivedPackets,
	    int numPackets,
	    Float mos
    ) {
	this.maxJitter = maxJitter;
	this.meanJitter = meanJitter;
	this.skew = skew;
	this.maxDelta = maxDelta;
	this.outOfOrder = outOfOrder;
	// Only the map's entry count is kept, not its contents.
	this.receivedPackets = receivedPackets.size();
	// Sequential run lengths are capped at the number of received packets; for example,
	// minSequential 50 with 40 packets received stores 40.
	this.minSequential = Math.min(minSequential, this.receivedPackets);
	this.maxSequential = Math.min(maxSequential, this.receivedPackets);
	this.numberOfStalls = numberOfStalls;
	this.avgStallTime = avgStallTime;
	this.numPackets = numPackets;
	this.mos = mos;
    }

    public RtpResult toRtpResult()
    {
	// skew and maxDelta are not passed to RtpResult and appear only in toString.
	return new RtpResult(
		receivedPackets,
		maxJitter,
		meanJitter,
		outOfOrder,
		minSequential,
		maxSequential,
		numberOfStalls,
		avgStallTime,
		numPackets,
		NetworkUtils.roundFloat(mos, 2)
	);
    }

    @Override
    public String toString()
    {
	// Loss percentage is derived here rather than stored: 50 of 100 packets received prints 50.0%,
	// and zero expected packets prints 0 instead of dividing by zero.
	return "RtpQoSResult{" +
		"receivedPackets=" + receivedPackets +
		", numPackets=" + numPackets +
		", packetLossPercentage=" + (numPackets == 0 ? 0 : ((1 - (float) receivedPackets / numPackets) * 100)) + "%" +
		", maxJitter=" + maxJitter +
		", meanJitter=" + meanJitter +
		", skew=" + skew +
		", maxDelta=" + maxDelta +
		", outOfOrder=" + outOfOrder +
		", minSequential=" + minSequential +
		", maxSequential=" + maxSequential +
		", numberOfStalls=" + numberOfStalls +
		", avgStallTime=" + avgStallTime +
		", MOS=" + mos +
		'}';
    }
}
