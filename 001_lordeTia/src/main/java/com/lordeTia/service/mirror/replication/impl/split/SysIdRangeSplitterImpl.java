/*
 * Cuts the ordering of SingleSysIdRange into near-equal consecutive pieces. It first splits index
 * ranges, then turns each endpoint back into a string with getNthString. The whole space is split
 * by its size. A given range is split by the inclusive distance between its endpoints' positions,
 * and each piece is shifted back by the lower endpoint's position.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SysIdRangeSplitterImpl implements SysIdRangeSplitter {
	private final SingleSysIdRange singleSysIdRange;

	public SysIdRangeSplitterImpl() {
		this(SingleSysIdRange.getInstance());
	}

	public SysIdRangeSplitterImpl(SingleSysIdRange singleSysIdRange) {
		this.singleSysIdRange = singleSysIdRange;
	}


	@Override
	public List<Range<String>> split(int rangeCount) {

		// Assert.isTrue throws IllegalArgumentException for zero or negative counts.
		Assert.isTrue(rangeCount > 0, "The minimal range count is zero.");

		final List<Range<BigInteger>> numericRanges = getRanges(rangeCount);

		final List<Range<String>> ranges = new ArrayList<>(numericRanges.size());

		for (Range<BigInteger> numericRange : numericRanges) {
			final String lower = this.singleSysIdRange.getNthString(numericRange.lowerEndpoint());
			final String upper = this.singleSysIdRange.getNthString(numericRange.upperEndpoint());

			ranges.add(Range.closed(lower, upper));
		}

		return ranges;
	}

	@Override
	public ImmutableList<Range<String>> split(Range<String> range, int rangeCount) {

		final BigInteger lowerEndpointPosition = this.singleSysIdRange.getPosition(range.lowerEndpoint());
		final BigInteger upperEndpointPosition = this.singleSysIdRange.getPosition(range.upperEndpoint());
		// Inclusive count of positions, so endpoints at 0 and 3 give 4.
		final BigInteger distance = upperEndpointPosition.subtract(lowerEndpointPosition).add(BigInteger.ONE);

		final List<Range<BigInteger>> numericRanges = getRanges(rangeCount, distance);

		final ImmutableList.Builder<Range<String>> ranges = ImmutableList.builderWithExpectedSize(numericRanges.size());

		for (Range<BigInteger> numericRange : numericRanges) {
			// Example with "01", length 2: range ["0", "1"] covers positions 0 to 3, and 2 pieces
			// give ["0", "00"] and ["01", "1"].
			final String lower = this.singleSysIdRange.getNthString(numericRange.lowerEndpoint().add(lowerEndpointPosition));
			final String upper = this.singleSysIdRange.getNthString(numericRange.upperEndpoint().add(lowerEndpointPosition));

			ranges.add(Range.closed(lower, upper));
		}

		return ranges.build();
	}

	private List<Range<BigInteger>> getRanges(int rangeCount) {
		return getRanges(rangeCount, this.singleSysIdRange.getSize());
	}

	/**
	 * Each range holds total/rangeCount indexes and the first total mod rangeCount hold one more,
	 * so 10 over 3 gives [0,3], [4,6], [7,9]; with more ranges than indexes each holds one, so
	 * fewer ranges come back.
	 */
	private List<Range<BigInteger>> getRanges(int rangeCount, BigInteger allStringsCount) {

		BigInteger groupSize = allStringsCount.divide(BigInteger.valueOf(rangeCount));
		BigInteger oddStrings = allStringsCount.mod(BigInteger.valueOf(rangeCount));

		final List<Range<BigInteger>> ranges = new LinkedList<>();

		BigInteger lower;
		BigInteger upper;
		for (lower = BigInteger.ZERO; lower.compareTo(allStringsCount.subtract(BigInteger.ONE)) <= 0; lower = upper.add(BigInteger.ONE)) {
			upper = lower.add(groupSize).subtract(BigInteger.ONE);

			// the remainder is spread one by one over the first ranges
			if (oddStrings.compareTo(BigInteger.ZERO) > 0) {
				upper = upper.add(BigInteger.ONE);
				oddStrings = oddStrings.subtract(BigInteger.ONE);
			}

			ranges.add(Range.closed(lower, upper));
		}

		return ranges;
	}
}
