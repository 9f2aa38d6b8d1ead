/*
 * Maps every string of exactly wordLength characters over the given alphabet to its index and
 * back. Each string is read as a base-N number, where N is the alphabet size and each character's
 * digit is its index in chars. The constructor precomputes place values and per-character
 * contributions; getPosition sums them and getNthString undoes them by repeated division.
 * SingleSysIdRange uses it to step through full-length strings only.
 */
package com.lordeTia.service.mirror.replication.impl.split;

import com.google.common.collect.Range;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FixedSizedSysIdRange {
	private final String chars;
	private final int wordLength;
	private final BigInteger charsLength;
	private final BigInteger size;
	private final BigInteger lastIdx;
	private final Pattern validSysIdPattern;

	/**
	 * Place value per position i is N^(wordLength-1-i), e.g. 4, 2, 1 for alphabet "01" and length
	 * 3.
	 */
	private final Map<Integer, BigInteger> groupSize;
	private final Map<Integer, Map<Integer, BigInteger>> positions;

	public FixedSizedSysIdRange(String chars, int wordLength) {
		this.chars = chars;
		this.charsLength = BigInteger.valueOf(this.chars.length());
		this.wordLength = wordLength;
		this.size = charsLength.pow(wordLength);
		this.lastIdx = size.subtract(BigInteger.ONE);
		this.validSysIdPattern = Pattern.compile(String.format("[%s]{%s}", this.chars, this.wordLength));
		this.groupSize = new HashMap<>();

		for (int i = 0; i < wordLength; i++) {
			this.groupSize.put(i, getGroupSize(i));
		}

		this.positions = new HashMap<>();

		for (int idxInWord = 0; idxInWord < wordLength; idxInWord++) {
			// The empty inner map is put in place before filling, so getPrecomputedPosition finds
			// no entry yet and computes the value.
			this.positions.putIfAbsent(idxInWord, new HashMap<>());

			for (int charIdx = 0; charIdx < chars.length(); charIdx++) {
				this.positions.get(idxInWord).put(charIdx, getPrecomputedPosition(charIdx, idxInWord));
			}
		}
	}

	private BigInteger getPrecomputedPosition(int charIdx, int idxInWord) {
		final Map<Integer, BigInteger> positionPerChar = this.positions.get(idxInWord);
		if (positionPerChar != null) {
			final BigInteger position = positionPerChar.get(charIdx);
			if (position != null) return position;
		}

		return BigInteger.valueOf(charIdx).multiply(charsLength.pow(wordLength - 1 - idxInWord));
	}

	private BigInteger getGroupSize(Integer i) {
		BigInteger value = this.groupSize.get(i);
		if (value != null) {
			return value;
		}

		final BigInteger allStringsCount = charsLength.pow(wordLength - i);
		return allStringsCount.divide(charsLength);
	}

	public BigInteger getSize() {
		return size;
	}

	public BigInteger getLastIdx() {
		return lastIdx;
	}


	public boolean isValid(String input) {
		return input != null && input.length() == this.wordLength && this.validSysIdPattern.matcher(input).matches();
	}


	/**
	 * Example with "01" and length 3: "101" gives 1*4 + 0*2 + 1*1 = 5; strings that fail isValid
	 * give -1.
	 */
	public BigInteger getPosition(String sysId) {
		if (!isValid(sysId)) {
			return BigInteger.valueOf(-1);
		}

		BigInteger position = BigInteger.ONE;

		for (int idxInWord = 0; idxInWord < sysId.length(); idxInWord++) {
			final char ch = sysId.charAt(idxInWord);
			final int idxOfChar = chars.indexOf(ch);

			position = position.add(getPrecomputedPosition(idxOfChar, idxInWord));
		}

		return position.subtract(BigInteger.ONE);
	}

	/**
	 * Out-of-range indexes are clamped to 0 or lastIdx, so a full-length string always comes back;
	 * each step takes the quotient by the place value as the character and carries the remainder,
	 * e.g. 5 gives 1 rem 1, 0 rem 1, 1, so "101".
	 */
	public String getNthString(BigInteger bound) {
		if (bound.compareTo(BigInteger.ZERO) < 0) {
			bound = BigInteger.ZERO;
		} else if (bound.compareTo(this.getSize()) >= 0) {
			bound = this.lastIdx;
		}

		final StringBuilder sb = new StringBuilder(wordLength);
		for (int i = 0; i < wordLength; i++) {

			final BigInteger groupSize = this.getGroupSize(i);
			final BigInteger[] divideAndRemainder = bound.divideAndRemainder(groupSize);
			final BigInteger groupNumber = divideAndRemainder[0];

			sb.append(chars.charAt(groupNumber.intValue()));

			bound = divideAndRemainder[1];
		}

		return sb.toString();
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

	public String toString() {
		return asRange().toString();
	}
}
