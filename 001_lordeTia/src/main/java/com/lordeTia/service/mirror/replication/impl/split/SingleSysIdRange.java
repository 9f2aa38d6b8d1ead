/*
 * Orders every string of length 1 to wordLength over an alphabet, by default the 16 lowercase hex
 * digits and length 32, and converts between a string and its index. The order is a prefix tree
 * walked depth first, where each string comes right before its extensions: with "01" and length 2
 * it runs "0", "00", "01", "1", "10", "11". Subtree sizes and per-character offsets are built in
 * the constructor. An internal FixedSizedSysIdRange steps through full-length strings.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SingleSysIdRange {

	private static final SingleSysIdRange INSTANCE = new SingleSysIdRange();

	private static final String ALLOWED_CHARS = "0123456789abcdef";
	private static final int WORD_LENGTH = 32;

	private final String chars;
	private final int wordLength;
	private final Pattern validSysIdPattern;

	private final BigInteger size;
	private final BigInteger lastIdx;

	/**
	 * Keyed by m: the number of strings of length 1 to m beginning with one given character, 1 + N
	 * + ... + N^(m-1); keys 0 to wordLength-1 are filled, others computed on lookup.
	 */
	private final Map<Integer, BigInteger> allStringStartingWithTheSameCharWithMaxLengthOf;
	/**
	 * Keyed by alphabet index, then position: charIdx times the subtree size for the remaining
	 * length, i.e. the strings skipped by choosing that character there.
	 */
	private final Map<Integer, Map<Integer, BigInteger>> positionToAdd;

	private final FixedSizedSysIdRange fixedSizedSysIdRange;

	private SingleSysIdRange() {
		this(ALLOWED_CHARS, WORD_LENGTH);
	}

	public SingleSysIdRange(String chars, int wordLength) {
		this.chars = chars;
		this.wordLength = wordLength;
		this.validSysIdPattern = Pattern.compile(String.format("[%s]{1,%s}", this.chars, this.wordLength));
		this.allStringStartingWithTheSameCharWithMaxLengthOf = Maps.newHashMapWithExpectedSize(wordLength);
		initAllStringStartingWithTheSameCharWithMaxLengthOfMap(wordLength);

		// Equals N + N^2 + ... + N^wordLength, which is 6 for "01" and length 2.
		this.size = BigInteger.valueOf(chars.length()).multiply(getAllStringStartingWithTheSameCharWithMaxLengthOf(wordLength));
		this.lastIdx = size.subtract(BigInteger.ONE);

		this.fixedSizedSysIdRange = new FixedSizedSysIdRange(chars, wordLength);

		this.positionToAdd = Maps.newHashMapWithExpectedSize(chars.length());
		initPositionsToAdd();
	}

	public static SingleSysIdRange getInstance() {
		return INSTANCE;
	}

	private BigInteger allStringStartingWithTheSameCharWithMaxLengthOf(int maxStrLength) {
		BigInteger result = BigInteger.ONE;

		for (int j = 1; j < maxStrLength; j++) {
			result = result.add(BigInteger.valueOf(this.chars.length()).pow(maxStrLength - j));
		}

		return result;
	}

	private void initAllStringStartingWithTheSameCharWithMaxLengthOfMap(int maxWordLength) {
		for (int i = 0; i < maxWordLength; i++) {
			this.allStringStartingWithTheSameCharWithMaxLengthOf.put(i, allStringStartingWithTheSameCharWithMaxLengthOf(i));
		}
	}

	private void initPositionsToAdd() {
		for (int charIdx = 0; charIdx < chars.length(); charIdx++) {
			HashMap<Integer, BigInteger> perCharMap = new HashMap<>();
			this.positionToAdd.put(charIdx, perCharMap);

			for (int idxInWord = 0; idxInWord < wordLength; idxInWord++) {
				perCharMap.put(idxInWord, getPositionToAdd(idxInWord,charIdx));
			}
		}
	}

	private BigInteger getPositionToAdd(int idxInWord, int charIdx) {
		final Map<Integer, BigInteger> perCharPositionsToAdd = this.positionToAdd.get(charIdx);

		if(perCharPositionsToAdd != null) {
			final BigInteger positionToAdd = perCharPositionsToAdd.get(idxInWord);
			if (positionToAdd != null) return positionToAdd;
		}

		final BigInteger allSmaller = getAllStringStartingWithTheSameCharWithMaxLengthOf(this.wordLength - idxInWord);

		return BigInteger.valueOf(charIdx).multiply(allSmaller);
	}


	private BigInteger getAllStringStartingWithTheSameCharWithMaxLengthOf(int maxLength) {
		BigInteger value = this.allStringStartingWithTheSameCharWithMaxLengthOf.get(maxLength);
		if (value == null) {
			value = allStringStartingWithTheSameCharWithMaxLengthOf(maxLength);
		}

		return value;
	}

	public boolean isValid(String input) {
		return input != null && this.validSysIdPattern.matcher(input).matches();
	}

	public BigInteger getSize() {
		return size;
	}

	/**
	 * Sums each character's offset and adds length-1, one per prefix passed on the way down: "01"
	 * gives 0 + 1*1 + 1 = 2 and "1" gives 1*3 + 0 = 3; strings failing the pattern, such as empty
	 * or over-long ones, give -1.
	 */
	public BigInteger getPosition(String sysId) {
		if (!isValid(sysId)) {
			return BigInteger.valueOf(-1);
		}

		BigInteger position = BigInteger.ZERO;

		for (int idxInWord = 0; idxInWord < sysId.length(); idxInWord++) {

			final char ch = sysId.charAt(idxInWord);

			final int charIdx = chars.indexOf(ch);

			position = position.add(getPositionToAdd(idxInWord, charIdx));
		}

		position = position.add(BigInteger.valueOf(sysId.length() - 1));
		return position;
	}

	/**
	 * Indexes at or past size clamp to the last string and negative ones give an empty string.
	 */
	public String getNthString(BigInteger bound) {

		if (bound.compareTo(this.getSize()) >= 0) {
			bound = this.lastIdx;
		}

		if (bound.compareTo(BigInteger.ZERO) < 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder(wordLength);


		BigInteger currentBound = bound.add(BigInteger.ZERO);

		// At each depth the quotient by the subtree size picks the character and the remainder
		// minus one (the string ending here) is left to walk: index 2 gives 2/3 = 0 rem 2, so "0",
		// then 1/1 = 1 rem 0, so "01", and -1 stops.
		for (int i = 0; i < wordLength; i++) {
			final BigInteger allStringStartingWithTheSameChar = getAllStringStartingWithTheSameCharWithMaxLengthOf(this.wordLength - i);

			BigInteger[] res = currentBound.divideAndRemainder(allStringStartingWithTheSameChar);

			final int idx = res[0].intValueExact();

			sb.append(chars.charAt(idx));

			// a negative remainder means the string ends at this character
			currentBound = res[1].subtract(BigInteger.ONE);

			if (currentBound.compareTo(BigInteger.ZERO) < 0) {
				break;
			}
		}

		return sb.toString();
	}

	/**
	 * Null, invalid, or position 1 or below all give the first string.
	 */
	public String getPreviousSysId(String sysId) {
		if (sysId == null) {
			return getNthString(BigInteger.ZERO);
		}

		final BigInteger position = getPosition(sysId).subtract(BigInteger.ONE);
		if (position.compareTo(BigInteger.ZERO) <= 0) {
			return getNthString(BigInteger.ZERO);
		}
		return getNthString(position);
	}

	/**
	 * A sysId above the upper endpoint yields that endpoint and one below the lower endpoint
	 * yields the lower endpoint; String.compareTo matches this order for the default alphabet,
	 * whose characters ascend in code order.
	 */
	public String getPreviousSysIdWithingRange(String sysId, Range<String> range) {
		String previousSysId = getPreviousSysId(sysId);

		if(sysId.compareTo(range.upperEndpoint()) > 0) {
			previousSysId = range.upperEndpoint();
		} else if(sysId.compareTo(range.lowerEndpoint()) < 0) {
			previousSysId = range.lowerEndpoint();
		}

		return previousSysId;
	}

	public String getNextSysId(String sysId) {
		if (sysId == null) {
			return getNthString(BigInteger.ZERO);
		}

		// Invalid input has position -1 and so gives the first string; the last string gives
		// itself because the index past the end is clamped.
		return getNthString(getPosition(sysId).add(BigInteger.ONE));
	}

	public String getFirstSysId() {
		return getNthString(BigInteger.ZERO);
	}

	public String getLastSysId() {
		return getNthString(this.getSize().subtract(BigInteger.ONE));
	}

	public Range<String> asRange() {
		return Range.closed(this.getFirstSysId(), this.getLastSysId());
	}

	public int getCharsCount() {
		return chars.length();
	}

	public String toString() {
		return asRange().toString();
	}

	/**
	 * @param currentPosition not padded position of the current string
	 * @param toAdd required number to add
	 * @return larger or equal than currentPosition as position of some fixed sized string with length == wordLength
	 */
	public BigInteger getPositionOfNthFullLengthSysId(BigInteger currentPosition, BigInteger toAdd) {
		if(toAdd.compareTo(BigInteger.ZERO) < 0) throw new IllegalArgumentException("toAdd must not be negative");

		final String currentSysId = getNthString(currentPosition);

		BigInteger correction = BigInteger.ZERO;
		final String firstFullSizeId;
		if(currentSysId.length() == this.wordLength) {
			firstFullSizeId = currentSysId;
		} else {
			// A shorter string becomes the next string padded with the first alphabet character:
			// with "01", length 2, position 3 is "1", giving "10" at fixed index 2; adding 1 gives
			// "11", returned as position 5, and large sums stop at the last full-length string.
			firstFullSizeId = StringUtils.rightPad(getNthString(currentPosition.add(BigInteger.ONE)), this.wordLength, this.chars.charAt(0));
		}

		final BigInteger positionInFixedSizeRange = this.fixedSizedSysIdRange.getPosition(firstFullSizeId).subtract(correction);
		BigInteger resultInFixedSizeRange = positionInFixedSizeRange.add(toAdd);
		resultInFixedSizeRange = resultInFixedSizeRange.min(this.fixedSizedSysIdRange.getLastIdx());
		return getPosition(this.fixedSizedSysIdRange.getNthString(resultInFixedSizeRange));
	}


}
